package org.garvitec.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.delay

/**
 * Debounce, then dispatch: waits before sending the tapped speed to
 * [onSetSpeed], then clears the tap after a while unless a newer one has
 * replaced it.
 */
suspend fun speedDialSetSpeed(tapped: MutableState<Double?>, onSetSpeed: (Double) -> Unit) {
  // With no pending tap, nothing is sent.
  val target = tapped.value ?: return
  // If this coroutine is cancelled during the wait, onSetSpeed is never called.
  delay(450) // debounce
  onSetSpeed(target)
  delay(3000)
  // Clear only if no newer tap has replaced this one.
  if (tapped.value == target) {
    tapped.value = null
  }
}

/**
 * Reports dragging from the first down until the pointer goes up or the
 * gesture is cancelled.
 */
suspend fun AwaitPointerEventScope.speedDialDrag(onDragging: (Boolean) -> Unit) {
  awaitFirstDown()
  onDragging(true)
  // Waits on the Main pass; the end of the drag is reported both on release and on cancellation.
  waitForUpOrCancellation(PointerEventPass.Main)
  onDragging(false)
}
