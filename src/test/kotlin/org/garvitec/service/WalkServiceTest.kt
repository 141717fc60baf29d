package org.garvitec.service

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.garvitec.AppPrefs
import org.garvitec.CommandResult
import org.garvitec.LiveState
import org.garvitec.Problem
import org.garvitec.crash.CrashReporter
import org.garvitec.data.AppDb
import org.garvitec.file
import org.garvitec.protocol.BeltStatus
import org.garvitec.protocol.FtmsReading
import org.garvitec.stubs.Host
import org.garvitec.stubs.WalkingPad
import org.garvitec.sync
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class WalkServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var pad: WalkingPad
    private lateinit var controller: ServiceController<WalkService>
    private val service get() = controller.get()
    private val live get() = LiveState.flow.value

    @Before
    fun start() {
        pad = Host.start(app)
        sync(app, AppPrefs(app), true)
        // The service is built from the start intent that sync queued and delivered as start id 1,
        // then given two virtual seconds to find the pad and connect.
        controller = Robolectric.buildService(WalkService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        pass(2)
    }

    @After
    fun stop() {
        controller.destroy()
    }

    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun send(action: String, extra: (Intent) -> Intent = { it }) {
        controller.withIntent(extra(Intent(app, WalkService::class.java).setAction(action))).startCommand(0, 2)
    }

    private fun command(name: String) = send("org.garvitec.COMMAND") { it.putExtra("command", name) }

    @Test
    fun findsAndConnectsThePad() {
        assertTrue(live.connected)
        assertEquals(pad.address, AppPrefs(app).p.getString("pad", null))
        assertEquals(BeltStatus.IDLE, live.status)
    }

    @Test
    fun drivesTheBeltAndStoresTheWalk() {
        command("START")
        pass(1)
        assertEquals(CommandResult.OK, live.commandResult)
        pass(5)
        assertEquals(BeltStatus.RUNNING, live.status)
        assertEquals(2.0, live.speedKmh, 0.001)
        send("org.garvitec.SET_SPEED") { it.putExtra("kmh", 3.5) }
        pass(60)
        // The last frame written is the target-speed frame for 3.5 km/h, the same bytes that
        // FtmsControl.targetSpeed builds.
        assertArrayEquals(byteArrayOf(2, 0x5e, 1), pad.written.last())
        assertEquals(3.5, live.speedKmh, 0.001)
        assertTrue(live.activeSec >= 55 && live.distanceM > 50 && live.steps > 0 && live.kcal > 0)
        command("PAUSE")
        pass(3)
        assertEquals(BeltStatus.PAUSED, live.status)
        command("RESUME")
        pass(3)
        assertEquals(BeltStatus.RUNNING, live.status)
        command("STOP")
        pass(3)
        assertEquals(BeltStatus.STOPPED, live.status)
        val stored = until { runBlocking { AppDb.get(app).sessions().observe().first() }.firstOrNull() }
        assertEquals("PAD", stored.distanceSource)
        assertEquals("PAD", stored.stepsSource)
        assertEquals(pad.distanceM, stored.distanceM, 4.0)
        assertEquals(pad.steps.toInt().toDouble(), stored.steps.toDouble(), 6.0)
        assertFalse(stored.synced)
    }

    @Test
    fun bluetoothOffShowsTheProblemUntilItIsOn() {
        val adapter = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter)
        adapter.setEnabled(false)
        send("org.garvitec.RECONNECT")
        assertEquals(Problem.BT_OFF, live.problem)
        adapter.setEnabled(true)
        pass(7)
        assertEquals(Problem.NONE, live.problem)
        assertTrue(live.connected)
    }

    @Test
    fun logsFramesInAndOutWhileTheRawLogIsOn() {
        AppPrefs(app).rawLog = true
        command("START")
        pass(2)
        val lines = service.log.lines()
        // 2ad9 and 2acd are the Fitness Machine Control Point and Treadmill Data characteristics.
        // The outgoing start opcode 07, the reply 80 07 01 (a response to 07, success), a vendor
        // fff1 notification and a treadmill data frame must all be logged.
        assertTrue(lines.any { it.contains(" 2ad9 out 07") })
        assertTrue(lines.any { it.contains(" 2ad9 800701") })
        assertTrue(lines.any { it.contains(" fff1 0251") })
        assertTrue(lines.any { it.contains(" 2acd ") })
    }

    @Test
    fun flashesFailedAndNotConfirmed() {
        pad.failWrites = true
        command("START")
        pass(1)
        assertEquals(CommandResult.FAILED, live.commandResult)
        pad.failWrites = false
        pad.deaf = true
        pass(5)
        command("START")
        pass(6)
        assertEquals(CommandResult.NOT_CONFIRMED, live.commandResult)
        assertEquals(BeltStatus.IDLE, live.status)
    }

    @Test
    fun aRefusedSpeedFlashesFailed() {
        command("START")
        pass(6)
        send("org.garvitec.SET_SPEED") { it.putExtra("kmh", 9.0) }
        pass(1)
        assertEquals(CommandResult.FAILED, live.commandResult)
        assertEquals(2.0, pad.speedKmh, 0.001)
    }

    @Test
    fun readsFramesByTheirRules() {
        val handler = { bytes: List<Int>, kind: Int -> WalkServiceFrameHandler(service, bytes.map { it.toByte() }.toByteArray(), kind)() }
        // Speed, average speed (skipped), distance 0x000102, energy 300 kcal and elapsed 90 s.
        handler(listOf(0x86, 0x04, 0x5e, 0x01, 9, 9, 2, 1, 0, 0x2c, 1, 0, 0, 0, 90, 0), 1)
        // Flags 0x0486 add average speed, distance, energy and elapsed time. Speed 0x015e is 350
        // hundredths, distance 02 01 00 is 258 m, and energy 0x012c is 300 kcal, with its per-hour
        // and per-minute fields zero.
        assertEquals(FtmsReading(3.5, 258.0, 300.0, 90), service.merger.lastReading)
        // Too short for its flags: the reading before stays.
        handler(listOf(0x84, 0x04, 0x5e, 0x01, 9), 1)
        assertEquals(258.0, service.merger.lastReading!!.distanceM!!, 0.0)
        // Over 30 km/h and energy not available read as null.
        handler(listOf(0x80, 0x00, 0xb9, 0x0b, 0xff, 0xff, 0, 0, 0), 1)
        // Speed 0x0bb9 is 3,001 hundredths, or 30.01 km/h, and energy 0xffff is the not-available
        // value; flags 0x0080 leave out distance and time.
        assertEquals(FtmsReading(null, null, null, null), service.merger.lastReading)
        // A vendor frame under 25 bytes gives the status alone; kcal over 5000 is dropped.
        handler(listOf(2, 0x51, 10, 0, 0, 0), 2)
        assertEquals(BeltStatus.PAUSED, service.last.status)
        // This builds a full 25-byte vendor frame with 3 in byte 2 and tenths of a kcal in bytes 9
        // and 10, low byte first. So 1000 reads as 100.0, and 50001 reads as 5000.1, which is over
        // the limit.
        val running = { tenths: Int -> MutableList(25) { 0 }.apply { this[0] = 2; this[1] = 0x51; this[2] = 3; this[9] = tenths and 0xff; this[10] = tenths shr 8 } }
        handler(running(1000), 2)
        handler(running(50001), 2)
        assertEquals(100.0, service.tracker.latest.kcal!!, 0.0)
    }

    @Test
    fun reconnectDropsTheLinkAndFindsThePadAgain() {
        val before = pad.written.size
        send("org.garvitec.RECONNECT")
        assertFalse(live.connected)
        pass(2)
        assertTrue(live.connected)
        command("START")
        pass(1)
        // A new link asks for control again before its first command.
        assertArrayEquals(byteArrayOf(0), pad.written[before])
    }

    @Test
    fun restsWhenQuietAndWakes() {
        // Eleven quiet minutes with no activity shown put the pad to rest and drop the link.
        pass(11 * 60)
        assertTrue(live.resting)
        assertFalse(live.connected)
        // The app shown again, as a new activity would: its start intent and the ticks leave the pad resting.
        WalkService.visibleActivities = 1
        sync(app, AppPrefs(app), true)
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        pass(30)
        // Thirty seconds later it still rests; only RECONNECT wakes it.
        assertTrue(live.resting)
        assertFalse(live.connected)
        send("org.garvitec.RECONNECT")
        pass(2)
        assertFalse(live.resting)
        assertTrue(live.connected)
        // While an activity shows, the pad does not go to rest.
        pass(11 * 60)
        assertFalse(live.resting)
    }

    @Test
    fun crashHandlerWritesTheTraceAndCallsThePrevious() {
        var handed: Throwable? = null
        val error = IllegalStateException("belt jammed")
        // The reporter is given a previous handler that records what it receives, so the test sees
        // both the written trace and the hand-off.
        CrashReporter(app) { _, e -> handed = e }.uncaughtException(Thread.currentThread(), error)
        assertTrue(file(app).readText().contains("IllegalStateException: belt jammed"))
        assertEquals(error, handed)
    }

    private fun <T> until(read: () -> T?): T {
        // Up to 300 rounds of idling the main looper and sleeping 10 ms, about three real seconds.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
