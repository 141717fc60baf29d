package org.garvitec.ui

import androidx.compose.runtime.MutableState
import org.garvitec.Live
import org.garvitec.protocol.Estimators

class TodayScreenKtExternalSyntheticLambda10(  val live: Live , val flag: Boolean , val setSpeed: MutableState<Double?> , val classId: Int ) : () -> Unit {

    override fun invoke(
          ) {
        // Steps from the pending speed, or from the live speed when none is set yet. classId 0
        // steps down and any other value steps up.
        when (classId) {
          0 -> setSpeed.value = Estimators.step( setSpeed.value ?: live.speedKmh , -1 , flag )
          else -> setSpeed.value = Estimators.step( setSpeed.value ?: live.speedKmh , 1 , flag )
        }
      }

}
