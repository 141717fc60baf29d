package org.garvitec.ui

import android.app.job.JobScheduler
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobScheduler
import androidx.work.impl.background.systemjob.wmJobScheduler
import androidx.work.impl.utils.EnqueueRunnable
import androidx.work.impl.utils.checkContentUriTriggerWorkerLimits
import java.io.IOException
import org.garvitec.MainActivity
import org.garvitec.data.AppDb
import org.garvitec.data.SessionStore
import org.garvitec.ble.FrameLog
import org.garvitec.health.HEALTH_PERMISSIONS
import org.garvitec.protocol.PadCommand
import org.garvitec.service.WalkService

class TodayScreenKtExternalSyntheticLambda4(  val classId: Int , val captured: Any? ) : () -> Any? {

    override fun invoke(
          ): Any? {
        // classId fixes the type that captured must have. Branches 3 and 6 return a value; the
        // others return Unit.
        return when (classId) {
          0 -> {
            (captured as (PadCommand) -> Unit).invoke( PadCommand.STOP )
            Unit
          }
          1 -> {
            val continuation = captured as WorkContinuationImpl
            val visited = HashSet<String>()
            visited.addAll( continuation.ids )
            val prerequisiteIds = WorkContinuationImpl.prerequisitesFor( continuation )
            var hasCycles = false
            // Any id of this continuation that also appears among its prerequisites counts as a
            // cycle. That throws before any transaction starts.
            for (id in visited) {
              if (prerequisiteIds.contains( id )) {
                hasCycles = true
                break
              }
            }
            if (!hasCycles) {
              visited.removeAll( continuation.ids )
            }
            if (hasCycles) {
              throw IllegalStateException( "WorkContinuation has cycles (" + continuation + ")" )
            }
            val workManager = continuation.workManagerImpl
            val workDatabase = workManager.workDatabase
            val configuration = workManager.configuration
            // The limit check and processing share one transaction. It is marked successful only
            // if both finish, so a throw ends it without committing.
            workDatabase.beginTransaction()
            val processContinuation = try {
              checkContentUriTriggerWorkerLimits( workDatabase , configuration , continuation )
              val processed = EnqueueRunnable.processContinuation( continuation )
              workDatabase.setTransactionSuccessful()
              processed
            } finally {
              workDatabase.endTransaction()
            }
            // Schedulers run only when processing returns true, and only after the transaction has
            // ended.
            if (processContinuation) {
              Schedulers.schedule( configuration , workManager.workDatabase , workManager.schedulers )
            }
            Unit
          }
          2 -> {
            val workManager = captured as WorkManagerImpl
            val context = workManager.applicationContext
            // On API 34 and above, jobs of the WorkManager job scheduler are cancelled as well.
            if (Build.VERSION.SDK_INT >= 34) {
              context.wmJobScheduler.cancelAll()
            }
            val jobScheduler = context.getSystemService( "jobscheduler" ) as JobScheduler
            val pendingJobs = SystemJobScheduler.getPendingJobs( context , jobScheduler )
            // getPendingJobs may return null or an empty list, and then nothing is cancelled.
            if (pendingJobs != null && pendingJobs.isNotEmpty()) {
              for (info in pendingJobs) {
                SystemJobScheduler.cancelJobById( jobScheduler , info.id )
              }
            }
            val workDatabase = workManager.workDatabase
            // Scheduled state is reset before scheduling again.
            workDatabase.workSpecDao().resetScheduledState()
            Schedulers.schedule( workManager.configuration , workDatabase , workManager.schedulers )
            Unit
          }
          3 -> {
            captured
          }
          4 -> {
            (captured as MutableIntState).intValue = 2
            Unit
          }
          5 -> {
            val context = captured as MainActivity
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
                context.startActivity( Intent( "android.intent.action.VIEW" , Uri.parse( uri ) ).addFlags( 268435456 ) )
              } catch (e: ActivityNotFoundException) {
                continue
              }
              break
            }
            Unit
          }
        }
      }

}
