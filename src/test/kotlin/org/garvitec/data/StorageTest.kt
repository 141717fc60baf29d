/*
 * Robolectric tests for session storage and Health Connect sync, run against the app's database
 * and a FakeHealthConnectClient that grants every permission. walk inserts a finished session with
 * fixed metrics, stored reads the current list once, and count reports how many records of a type
 * the fake holds. Sync runs directly through SyncSessions, and through WorkManager after the
 * global healthClient is swapped.
 */
package org.garvitec.data

import android.app.Application
import android.os.Looper
import android.os.RemoteException
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Instant
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.garvitec.enqueue
import org.garvitec.health.HealthConnectGateway
import org.garvitec.health.SyncResult
import org.garvitec.health.SyncSessions
import org.garvitec.health.healthClient
import org.garvitec.protocol.SessionSummary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = AppDb.get(app)
    private val client = FakeHealthConnectClient(permissionController = FakePermissionController(grantAll = true))
    private val defaultClient = healthClient

    @After
    fun restore() {
        // healthClient is a shared global, so without this a swap in one test would carry into
        // later tests in the same process.
        healthClient = defaultClient
    }

    private fun stored() = runBlocking { db.sessions().observe().first() }

    private fun walk(startMs: Long, endMs: Long) = runBlocking {
        db.sessions().insert(SessionSummary(startMs, endMs, 600, 700.0, 650.0, 900, 40.0).toFinal(
            org.garvitec.protocol.Profile.DEFAULT).toEntity())
    }

    /**
     * The range runs from the epoch onward, so every record of the type counts.
     */
    private fun <T : Record> count(type: KClass<T>) =
        runBlocking { client.readRecords(ReadRecordsRequest(type, TimeRangeFilter.after(Instant.EPOCH))).records.size }

    @Test
    fun storesTotalsWithTheirSources() = runBlocking {
        db.profile().save(ProfileEntity(1, 80.0, 180.0))
        val store = SessionStore(db.sessions(), db.profile())
        store.enqueue(SessionSummary(1_000L, 61_000L, 60L, 70.0, 75.0, 100, 6.5))
        store.enqueue(SessionSummary(2_000L, 62_000L, 60L, 70.0, null, null, null))
        store.flush()
        // The destructuring expects the second session, with the later start and missing values,
        // first in the observed list. Its 94 steps come from 70 m over a 0.747 m stride (0.415 ×
        // 1.8 m), about 93.7.
        val (estimated, counted) = stored()
        // The first session carried all its own values, so each is kept as given and labelled PAD.
        assertEquals(listOf(75.0, 100.0, 6.5), listOf(counted.distanceM, counted.steps.toDouble(), counted.kcal))
        assertEquals(listOf("PAD", "PAD", "PAD"), listOf(counted.distanceSource, counted.stepsSource, counted.kcalSource))
        // 70 m at a stride of 0.415 x 180 cm; (0.1 x 70 m/min + 3.5) x 80 kg x 1 min x 5 / 1000.
        assertEquals(listOf(70.0, 94.0, 4.2), listOf(estimated.distanceM, estimated.steps.toDouble(), estimated.kcal))
        // Only distance is labelled INTEGRATED; steps and kcal, worked out from that distance, are
        // ESTIMATED.
        assertEquals(listOf("INTEGRATED", "ESTIMATED", "ESTIMATED"),
            listOf(estimated.distanceSource, estimated.stepsSource, estimated.kcalSource))
    }

    @Test
    fun syncWritesTheRecordsAndMarksTheSession() = runBlocking {
        walk(1_000_000L, 1_600_000L)
        // One valid walk yields one session record, one steps record, one distance record and one
        // calories record, and afterwards nothing is left unsynced.
        assertEquals(SyncResult.Done, SyncSessions(db.sessions(), HealthConnectGateway(client)).run())
        assertEquals(listOf(1, 1, 1, 1), listOf(count(ExerciseSessionRecord::class), count(StepsRecord::class),
            count(DistanceRecord::class), count(TotalCaloriesBurnedRecord::class)))
        assertEquals(emptyList<SessionEntity>(), db.sessions().unsynced())
    }

    @Test
    fun syncStopsWithoutGrantsRetriesOnFailureAndSkipsInvalid() = runBlocking {
        walk(1_000_000L, 1_600_000L)
        val ungranted = FakeHealthConnectClient(permissionController = FakePermissionController(grantAll = false))
        // Without grants the run stops as Blocked, leaving the walk for the later runs.
        assertEquals(SyncResult.Blocked, SyncSessions(db.sessions(), HealthConnectGateway(ungranted)).run())
        // Every insert now throws RemoteException, so the run asks for Retry and the walk stays
        // unsynced.
        client.overrides.insertRecords = MutableStub { throw RemoteException("Health Connect went away") }
        assertEquals(SyncResult.Retry, SyncSessions(db.sessions(), HealthConnectGateway(client)).run())
        assertEquals(1, db.sessions().unsynced().size)
        client.overrides.insertRecords = null
        // A walk that ends as it starts is refused as invalid: skipped, left unsynced.
        walk(2_000_000L, 2_000_000L)
        assertEquals(SyncResult.Done, SyncSessions(db.sessions(), HealthConnectGateway(client)).run())
        // Only the zero-length walk remains unsynced. This run therefore synced the first walk and
        // still reported Done despite the skip.
        assertEquals(listOf(2_000_000L), db.sessions().unsynced().map { it.startMs })
    }

    @Test
    fun workerSyncsWhatMainActivityEnqueues() {
        // Installs a test WorkManager for app before enqueue runs, so the queued work uses it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Code that obtains its client through healthClient now gets the fake, so the worker's
        // writes can be counted.
        healthClient = { client }
        walk(1_000_000L, 1_600_000L)
        enqueue(app)
        var state = WorkInfo.State.ENQUEUED
        // Polls up to 500 times, 10 ms apart, idling the main looper each round so its queued work
        // runs. It stops once the unique "sync" work finishes.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            state = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get().single().state
            if (state.isFinished) break
            Thread.sleep(10)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        assertEquals(1, count(StepsRecord::class))
    }
}
