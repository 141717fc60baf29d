/*
 * Holds the two kinds of decoded pad data, and the last treadmill reading kept between vendor
 * frames; a null field means the frame left that value out.
 */
package org.garvitec.protocol

/** One FTMS treadmill data frame (0x2ACD); a field the frame's flags leave out is null. */
data class FtmsReading(
    val speedKmh: Double?,
    val distanceM: Double?,
    val kcal: Double?,
    val elapsedSec: Int?,
)

/** The pad's state from a vendor frame, with what it lacks filled from the last FTMS reading. */
data class Telemetry(
    val status: BeltStatus,
    val speedKmh: Double?,
    val distanceM: Double? = null,
    val steps: Int? = null,
    val kcal: Double? = null,
    val elapsedSec: Int? = null,
)

/** Keeps the last FTMS reading until the next vendor frame merges it in. */
class TelemetryMerger {
    var lastReading: FtmsReading? = null
}
