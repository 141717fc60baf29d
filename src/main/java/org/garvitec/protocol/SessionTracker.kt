/*
 * Holds one walk's state between the pad's frames and turns it into a SessionSummary. Its fields
 * are public and set from outside; this class only decides when a quiet walk ends and how the
 * pad's counters become rises over the walk. A counter that went back, such as 1500 falling to
 * 100, gives null rather than a negative rise. WalkService calls expire on its tick while the link
 * is down, and summary on every publish.
 */
package org.garvitec.protocol

/**
 * The open walk, fed by the frame handler. Times are SystemClock.elapsedRealtime milliseconds but
 * for [wallStartMs].
 */
class SessionTracker {
    /** The pad's running totals; null where the pad does not report one. */
    data class Totals(val dist: Double?, val steps: Int?, val kcal: Double?)

    /** When the open walk began; null while no walk is open. */
    var startMs: Long? = null
    /**
     * The wall-clock start; a summary's end adds the elapsed span since startMs, so startMs 100
     * 000 and now 400 000 add 300 000 ms.
     */
    var wallStartMs = 0L
    /**
     * Reported in whole seconds, so 59 999 becomes 59.
     */
    var activeMs = 0L
    var integratedM = 0.0
    /** The pad's totals when the walk opened, and as last reported. */
    var base = Totals(null, null, null)
    var latest = Totals(null, null, null)
    var pausedSince: Long? = null
    /** Set when the link drops, with [unobserved]; the next vendor frame clears both. */
    var disconnectedAt: Long? = null
    var unobserved = false
    var gapDistFrom: Double? = null
    var lastElapsed: Int? = null
    var lastDist: Double? = null
    var lastMs = 0L
    var lastStatus: BeltStatus? = null
    var lastSpeedKmh: Double? = null
    /** The longest spacing of two frames over which time and distance still accrue. */
    var gapMs = 5_000L
    /** How long a walk may stay paused, or unheard from, before [expire] ends it. */
    var expireMs = 10 * 60_000L

    fun wallClock(): Long = System.currentTimeMillis()

    /**
     * Ends the open walk once it has been quiet for [expireMs]: unheard from since [disconnectedAt],
     * or paused since [pausedSince] while [notMoving]. It ends when it went quiet.
     */
    fun expire(now: Long, notMoving: Boolean): SessionSummary? {
        if (startMs == null) return null
        // A disconnection wins over a pause, and a pause counts only while notMoving. With
        // expireMs 600 000 and disconnectedAt 1 000 000, at now 1 600 000 the walk ends with its
        // end set at 1 000 000.
        val quietSince = disconnectedAt ?: pausedSince?.takeIf { notMoving } ?: return null
        return if (now - quietSince >= expireMs) end(quietSince) else null
    }

    /** Closes the open walk at [now] and returns it. */
    fun end(now: Long): SessionSummary {
        // Taken before startMs is cleared, since its end time is measured from startMs.
        val summary = summary(now)
        // Only these three are reset; base, latest, activeMs and the other fields keep their
        // values.
        startMs = null
        pausedSince = null
        gapDistFrom = null
        return summary
    }

    /** The open walk as it stands at [now]. */
    fun summary(now: Long): SessionSummary =
        SessionSummary(
            wallStartMs,
            wallStartMs + (now - (startMs ?: now)),
            activeMs / 1000,
            integratedM,
            rise(base.dist, latest.dist),
            rise(base.steps?.toDouble(), latest.steps?.toDouble())?.toInt(),
            rise(base.kcal, latest.kcal),
        )

    /** What a pad counter rose by over the walk; null when it was not reported or went back. */
    private fun rise(from: Double?, to: Double?): Double? =
        if (from != null && to != null && to >= from) to - from else null
}
