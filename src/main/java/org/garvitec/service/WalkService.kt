/*
 * Owns the pad for the whole app while it runs in the foreground. Each attempt makes a PadLink
 * with a fresh linkIndex, and runIfCurrent drops work for an index that is no longer current. UI
 * requests arrive as start intents. Commands and speeds become control point writes that ask for
 * control once per link and are spaced by SPACING_NS. A 15 s tick ends walks left unheard from and
 * lets the pad rest after quiet minutes. publish recomputes the shown walk from the tracker each
 * time it runs. All state is touched on the main looper only.
 */
package org.garvitec.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.garvitec.AppPrefs
import org.garvitec.CommandResult
import org.garvitec.Live
import org.garvitec.LiveState
import org.garvitec.MainActivity
import org.garvitec.Problem
import org.garvitec.R
import org.garvitec.ble.FrameLog
import org.garvitec.ble.PadLink
import org.garvitec.btGranted
import org.garvitec.data.SessionStore
import org.garvitec.protocol.BeltStatus
import org.garvitec.protocol.CommandGate
import org.garvitec.protocol.FtmsControl
import org.garvitec.protocol.PadCommand
import org.garvitec.protocol.Profile
import org.garvitec.protocol.SessionTracker
import org.garvitec.protocol.SleepGate
import org.garvitec.protocol.TelemetryMerger
import org.garvitec.ui.AppAction

/**
 * The foreground service that keeps the pad: it finds and holds the Bluetooth link, runs the
 * frames it receives, writes the belt commands, records walks and publishes [Live] to
 * [LiveState.flow]. Everything here runs on the main thread.
 */
class WalkService : Service() {
    val main = Handler(Looper.getMainLooper())
    lateinit var prefs: AppPrefs
    lateinit var log: FrameLog
    /** The link and belt as the frames tell them; [publish] adds the open walk. */
    var last = Live()
    val merger = TelemetryMerger()
    /**
     * check lets the pad rest after minutes × 60 000 ms of quiet, here 600 000 ms.
     */
    val gate = SleepGate().apply { minutes = 10 }
    val tracker = SessionTracker()
    val store by lazy { AppAction(6, this)() as SessionStore }
    /**
     * Set by command, together with the belt status it was sent from; the confirm timer clears it
     * only when it is still the same command.
     */
    var pendingCmd: PadCommand? = null
    var pendingBefore: BeltStatus? = null
    /**
     * Numbers each command, so the timer of an earlier identical command cannot clear a later one:
     * START twice sends seq 1 and 2, and only the timer holding 2 can act.
     */
    var cmdSeq = 0
    var speedPending = false
    var destroyed = false
    var scanning = false
    var profileSnapshot = Profile.DEFAULT
    private val spacing = CommandGate()
    private var link: PadLink? = null
    private var linkIndex = 0
    /**
     * Cleared when a connected link drops, so the next link asks for control before its first
     * command.
     */
    private var controlRequested = false
    private val scope = MainScope()
    private val retry = WalkServiceScanRunnable(this, 0)
    private val clearFlash = Runnable {
        last = last.copy(commandResult = null)
        publish()
    }
    private val tick = object : Runnable {
        override fun run() {
            check()
            main.postDelayed(this, TICK_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = AppPrefs(this)
        log = FrameLog(filesDir)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(1, notification())
        }
        scope.launch { observeProfile() }
        main.postDelayed(tick, TICK_MS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // COMMAND needs a "command" extra naming a PadCommand; a missing or unknown name throws.
        when (intent?.action) {
            "org.garvitec.COMMAND" -> command(PadCommand.valueOf(intent.getStringExtra("command")!!))
            "org.garvitec.SET_SPEED" -> setSpeed(intent.getDoubleExtra("kmh", 0.0))
            "org.garvitec.RECONNECT" -> reconnect()
            else -> if (link == null && !gate.resting) reconnect()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Set first, so findPad and runIfCurrent do nothing from here on.
        destroyed = true
        dropLink()
        main.removeCallbacksAndMessages(null)
        scope.cancel()
        super.onDestroy()
    }

    /** Wakes a resting pad, drops the link and looks for the pad again. */
    private fun reconnect() {
        gate.resting = false
        // Restarts the quiet count, so the pad cannot rest again before a full gate interval has
        // passed.
        gate.quietSince = null
        findPad()
    }

    /** Starts a new link that scans for the pad, unless Bluetooth is off or not allowed. */
    fun findPad() {
        dropLink()
        if (destroyed || gate.resting) return
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        // A missing permission is reported before Bluetooth being off.
        val problem = when {
            !btGranted(this) -> Problem.PERMISSION
            adapter == null || !adapter.isEnabled -> Problem.BT_OFF
            else -> Problem.NONE
        }
        last = last.copy(problem = problem)
        publish()
        if (adapter == null || problem != Problem.NONE) {
            retryLater()
            return
        }
        link = PadLink(this, adapter, linkIndex).also { it.scan() }
    }

    fun handleScanFailed() {
        dropLink()
        last = last.copy(problem = Problem.SCAN)
        publish()
        retryLater()
    }

    fun handleConnection(connected: Boolean) {
        if (connected) {
            last = last.copy(connected = true, problem = Problem.NONE)
            publish()
        } else {
            dropLink()
            retryLater()
        }
    }

    /** Closes the link; what it still delivers is dropped, as its index is no longer current. */
    private fun dropLink() {
        val wasConnected = last.connected
        link?.close()
        link = null
        // Raised even when there is no link, so anything posted by a closed link is stale.
        linkIndex++
        main.removeCallbacks(retry)
        // Only a link that was up marks the tracker; expire can then end the walk expireMs after
        // this moment.
        if (wasConnected) {
            last = last.copy(connected = false, status = BeltStatus.UNKNOWN, speedKmh = 0.0)
            tracker.disconnectedAt = SystemClock.elapsedRealtime()
            tracker.unobserved = true
            controlRequested = false
            speedPending = false
            publish()
        }
    }

    private fun retryLater() {
        main.removeCallbacks(retry)
        main.postDelayed(retry, RETRY_MS)
    }

    private fun command(cmd: PadCommand) {
        val seq = ++cmdSeq
        pendingCmd = cmd
        pendingBefore = last.status
        control(FtmsControl.command(cmd), WalkServiceCommandCallback(this, cmd, seq))
        main.postDelayed({
            // When the same command and seq are still pending after CONFIRM_MS, nothing confirmed
            // the command, so NOT_CONFIRMED is shown.
            if (pendingCmd == cmd && cmdSeq == seq) {
                pendingCmd = null
                flash(CommandResult.NOT_CONFIRMED)
            }
        }, CONFIRM_MS)
    }

    private fun setSpeed(kmh: Double) {
        speedPending = true
        control(FtmsControl.targetSpeed(kmh)) { ok -> main.post(WalkServiceSpeedRunnable(this, ok)) }
    }

    /** Writes a control point frame, asking for control first on a new link, each write spaced from the last. */
    private fun control(bytes: ByteArray, done: (Boolean) -> Unit) {
        // Once per link, the request-control frame goes first with no done callback, then the
        // command follows.
        if (!controlRequested) {
            controlRequested = true
            spaced(FtmsControl.requestControl(), null)
        }
        spaced(bytes, done)
    }

    private fun spaced(bytes: ByteArray, done: ((Boolean) -> Unit)?) {
        // Each write gets a slot: it is posted after the wait the gate gives, and clearAtNanos
        // moves SPACING_NS past that slot; a wait of 120 ms posts the write in 120 ms and sets
        // clearAtNanos 420 ms from now.
        val wait = spacing.availableTimeNanos()
        spacing.clearAtNanos = System.nanoTime() + wait + SPACING_NS
        val l = link
        main.postDelayed({
            // The link is captured now; if it has changed by the time the post runs, the write is
            // not sent and done hears false.
            if (l != null && link === l) l.write(bytes, done) else done?.invoke(false)
        }, wait / 1_000_000)
    }

    /** Shows a command's outcome in [Live.commandResult] for a while. */
    fun flash(result: CommandResult) {
        last = last.copy(commandResult = result)
        publish()
        // Cancels the earlier clear, so the newest outcome stays shown for a full FLASH_MS.
        main.removeCallbacks(clearFlash)
        main.postDelayed(clearFlash, FLASH_MS)
    }

    /** Publishes [last] with the open walk's totals and whether the pad rests. */
    fun publish() {
        // Totals are recomputed from the tracker on every publish, using the cached profile; with
        // no open walk they are zero.
        val walk = if (tracker.startMs != null) {
            tracker.summary(SystemClock.elapsedRealtime()).toFinal(profileSnapshot)
        } else {
            null
        }
        LiveState.flow.value = last.copy(
            activeSec = walk?.activeSec ?: 0L,
            distanceM = walk?.distanceM ?: 0.0,
            steps = walk?.steps ?: 0,
            kcal = walk?.kcal ?: 0.0,
            resting = gate.resting,
        )
    }

    fun flush() {
        scope.launch { store.flush() }
    }

    /**
     * Every [TICK_MS]: ends a walk left unheard from too long, and lets the pad rest after the
     * gate's minutes of a quiet belt with no activity in sight; a resting pad stays so until
     * RECONNECT or the belt is seen moving.
     */
    private fun check() {
        val now = SystemClock.elapsedRealtime()
        // Runs only while disconnected, and then a pause counts as quiet whatever the belt does.
        if (!last.connected) tracker.expire(now, true)?.let {
            store.enqueue(it)
            flush()
        }
        // A visible screen or a moving belt resets the quiet count.
        if (visibleActivities > 0 || last.status == BeltStatus.RUNNING || last.status == BeltStatus.STARTING) {
            gate.quietSince = null
        } else if (!gate.resting) {
            // Quiet starts at the first quiet tick; with TICK_MS at 15 s, rest begins on the first
            // tick at least 600 000 ms later.
            val since = gate.quietSince ?: now.also { gate.quietSince = it }
            if (now - since >= gate.minutes * 60_000L) {
                dropLink()
                // From here findPad and a plain start do nothing until RECONNECT clears it.
                gate.resting = true
                publish()
            }
        }
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_title), NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(R.string.app_title))
            .setContentText(getString(R.string.notification_text))
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))
            .build()
    }

    companion object {
        /** Activities between onStart and onStop; while one shows, the pad does not rest. */
        var visibleActivities = 0

        /** Runs [fn] on the main thread while [index] is still the service's current link. */
        fun runIfCurrent(index: Int, fn: () -> Unit, service: WalkService) {
            // Posted, so fn always runs on the main thread; it is dropped if the index has moved
            // on or the service is gone.
            service.main.post { if (index == service.linkIndex && !service.destroyed) fn() }
        }

        private const val CHANNEL = "pad"
        private const val TICK_MS = 15_000L
        private const val RETRY_MS = 5_000L
        private const val CONFIRM_MS = 5_000L
        private const val FLASH_MS = 4_000L
        private const val SPACING_NS = 300_000_000L
    }
}
