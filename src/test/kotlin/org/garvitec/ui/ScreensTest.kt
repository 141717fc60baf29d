package org.garvitec.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.health.connect.client.testing.FakePermissionController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.garvitec.AppPrefs
import org.garvitec.Live
import org.garvitec.LiveState
import org.garvitec.MainActivity
import org.garvitec.ble.FrameLog
import org.garvitec.data.AppDb
import org.garvitec.data.ProfileEntity
import org.garvitec.data.SessionEntity
import org.garvitec.file
import org.garvitec.health.HEALTH_PERMISSIONS
import org.garvitec.protocol.BeltStatus
import org.garvitec.stubs.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db get() = AppDb.get(app)
    private val prefs get() = AppPrefs(app)

    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(healthConnect: Boolean = true, setup: () -> Unit = {}): ActivityScenario<MainActivity> {
        Host.start(app, healthConnect = healthConnect)
        setup()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it; compose.waitForIdle() }
    }

    /** A test's activity ends with it, or its composition would still wait for the next test's frames. */
    @After
    fun close() {
        scenario?.close()
    }

    /** The first node that [matcher] finds, once the data shows, scrolled into view. */
    private fun shown(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        compose.waitUntil(10_000) {
            // The scroll is best effort: runCatching swallows the failure when nothing scrolls or
            // the match is not there yet, and waitUntil tries again.
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(matcher) }
            compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(matcher).onFirst()
    }

    private fun shown(text: String) = shown(hasText(text))

    private fun tap(text: String) = shown(hasText(text) and hasClickAction()).performClick()

    /** The intents the app sent to WalkService since the last look. */
    private fun sent(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun profile() = runBlocking { db.profile().observe().first() }

    /**
     * Every seeded walk lasts 1,500,000 ms (25 minutes) with the same totals; only its steps
     * source and synced flag change.
     */
    private fun session(startMs: Long, steps: String, synced: Boolean) =
        SessionEntity(0L, startMs, startMs + 1_500_000L, 1_500L, 2_000.0, "PAD", 2_600, steps, 120.0, "PAD", synced)

    @Test
    fun bottomBarSwitchesTabsAndKeepsThemOnRotation() {
        val scenario = launch()
        tap("History")
        shown("No walks yet. Your walks show here once they end.")
        tap("Settings")
        shown("Imperial units")
        // recreate stands in for a rotation, and the Settings tab must still be open afterwards.
        scenario.recreate()
        shown("Imperial units")
        tap("Light")
        assertEquals("light", prefs.p.getString("theme", null))
        tap("Today")
        shown("Emergency stop")
    }

    @Test
    fun todayShowsThePadAndSendsCommands() {
        launch { LiveState.flow.value = Live(connected = true, status = BeltStatus.IDLE) }
        LiveState.flow.value = Live(connected = true, status = BeltStatus.RUNNING, speedKmh = 3.5, activeSec = 125L,
            distanceM = 1_609.344, steps = 2_345, kcal = 88.4)
        compose.waitForIdle()
        // 3.5 km/h shows as 2.2 mph, 125 s as 2:05, 1,609.344 m as 1.00, 2,345 steps with a comma,
        // and 88.4 kcal as 88.
        for (text in listOf("Walking", "2.2", "mph", "2:05", "1.00", "2,345", "88")) shown(text)
        LiveState.flow.value = Live(connected = true, status = BeltStatus.IDLE)
        sent()
        tap("Start")
        assertEquals(listOf("org.garvitec.COMMAND" to "START"), sent().map { it.action to it.getStringExtra("command") })
        // Dragging 400 px up from the unit label moves the dial. The sent speed must be a whole
        // tenth of a mph, so kmh / 1.609344 × 10 has no fraction.
        compose.onNodeWithText("mph").performTouchInput { swipe(center, center - Offset(0f, 400f)) }
        compose.waitForIdle()
        val speed = sent().single { it.action == "org.garvitec.SET_SPEED" }.getDoubleExtra("kmh", 0.0)
        assertTrue(speed in 2.0..4.5)
        assertEquals(0.0, (speed / 1.609344 * 10) % 1.0, 1e-6)
        // The dial's + (the button right of its unit): 0.1 mph up from the belt's 2.2, sent after a
        // moment; the dial shows the pick, then the belt's own speed again.
        LiveState.flow.value = Live(connected = true, status = BeltStatus.RUNNING, speedKmh = 3.5)
        val unit = compose.onNodeWithText("mph").fetchSemanticsNode().boundsInRoot
        // The + is the first clickable node to the right of the unit label whose top lies above a
        // line four label heights below the label.
        val plus = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.left > unit.right && it.boundsInRoot.top < unit.bottom + unit.height * 4 }
        compose.onNode(SemanticsMatcher("the dial's +") { it.id == plus.id }).performClick()
        // Compose effects run on the test's main clock, so the delayed send needs that clock
        // advanced; 2.3 mph is 3.7014912 km/h.
        compose.mainClock.advanceTimeBy(1_000)
        assertEquals(2.3 * 1.609344, sent().single().getDoubleExtra("kmh", 0.0), 1e-6)
        shown("2.3")
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNodeWithText("2.3").assertDoesNotExist()
        shown("2.2")
    }

    @Test
    fun reconnectsWhenPairedAndNotConnected() {
        // A profile is saved before launch, and the tap on "Looking for pad" must send exactly one
        // RECONNECT and nothing else.
        launch { runBlocking { db.profile().save(ProfileEntity(1, 70.0, 170.0)) } }
        compose.waitForIdle()
        sent()
        tap("Looking for pad")
        assertEquals(listOf("org.garvitec.RECONNECT"), sent().map { it.action })
    }

    @Test
    fun historyGroupsWalksByDay() {
        val now = System.currentTimeMillis()
        launch {
            runBlocking {
                // One synced pad walk from a minute ago and one unsynced estimated walk from a day
                // ago must show under "This week" with "Today" and "Yesterday" headers.
                db.sessions().insert(session(now - 60_000L, "PAD", true))
                db.sessions().insert(session(now - 86_400_000L, "ESTIMATED", false))
            }
        }
        tap("History")
        shown("This week")
        // The bottom bar's Today tab is selectable, so !isSelectable picks the day header instead.
        shown(hasText("Today") and !isSelectable())
        shown("1 estimated")
        shown("Not synced")
        shown("Yesterday")
    }

    @Test
    fun settingsSavesTheProfileInBothUnitsAndRefusesAnEmptyWeight() {
        launch()
        tap("Settings")
        shown("Weight (lb)").performTextInput("176.4")
        shown("Height (in)").performTextInput("70")
        tap("Save profile")
        compose.waitUntil(5_000) { profile() != null }
        // 176.4 lb × 0.45359237 is about 80.01 kg and 70 in × 2.54 is 177.8 cm; the profile is
        // stored in metric.
        assertEquals(80.01, profile()!!.weightKg, 0.01)
        assertEquals(177.8, profile()!!.heightCm, 0.01)
        // Turning imperial off relabels the fields in kg, and an empty weight must be refused with
        // a message rather than saved.
        tap("Imperial units")
        shown("Weight (kg)").performTextClearance()
        tap("Save profile")
        shown("Enter a number for weight and height.")
        shown("Weight (kg)").performTextInput("72")
        tap("Save profile")
        compose.waitUntil(5_000) { profile()!!.weightKg == 72.0 }
        assertFalse(prefs.p.getBoolean("imperial", true))
    }

    @Test
    fun forgetClearsThePadAndInstallOpensTheStore() {
        // Without Health Connect, Settings offers Install, which opens its store page; a pad
        // address is saved before launch so Forget has something to clear.
        launch(healthConnect = false) { prefs.p.edit().putString("pad", "C0:FF:EE:00:18:26").commit() }
        tap("Settings")
        tap("Install")
        assertEquals("market://details?id=com.google.android.apps.healthdata", shadowOf(app).nextStartedActivity.dataString)
        sent()
        tap("Forget")
        assertNull(prefs.p.getString("pad", null))
        // Forget stops WalkService and then starts it once more, so exactly one start intent
        // follows the stop.
        assertEquals("org.garvitec.service.WalkService", shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(1, sent().size)
    }

    @Test
    fun grantAsksHealthConnectAndShowsConnected() {
        val scenario = launch()
        tap("Settings")
        shown("Permission needed to sync walks")
        tap("Grant")
        // The Grant tap must ask for exactly HEALTH_PERMISSIONS. The test grants them in the fake
        // controller and returns all-zero results, zero being PERMISSION_GRANTED.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(HEALTH_PERMISSIONS, request.requestedPermissions.toSet())
            (Host.health.permissionController as FakePermissionController).grantPermissions(HEALTH_PERMISSIONS)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        }
        shown("Connected: walks are synced")
    }

    @Test
    fun rawLogShowsAndClears() {
        launch { FrameLog(app.filesDir).append("fff1", byteArrayOf(2, 0x51, 3)) }
        tap("Settings")
        // Seven taps on the Settings heading, which is clickable but not the selectable tab,
        // reveal the Raw log switch.
        repeat(7) { shown(hasText("Settings") and hasClickAction() and !isSelectable()).performClick() }
        tap("Raw log")
        assertTrue(prefs.rawLog)
        tap("Open raw log")
        // The frame seeded before launch shows as its characteristic followed by its hex bytes,
        // and Clear removes it.
        shown(hasText("fff1 025103", substring = true))
        tap("Clear")
        compose.onNodeWithText("fff1 025103", substring = true).assertDoesNotExist()
        tap("Back")
        shown("Imperial units")
    }

    @Test
    fun crashDialogSharesTheTrace() {
        // A trace left in the crash file before launch makes the app open with its crash dialog.
        launch { file(app).apply { parentFile!!.mkdirs() }.writeText("java.lang.IllegalStateException") }
        tap("Share")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // The trace is shared as crash/offered.txt under the org.garvitec.files content authority,
        // after which the crash file no longer exists and the dialog is gone.
        assertEquals(Uri.parse("content://org.garvitec.files/crash/offered.txt"), uri)
        assertFalse(file(app).exists())
        compose.onNodeWithText("Underfoot stopped").assertDoesNotExist()
    }

    @Test
    fun crashDialogDiscardsTheTrace() {
        launch { file(app).apply { parentFile!!.mkdirs() }.writeText("java.lang.IllegalStateException") }
        tap("Discard")
        // Discard deletes the trace without sharing it and closes the dialog.
        assertFalse(file(app).exists())
        compose.onNodeWithText("Underfoot stopped").assertDoesNotExist()
    }
}
