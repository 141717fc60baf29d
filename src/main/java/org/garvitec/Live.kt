package org.garvitec

import org.garvitec.protocol.BeltStatus

/** What the app shows of the pad: the link, the belt and the open walk. WalkService publishes it. */
data class Live(
    val connected: Boolean = false,
    val status: BeltStatus = BeltStatus.UNKNOWN,
    val speedKmh: Double = 0.0,
    val activeSec: Long = 0L,
    val distanceM: Double = 0.0,
    val steps: Int = 0,
    val kcal: Double = 0.0,
    /** The last command's outcome, shown for a while. */
    val commandResult: CommandResult? = null,
    val problem: Problem = Problem.NONE,
    val resting: Boolean = false,
    val ftmsFrames: Int = 0,
    val fff1Frames: Int = 0,
    val fff1Bytes: Int = 0,
)

/** Why the pad cannot be reached. */
enum class Problem { NONE, BT_OFF, SCAN, PERMISSION }

/** How the pad took a command: done, refused or failed to write, or not seen to happen in time. */
enum class CommandResult { OK, FAILED, NOT_CONFIRMED }
