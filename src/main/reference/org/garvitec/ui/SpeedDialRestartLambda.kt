/*
 * Holds SpeedDial's arguments, so that invoking it with a composer composes SpeedDial again with
 * them without going back through its caller.
 */
package org.garvitec.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import org.garvitec.Live

/**
 * The constructor's changed value is not stored, so invoke never sees the flags of the first call.
 */
class SpeedDialRestartLambda(  val live: Live , val flag1: Boolean , val flag2: Boolean , val onSelect: (FreeIcon?) -> Unit , val onClick: (Double) -> Unit , changed: Int ) : (Composer, Int) -> Unit {

    override fun invoke(
            composer: Composer,
            changed: Int,
          ) {
        // Reruns SpeedDial with the captured arguments and the caller's composer. The incoming
        // changed value is not used.
        SpeedDial( live , flag1 , flag2 , onSelect , onClick , composer , updateChangedFlags( 3073 ) )
      }

}
