/*
 * Holds TodayScreen's arguments, so that invoking it with a composer composes TodayScreen again
 * with the same live state, totals, flags and callbacks.
 */
package org.garvitec.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import org.garvitec.Live

/**
 * changed is taken by the constructor but not kept, so none of the first call's flags reach
 * invoke.
 */
class TodayScreenRestartLambda(  val live: Live , val totals: DayTotals , val flag1: Boolean , val flag2: Boolean , val flag3: Boolean , val onSelect: (Boolean?) -> Unit , val onClick: (String?) -> Unit , val onStartItem: () -> Unit , changed: Int ) : (Composer, Int) -> Unit {

    override fun invoke(
            composer: Composer,
            changed: Int,
          ) {
        // Reruns TodayScreen with the captured arguments. The incoming changed value is ignored
        // and a fixed flag value is passed instead.
        TodayScreen( live , totals , flag1 , flag2 , flag3 , onSelect , onClick , onStartItem , composer , updateChangedFlags( 1 ) )
      }

}
