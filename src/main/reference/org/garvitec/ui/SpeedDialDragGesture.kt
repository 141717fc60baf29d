/*
 * Sets a speed when the user drags the dial's needle tip, which sits at fractionNow along a 270°
 * sweep that starts at 135°. A drag counts only if it starts within SPEED_DIAL_RING_HIT_DP of the
 * tip. While it lasts, drag holds the picked speed. When the drag ends, that speed goes to
 * onSetSpeed. Ending and cancelling both clear drag and report onDragging(false).
 */
package org.garvitec.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

internal suspend fun PointerInputScope.speedDialDrag(
  adjustable: Boolean,
  onDragging: (Boolean) -> Unit,
  fractionNow: MutableState<Float>,
  imperial: Boolean,
  drag: MutableState<Double?>,
  onSetSpeed: (Double?) -> Unit,
) {
  if (!adjustable) return
  // Records whether this gesture began on the tip, so the later callbacks ignore drags that
  // started elsewhere.
  var selecting = false
  detectDragGestures(
    onDragStart = { level ->
      // Only a press near the needle tip, which sweeps 270° from 135°, starts a drag.
      val rad = Math.toRadians((fractionNow.value * 270f + 135f).toDouble())
      val radius = size.width / 2 - 16.dp.toPx()
      val tipX = cos(rad) * radius + size.width / 2
      val tipY = sin(rad) * (size.height / 2 - 16.dp.toPx()) + size.height / 2
      val hit = hypot(level.x - tipX, level.y - tipY) <= SPEED_DIAL_RING_HIT_DP.dp.toPx()
      selecting = hit
      if (hit) {
        onDragging(true)
        drag.value = speedDialPick(imperial, level.x, level.y, size.width, size.height)
      }
    },
    onDragEnd = {
      if (selecting) {
        onSetSpeed(drag.value)
        drag.value = null
        onDragging(false)
      }
    },
    onDragCancel = {
      if (selecting) {
        drag.value = null
        onDragging(false)
      }
    },
    onDrag = { change, _ ->
      if (selecting) {
        change.consume()
        // A null pick keeps the last picked speed instead of clearing it.
        speedDialPick(imperial, change.position.x, change.position.y, size.width, size.height)
          ?.let { drag.value = it }
      }
    },
  )
}
