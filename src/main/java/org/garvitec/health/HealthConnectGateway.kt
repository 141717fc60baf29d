/*
 * Writes stored walks to Health Connect from a WorkManager job. SyncWorker opens the database and
 * a gateway built on healthClient, lets SyncSessions run them, and maps its SyncResult onto the
 * job's result. The gateway checks the write grants and inserts each walk as four records over the
 * same span.
 */
package org.garvitec.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import org.garvitec.data.AppDb
import org.garvitec.data.SessionEntity

/** What Settings shows of Health Connect. */
enum class HcState { CONNECTED, NEEDS_PERMISSION, UNAVAILABLE }

/**
 * Done maps to success, Retry to a later retry by WorkManager, and Blocked to failure, which
 * WorkManager does not retry.
 */
enum class SyncResult { Blocked, Retry, Done }

/** How the app reaches Health Connect; a test hands in another client here. */
var healthClient: (Context) -> HealthConnectClient = { HealthConnectClient.getOrCreate(it) }

/** Writes walks to Health Connect. */
class HealthConnectGateway(private val client: HealthConnectClient) {
    /** Whether every write grant of [HEALTH_PERMISSIONS] is held. */
    suspend fun hasPermissions(): Boolean =
        client.permissionController.getGrantedPermissions().containsAll(HEALTH_PERMISSIONS)

    /** Inserts the walk as a walking exercise session with its steps, distance and calories. */
    suspend fun write(session: SessionEntity) {
        val start = Instant.ofEpochMilli(session.startMs)
        val end = Instant.ofEpochMilli(session.endMs)
        val metadata = Metadata.activelyRecorded(Device(Device.TYPE_UNKNOWN, null, null))
        // All four records go in one insertRecords call with the same start, end and metadata;
        // their zone offsets are left null.
        client.insertRecords(
            listOf(
                ExerciseSessionRecord(start, null, end, null, metadata, ExerciseSessionRecord.EXERCISE_TYPE_WALKING),
                StepsRecord(start, null, end, null, session.steps.toLong(), metadata),
                DistanceRecord(start, null, end, null, Length.meters(session.distanceM), metadata),
                TotalCaloriesBurnedRecord(start, null, end, null, Energy.kilocalories(session.kcal), metadata),
            )
        )
    }
}

/** Runs [SyncSessions] for WorkManager: success when done, retry on a transient failure, failure without the grants. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Built fresh on every run, so a replaced healthClient takes effect from the next run.
     */
    override suspend fun doWork(): Result =
        when (SyncSessions(AppDb.get(applicationContext).sessions(), HealthConnectGateway(healthClient(applicationContext))).run()) {
            SyncResult.Done -> Result.success()
            SyncResult.Retry -> Result.retry()
            SyncResult.Blocked -> Result.failure()
        }
}
