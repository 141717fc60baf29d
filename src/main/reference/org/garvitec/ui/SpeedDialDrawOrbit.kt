/*
 * Draws a 270-degree gauge into a DrawScope: a background track, a progress arc from the same
 * start over it, and a dot with a soft halo at the arc's leading end. The dot's angle and radius
 * come from the same 135-degree start and inset as the arcs, so it sits on the stroke's centre
 * line. Callers pass progress in 0..1; a larger value would carry the sweep and the dot past the
 * lower-right end.
 */
package org.garvitec.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

fun DrawScope.speedDialDrawOrbit(
    progress: Float,
    backgroundColor: Color,
    progressColor: Color,
) {
  // The arc is inset by a full stroke width, so the stroke's outer half stays inside the canvas.
  val strokeWidth = 16.dp.toPx()
  val inset = strokeWidth
  // Gap at the bottom: the 270° run starts at 135° (lower-left) and ends at 45°
  // (lower-right), so "12 o'clock" is the centre of the visible arc.
  //
  // Two arcs, one stroke style: a full track in the background colour, then
  // the progress arc drawn over it from the same start.
  drawArc(
      color = backgroundColor,
      startAngle = 135f,
      sweepAngle = 270f,
      useCenter = false,
      topLeft = Offset(inset, inset),
      size = Size(size.width - inset * 2, size.height - inset * 2),
      style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
  )
  // Nothing is drawn over the track when progress is zero or below.
  if (progress > 0f) {
    drawArc(
        color = progressColor,
        startAngle = 135f,
        sweepAngle = 270f * progress,
        useCenter = false,
        topLeft = Offset(inset, inset),
        size = Size(size.width - inset * 2, size.height - inset * 2),
        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
    )
  }
  // Needle: a dot on the arc's leading edge, with a soft halo behind it.
  val angle = Math.toRadians((135f + 270f * progress).toDouble())
  // The radius matches the arc's. With a 300 px canvas and a 40 px stroke it is 110; at progress
  // 0.5 the angle is 270°, so the dot sits at (150, 40).
  val cx = size.width / 2 + (cos(angle) * (size.width / 2 - inset)).toFloat()
  // Using height here keeps the dot on the arc's oval when the canvas is not square.
  val cy = size.height / 2 + (sin(angle) * (size.height / 2 - inset)).toFloat()
  // The halo is drawn first so the solid dot paints over it.
  drawCircle(
      progressColor.copy(alpha = 0.25f),
      radius = strokeWidth * 1.9f,
      center = Offset(cx, cy),
  )
  // At 0.85 times the stroke width, the dot's diameter is 1.7 strokes, so it stands out past both
  // edges of the arc. The halo reaches 1.9 strokes.
  drawCircle(progressColor, radius = strokeWidth * 0.85f, center = Offset(cx, cy))
}
