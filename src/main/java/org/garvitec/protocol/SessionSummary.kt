/*
 * Holds a closed walk's raw figures and turns them into final totals, choosing for each field
 * between the pad's counter and a fallback and tagging each with its Source.
 */
package org.garvitec.protocol

/**
 * A walk as the tracker closed it: wall-clock start and end, active time, the distance integrated
 * from speed, and what the pad's own counters rose by (null where the pad gave none).
 */
data class SessionSummary(
    val startMs: Long,
    val endMs: Long,
    val activeSec: Long,
    val integratedM: Double,
    val padDistanceM: Double?,
    val padSteps: Int?,
    val padKcal: Double?,
) {
    /**
     * The walk's totals with their sources: each from the pad where it counted it, else the
     * distance integrated from speed, and steps and kcal estimated for [profile].
     */
    fun toFinal(profile: Profile): FinalSession {
        // Distance is settled first because the step and energy estimates use it: with no pad
        // distance and 1200 m integrated, both estimates work from 1200 m.
        val distanceM = padDistanceM ?: integratedM
        return FinalSession(
            startMs, endMs, activeSec,
            distanceM, if (padDistanceM != null) Source.PAD else Source.INTEGRATED,
            padSteps ?: Estimators.steps(distanceM, profile), if (padSteps != null) Source.PAD else Source.ESTIMATED,
            padKcal ?: Estimators.kcal(distanceM, activeSec, profile), if (padKcal != null) Source.PAD else Source.ESTIMATED,
        )
    }
}
