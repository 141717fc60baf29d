// Stand-in for the phone and its user: the start command; see the class comment and README.
package org.garvitec.stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.cos
import kotlin.math.sin
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.garvitec.Live
import org.garvitec.LiveState
import org.garvitec.MainActivity
import org.garvitec.health.HEALTH_PERMISSIONS
import org.garvitec.service.WalkService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity

/**
 * STAND-IN for the phone and its user: the start command. It starts the app under Robolectric with
 * the walking pad stand-in powered on, reads one action a line from standard input and prints
 * what a person would see after each: the texts of the screen top to bottom, a dialog's after it.
 * The app is reached only as Android would reach it: the launcher intent, lifecycle, taps and
 * text on the screen, the services it starts, the answer to its permission requests (Bluetooth's
 * and Health Connect's), the Home button and the app's icon.
 *
 *     show | tap TEXT | type LABEL TEXT | drag-speed KMH | wait SECONDS | pad off | pad on
 *     bt off | bt on | home | open | deny | health | crash | shot FILE.png | quit
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Driver {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var pad: WalkingPad
    private lateinit var scenario: ActivityScenario<MainActivity>
    private var service: ServiceController<WalkService>? = null
    private var starts = 0
    private val firstHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Test
    fun run() {
        pad = Host.start(app, granted = false)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        print(screen())
        for (line in generateSequence(::readLine)) {
            val words = line.trim().split(Regex("\\s+"), limit = 2)
            val rest = words.getOrElse(1) { "" }
            if (words[0] != "deny") answerPermissions(true)
            val said = when (words[0]) {
                "", "show" -> null
                "tap" -> tap(rest)
                "type" -> type(rest)
                "drag-speed" -> dragSpeed(rest.toDouble())
                "wait" -> pass(rest.toDouble())
                "pad" -> if (rest == "off") pad.powerOff() else pad.powerOn()
                "bt" -> bluetooth(rest == "on")
                "deny" -> answerPermissions(false)
                "home" -> scenario.moveToState(Lifecycle.State.CREATED).let { null }
                "open" -> scenario.moveToState(Lifecycle.State.RESUMED).let { null }
                "health" -> health()
                "crash" -> crash()
                "shot" -> shot(rest)
                "quit" -> break
                else -> "unknown action: $line"
            }
            settle()
            println("> $line")
            if (said is String) println("($said)")
            print(screen())
        }
        scenario.close()
    }

    /** After `home`: the activity is stopped until `open`. */
    private val inBackground get() = scenario.state == Lifecycle.State.CREATED

    /** Lets the app run what is due now, and hands the services it starts or stops to their lifecycle. */
    private fun settle() {
        repeat(3) {
            // A stopped activity's Compose roots do not settle; waiting on them would time out.
            if (!inBackground) compose.waitForIdle()
            // The app stops its service only to start it again at once (Forget), so the stop goes first.
            if (shadowOf(app).nextStoppedService != null) {
                service?.destroy()
                service = null
            }
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                service = (service ?: Robolectric.buildService(WalkService::class.java, intent).create())
                    .withIntent(intent).startCommand(0, ++starts)
            }
            shadowOf(Looper.getMainLooper()).idle()
            // The database answers on its own threads.
            Thread.sleep(30)
        }
    }

    /** Time passes for the app and the pad, a second at a time. */
    private fun pass(seconds: Double) {
        repeat(seconds.toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Compose's effects keep their own clock under the test rule.
            if (!inBackground) compose.mainClock.advanceTimeBy(1_000)
            settle()
        }
    }

    private fun screen(): String {
        if (inBackground) return "  [home screen: the app is in the background]\n"
        val out = StringBuilder()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, root ->
            if (i > 0) out.append("  --- dialog ---\n")
            val texts = mutableListOf<Pair<SemanticsNode, String>>()
            fun visit(node: SemanticsNode) {
                val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                val edit = node.config.getOrNull(SemanticsProperties.EditableText)?.text
                val toggle = node.config.getOrNull(SemanticsProperties.ToggleableState)
                val shown = listOfNotNull(text, edit, toggle?.name?.lowercase()).filter { it.isNotEmpty() }
                if (shown.isNotEmpty() && node.boundsInRoot.overlaps(root.boundsInRoot)) {
                    texts += node to shown.joinToString(": ")
                }
                node.children.forEach(::visit)
            }
            visit(root)
            texts.sortedWith(compareBy({ it.first.boundsInRoot.top.toInt() / 8 }, { it.first.boundsInRoot.left }))
                .forEach { out.append("  ").append(it.second).append('\n') }
        }
        shadowOf(app).nextStartedActivity?.let {
            if (it.action == PackageManager.ACTION_REQUEST_PERMISSIONS) requestIntent = it
            else out.append("  [opened: ${describe(it)}]\n")
        }
        shadowOf(scenarioActivity()).lastRequestedPermission?.let {
            val whose = if (forHealthConnect(it)) "Health Connect " else ""
            if (it !== answered) out.append("  [asks for ${whose}permission: ${it.requestedPermissions.joinToString { p -> p.substringAfterLast('.') }}]\n")
        }
        return out.toString()
    }

    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        return listOfNotNull(intent.action, intent.dataString, inner?.let { describe(it) },
            intent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)?.toString()).joinToString(" ")
    }

    private fun scenarioActivity(): MainActivity {
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        return activity!!
    }

    /** The permission request last answered; any other one is still pending. */
    private var answered: Any? = null
    /** The intent of the pending permission request, through which Android hands back its answer. */
    private var requestIntent: Intent? = null

    private fun forHealthConnect(request: ShadowActivity.PermissionsRequest) = request.requestedPermissions.all { it in HEALTH_PERMISSIONS }

    /** Answers the app's pending permission request as a person would: allow, or deny; Health Connect grants what it was asked. */
    private fun answerPermissions(allow: Boolean): String? {
        val activity = scenarioActivity()
        val request = shadowOf(activity).lastRequestedPermission ?: return if (allow) null else "nothing asks for permission"
        if (request === answered) return if (allow) null else "the permission request was already answered"
        answered = request
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
        if (allow && forHealthConnect(request)) {
            (Host.health.permissionController as FakePermissionController).grantPermissions(request.requestedPermissions.toSet())
        }
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(requestIntent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result }))
        settle()
        return null
    }

    private fun find(matcher: SemanticsMatcher): Boolean {
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(matcher) }
        }
        return compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps what reads [text]; a label beside a button without words (the emergency stop) taps the button nearest it. */
    private fun tap(text: String): String? {
        val matcher = hasText(text) and hasClickAction()
        if (find(matcher)) {
            compose.onAllNodes(matcher).onFirst().performClick()
            return null
        }
        if (!find(hasText(text))) return "nothing to tap reads \"$text\""
        val label = compose.onAllNodes(hasText(text)).onFirst().fetchSemanticsNode().boundsInRoot.center
        val button = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .minByOrNull { (it.boundsInRoot.center - label).getDistance() } ?: return "nothing to tap near \"$text\""
        compose.onAllNodes(SemanticsMatcher("the button nearest") { it.id == button.id }).onFirst().performClick()
        return null
    }

    /** type LABEL TEXT: the field whose label starts the line gets the rest. */
    private fun type(rest: String): String? {
        val field = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
            .firstOrNull { rest.startsWith("$it ") } ?: return "no field with that label"
        val node = compose.onAllNodes(hasSetTextAction() and hasText(field)).onFirst()
        node.performTextClearance()
        node.performTextInput(rest.removePrefix("$field "))
        return null
    }

    /** Drags the dial's needle to [kmh]: the arc runs 270 degrees from lower left, 0 to 6.437376 km/h. */
    private fun dragSpeed(kmh: Double): String? {
        val unit = hasText("km/h") or hasText("mph")
        if (!find(unit)) return "the speed dial is not on the screen"
        val node = compose.onAllNodes(unit).onFirst()
        val label = node.fetchSemanticsNode().boundsInRoot
        val speed = compose.onAllNodes(SemanticsMatcher("speed") {
            it.boundsInRoot.bottom <= label.top + 1 && it.boundsInRoot.bottom >= label.top - 1 &&
                it.config.contains(SemanticsProperties.Text)
        }).fetchSemanticsNodes().firstOrNull()?.boundsInRoot ?: label
        val center = Offset(label.center.x, (speed.top + label.bottom) / 2)
        val radius = 100f * app.resources.displayMetrics.density
        val angle = Math.toRadians(135.0 + 270.0 * (kmh / 6.437376).coerceIn(0.0, 1.0))
        val target = center + Offset((cos(angle) * radius).toFloat(), (sin(angle) * radius).toFloat())
        node.performTouchInput { swipe(center - label.topLeft, target - label.topLeft, 400) }
        return null
    }

    private fun bluetooth(on: Boolean) {
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter).setEnabled(on)
        if (!on) pad.drop()
    }

    /** An uncaught exception on the main thread ends the process; the app then starts anew, its files and database kept. */
    private fun crash(): String {
        val error = IllegalStateException("crash asked for by the driver")
        runCatching { Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Looper.getMainLooper().thread, error) }
        scenario.close()
        service?.destroy()
        service = null
        LiveState.flow.value = Live()
        WalkService.visibleActivities = 0
        Thread.setDefaultUncaughtExceptionHandler(firstHandler)
        answered = null
        app.onCreate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return "the app crashed and started again"
    }

    /** What Health Connect holds: each exercise session with the steps, distance and kcal written for its time. */
    private fun health(): String = runBlocking {
        suspend fun <T : Record> read(type: KClass<T>) =
            Host.health.readRecords(ReadRecordsRequest(type, TimeRangeFilter.before(Instant.parse("9999-12-31T00:00:00Z")))).records
        val steps = read(StepsRecord::class)
        val distance = read(DistanceRecord::class)
        val kcal = read(TotalCaloriesBurnedRecord::class)
        val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
        val walks = read(ExerciseSessionRecord::class).map { s ->
            fun <T : IntervalRecord> List<T>.during() = filter { it.startTime == s.startTime && it.endTime == s.endTime }
            val m = distance.during().sumOf { it.distance.inMeters }
            "${time.format(s.startTime)} to ${time.format(s.endTime)}: " +
                "${steps.during().sumOf { it.count }} steps, " +
                "%.0f m (%.2f mi), ".format(m, m / 1609.344) +
                "%.1f kcal".format(kcal.during().sumOf { it.energy.inKilocalories })
        }
        "Health Connect holds ${walks.size} exercise session(s)" + walks.joinToString("") { "\n  $it" }
    }

    private fun shot(path: String): String {
        val view = scenarioActivity().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "saved $path"
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(Driver::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
