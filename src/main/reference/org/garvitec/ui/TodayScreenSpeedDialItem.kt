/*
 * Wraps SpeedDial as the content of a lazy-list item. The constructor captures the live state, the
 * unit choice, an enable flag, the speed callback and a dragging flag owned by the caller. invoke
 * then centres the dial across the full width.
 */
package org.garvitec.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.garvitec.Live
import org.garvitec.protocol.BeltStatus

private class TodayScreenSpeedDialItem(
    private val live: Live,
    private val imperial: Boolean,
    private val controlsEnabled: Boolean,
    private val onSetSpeed: (Float) -> Unit,
    private val dragging: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // The dial only accepts input while controls are enabled and the
            // belt is connected and running.
            val dialEnabled = controlsEnabled &&
                live.connected &&
                live.status == BeltStatus.RUNNING
            SpeedDial(
                live = live,
                imperial = imperial,
                enabled = dialEnabled,
                onDraggingChange = remember { { d: Boolean -> dragging.value = d } },
                onTargetSetting = onSetSpeed,
            )
        }
    }
}
