/*
 * Performs the app's one-off actions as a single no-argument function object. Each call casts
 * captured to the type its kind needs and does exactly one thing, such as sending stop, switching
 * tab, reconnecting or clearing the raw log. Kinds 3 and 6 hand back a value, and every other kind
 * runs only for its side effect and returns Unit. A kind paired with the wrong captured type fails
 * at its cast.
 */
package org.garvitec.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import java.io.IOException
import org.garvitec.MainActivity
import org.garvitec.data.AppDb
import org.garvitec.data.SessionStore
import org.garvitec.ble.FrameLog
import org.garvitec.health.HEALTH_PERMISSIONS
import org.garvitec.protocol.PadCommand
import org.garvitec.service.WalkService

/**
 * The app's one-off actions, picked by kind: emergency stop (0), the captured value (3), the
 * Settings tab (4), reconnect (5), the service's session store (6), clear the raw log (7), ask for
 * the Health Connect grants (8), open Health Connect's store page.
 */
class AppAction(val kind: Int, val captured: Any?) : () -> Any? {

    override fun invoke(
          ): Any? {
        // kind fixes the type that captured must have. Branches 3 and 6 return a value; the
        // others return Unit.
        return when (kind) {
          0 -> {
            (captured as (PadCommand) -> Unit).invoke( PadCommand.STOP )
            Unit
          }
          // Kind 3 returns captured unchanged, so the action works as a constant supplier.
          3 -> {
            captured
          }
          // Kind 4 writes 2 into the shared tab state, and readers of that state recompose with
          // the new value.
          4 -> {
            (captured as MutableIntState).intValue = 2
            Unit
          }
          5 -> {
            val context = captured as MainActivity
            // The reconnect request is sent to the service as an intent action, so the service
            // handles it. startService also starts the service if it is not already running.
            context.startService( Intent( context , WalkService::class.java ).setAction( "org.garvitec.RECONNECT" ) )
            Unit
          }
          6 -> {
            // Opens the database from the service and builds a new store over its sessions and
            // profile access.
            val db = AppDb.get( captured as WalkService )
            SessionStore( db.sessions() , db.profile() )
          }
          7 -> {
            val log = captured as FrameLog
            // Holding the log's lock keeps the truncation and deletion together for other code
            // synchronized on it. IOException is ignored.
            synchronized(log) {
              try {
                log.f.writeText( "" )
                log.old.delete()
              } catch (ignored: IOException) {
              }
            }
            Unit
          }
          8 -> {
            (captured as ManagedActivityResultLauncher<Set<String>, *>).launch( HEALTH_PERMISSIONS )
            Unit
          }
          else -> {
            val context = captured as Context
            // Tries the store app first, then the web page.
            for (uri in listOf( "market://details?id=com.google.android.apps.healthdata", "https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata" )) {
              try {
                // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that is not an
                // activity.
                context.startActivity( Intent( Intent.ACTION_VIEW , Uri.parse( uri ) ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) )
              } catch (e: ActivityNotFoundException) {
                continue
              }
              // This is reached only when startActivity did not throw, so the web link is tried
              // only if nothing handles the first one. If neither link resolves, the loop ends and
              // nothing opens.
              break
            }
            Unit
          }
        }
      }

}
