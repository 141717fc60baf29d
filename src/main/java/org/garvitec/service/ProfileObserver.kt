package org.garvitec.service

import org.garvitec.data.AppDb

/** Keeps the service's profile snapshot in step with the stored profile row. */
internal suspend fun WalkService.observeProfile() =
    AppDb.get(this).profile().observe().collect { p ->
        profileSnapshot =
            ProfileSnapshot(p.hrRestingBpm.toDouble(), p.hrActivityGain, p.hrMaxBpm,
                p.heightCm, p.ageYears, p.weightKg, p.gender)
    }
