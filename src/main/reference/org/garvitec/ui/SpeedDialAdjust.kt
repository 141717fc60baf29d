package org.garvitec.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope

/** While the dial is adjustable, watches each touch on it and reports through [onDragging]
 *  once every pointer has lifted. */
internal suspend fun PointerInputScope.speedDialAdjust(
  adjustable: Boolean,
  onDragging: (Boolean) -> Unit,
) {
  // When not adjustable, returns at once and no gesture is watched.
  if (!adjustable) return
  awaitEachGesture {
    // Unconsumed is not required, so presses the drag detector already consumed still count.
    awaitFirstDown(requireUnconsumed = false)
    // Wait until all pointers are up, whether or not the drag consumed the events.
    do {
      val event = awaitPointerEvent()
    } while (event.changes.any { it.pressed })
    // Only reports false; the drag start reports true.
    onDragging(false)
  }
}
