/*
 * Gives the dial's speed stepping, and the fallbacks for steps and energy when the pad reports
 * none; SessionSummary.toFinal uses the latter two.
 */
package org.garvitec.protocol

import kotlin.math.roundToInt

/** The speed dial's range and unit, shared with the speed steps below. */
internal const val KM_PER_MILE = 1.609344
/**
 * These are 4.0 and 0.6 times KM_PER_MILE, so the range is 0.6 to 4.0 mph.
 */
internal const val MAX_SPEED_KMH = 6.437376
internal const val MIN_SPEED_KMH = 0.9656064

/** The speed steps of the dial's buttons, and what a walk's totals are when the pad gives none. */
object Estimators {
    /** [speedKmh] one 0.1 step of the shown unit up ([dir] 1) or down (-1), clamped as the dial is. */
    fun step(speedKmh: Double, dir: Int, imperial: Boolean): Double {
        val unit = if (imperial) KM_PER_MILE else 1.0
        // Rounds to the unit's tenth, steps, then converts back: imperial 3.0 km/h is 18.64 tenths
        // of a mph, rounded to 19, stepped up to 20, giving 2.0 mph = 3.218688 km/h.
        return ((Math.round(speedKmh / unit * 10) + dir) / 10.0 * unit).coerceIn(MIN_SPEED_KMH, MAX_SPEED_KMH)
    }

    /** Steps over [distanceM] at a walking stride of 0.415 × the profile's height. */
    fun steps(distanceM: Double, profile: Profile): Int = (distanceM / (profile.heightCm * 0.00415)).roundToInt()

    /**
     * Energy of walking [distanceM] in [activeSec] (ACSM): 0.1 ml O2 per kg and metre per minute
     * plus 3.5 at rest, about 5 kcal per litre of O2.
     */
    fun kcal(distanceM: Double, activeSec: Long, profile: Profile): Double {
        // Guards the division by zero minutes below.
        if (activeSec <= 0L) return 0.0
        val minutes = activeSec / 60.0
        // For example, 1000 m in 20 min at 70 kg gives (5 + 3.5) × 70 × 20 / 1000 × 5 = 59.5 kcal.
        return (0.1 * distanceM / minutes + 3.5) * profile.weightKg * minutes / 1000.0 * 5.0
    }
}
