/*
 * Runs one of three tap handlers chosen by kind. Each branch casts primary and secondary to the
 * types it needs, and the handlers pass a command to a sender, count title taps toward an unlock,
 * or forget the paired pad. Every branch returns Unit.
 */
package org.garvitec.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import org.garvitec.AppPrefs
import org.garvitec.protocol.PadCommand
import org.garvitec.service.WalkService
import org.garvitec.sync

/** What a tap does: send a pad command (kind 0), count the taps that unlock the raw log (1), forget the pad. */
class TapAction(val primary: Any?, val kind: Int, val secondary: Any?) : () -> Any? {

    override fun invoke(
          ): Any? {
        // kind selects the branch, and primary and secondary must have the types that branch
        // casts to.
        when (kind) {
          0 -> {
            (primary as (PadCommand) -> Unit).invoke( secondary as PadCommand )
          }
          1 -> {
            // Fires the callback once the counter reaches seven taps.
            val tapCount = secondary as MutableIntState
            tapCount.intValue += 1
            // The count is reset to zero before the callback runs, so each further seven taps fire
            // it again.
            if (tapCount.intValue >= 7) {
              tapCount.intValue = 0
              (primary as () -> Unit).invoke()
            }
          }
          else -> {
            // Clears the stored "pad" entry, stops WalkService, then runs sync with true.
            val prefs = primary as AppPrefs
            // Putting null removes the key, so later reads of "pad" get their default, which
            // SettingsScreen reads as null, meaning no pad.
            prefs.p.edit().putString("pad", null).apply()
            val ctx = secondary as Context
            ctx.stopService( Intent( ctx , WalkService::class.java ) )
            sync( ctx , prefs , true )
          }
        }
        return Unit
      }

}
