/*
 * Nudges the pending target speed by one step in the shown unit through Estimators.step. It only
 * writes pending, so it sends nothing to the pad by itself.
 */
package org.garvitec.ui

import androidx.compose.runtime.MutableState
import org.garvitec.Live
import org.garvitec.protocol.Estimators

/** A step button of the speed dial: one 0.1 step of the shown unit down (kind 0) or up. */
class SpeedStepAction(val live: Live, val imperial: Boolean, val pending: MutableState<Double?>, val kind: Int) : () -> Unit {

    override fun invoke(
          ) {
        // Steps from the pending speed, or from the live speed when none is set yet. Kind 0
        // steps down and any other value steps up.
        when (kind) {
          0 -> pending.value = Estimators.step( pending.value ?: live.speedKmh , -1 , imperial )
          else -> pending.value = Estimators.step( pending.value ?: live.speedKmh , 1 , imperial )
        }
      }

}
