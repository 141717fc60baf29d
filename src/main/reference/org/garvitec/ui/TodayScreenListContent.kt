/*
 * When invoked with a LazyListScope, adds the today screen's rows to a lazy list, one item per
 * row, each item capturing only the fields it uses. The boolean fields decide which optional rows
 * exist.
 */
package org.garvitec.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import org.garvitec.Live
import org.garvitec.Problem

class TodayScreenListContent(  val live: Live , val flag1: Boolean , val flag2: Boolean , val onSelect: () -> Unit , val flag4: Boolean , val onClick: (PadProgram?) -> Unit , val setSpeed: MutableState<Double?> , val onStartItem: Set<String> , val onEndItem: (String) -> Unit , val totals: DayTotals ) : (LazyListScope) -> Unit {

    /**
     * Rows are added in a fixed top-to-bottom order. Stats always come first and the summary
     * always comes last. The optional rows appear only when their condition holds.
     */
    override fun invoke(
            content: LazyListScope,
          ) {
        content.item { StatsPanel( live ) }
        if ( live.resting ) {
          content.item { ControlsPanel( onSelect ) }
        }
        if ( live.problem != Problem.NONE ) {
          content.item { ProblemBanner( live ) }
        }
        // This static row is added only when flag1 is false.
        if ( !flag1 ) {
          // Static rows reuse a stored content lambda from ComposableSingletons instead of
          // building a new closure, since they capture nothing.
          content.item( content = `ComposableSingletons$TodayScreenKt`.lambda_2 )
        }
        // setSpeed is passed as the MutableState itself, not its value, so anything PadPicker
        // stores there is seen by every holder of that state.
        content.item { PadPicker( live , flag4 , flag2 , onClick , setSpeed ) }
        content.item { StartStoppedRow( live , flag4 ) }
        if ( flag2 ) {
          content.item { DrillIndicator( live , onStartItem , onEndItem ) }
        }
        content.item( content = `ComposableSingletons$TodayScreenKt`.lambda_3 )
        content.item { TodaySummary( totals , flag4 ) }
      }

}
