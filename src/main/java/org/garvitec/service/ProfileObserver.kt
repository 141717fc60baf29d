package org.garvitec.service

import org.garvitec.data.AppDb
import org.garvitec.protocol.Profile

/** Keeps the service's profile snapshot in step with the stored profile row. */
internal suspend fun WalkService.observeProfile() =
    AppDb.get(this).profile().observe().collect { p ->
        profileSnapshot =
            if (p != null) Profile(p.weightKg, p.heightCm) else Profile.DEFAULT
    }
