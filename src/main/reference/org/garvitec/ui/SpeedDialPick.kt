package org.garvitec.ui

/** Maps a pointer position on the dial (in a control of [width] x [height] px) to a speed,
 *  or null where it maps to none. */
internal fun speedDialPick(
  imperial: Boolean,
  x: Float,
  y: Float,
  width: Int,
  height: Int,
): Double? {
  val h = height.toFloat()
  val w = width.toFloat()
  // The position is read against the whole control's size, in pixels.
  return distanceForSpeed(speedDialLevelAt(x, y, w, h, imperial), imperial)
}

/** How close (dp) to the needle tip a press must land to start a drag. */
internal const val SPEED_DIAL_RING_HIT_DP = 72f
