/*
 * Holds the app's stored settings and the top-level calls that start the pad service, queue the
 * Health Connect sync and locate the crash trace. sync checks the Bluetooth grants with btGranted
 * before it starts WalkService. When the grants are missing, only a sync the user started sets
 * LiveState's problem, so a background start fails quietly. file is shared with CrashReporter,
 * which writes the trace there.
 */
package org.garvitec

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import org.garvitec.health.SyncWorker
import org.garvitec.service.WalkService

/** The app's settings: theme, imperial, controls, the paired pad ("pad") and the raw log switch. */
class AppPrefs(context: Context) {
    /**
     * Public, so other classes read and write keys here directly; PadLink keeps the chosen pad's
     * address under "pad".
     */
    val p: SharedPreferences = context.getSharedPreferences("underfoot", Context.MODE_PRIVATE)

    /** While on, every frame in and out is appended to the raw log. */
    var rawLog: Boolean
        get() = p.getBoolean("rawLog", false)
        set(value) = p.edit().putBoolean("rawLog", value).apply()
}

/**
 * Starts WalkService, which finds and keeps the pad, when Bluetooth may be used; otherwise a sync
 * the user asked for shows the permission problem.
 */
fun sync(context: Context, prefs: AppPrefs, userTriggered: Boolean) {
    if (btGranted(context)) {
        context.startService(Intent(context, WalkService::class.java))
    } else if (userTriggered) {
        // copy keeps every other field of the published Live and only sets problem.
        LiveState.flow.value = LiveState.flow.value.copy(problem = Problem.PERMISSION)
    }
}

/** Whether the app holds what it needs to scan and connect: the Bluetooth permissions from S, fine location before. */
fun btGranted(context: Context): Boolean =
    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else listOf(Manifest.permission.ACCESS_FINE_LOCATION))
        .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

/** Queues the Health Connect sync; a sync already waiting is kept. */
fun enqueue(context: Context) {
    // KEEP makes repeated calls collapse into the one waiting request instead of replacing it.
    WorkManager.getInstance(context)
        .enqueueUniqueWork("sync", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(SyncWorker::class.java))
}

/** The last crash's trace, which the next start offers to share. */
fun file(context: Context): File = File(File(context.filesDir, "crash"), "last.txt")
