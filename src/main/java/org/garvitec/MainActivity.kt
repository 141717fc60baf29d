/*
 * Runs the app's Compose UI in one activity. It reads the saved theme, then either calls sync or
 * first asks for Bluetooth permissions (location before API 31). It offers to share or discard a
 * leftover crash trace, and switches between three bottom-bar tabs fed by the view model's flows.
 * Commands and speed changes from the Today tab reach WalkService as start intents carrying an
 * action string and an extra. The lifecycle callbacks keep WalkService.visibleActivities counting
 * started activities, and each resume calls enqueue.
 */
package org.garvitec

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlin.math.max
import org.garvitec.service.WalkService
import org.garvitec.ui.MainViewModel
import org.garvitec.ui.SettingsScreen
import org.garvitec.ui.TodayScreen
import org.garvitec.ui.AppAction
import org.garvitec.ui.HistoryScreen
import org.garvitec.ui.RawLogScreen
import org.garvitec.ui.UnderfootTheme

class MainActivity : ComponentActivity() {

    /**
     * Scoped to this activity, so its flows outlive configuration changes while the UI below is
     * rebuilt.
     */
    val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = AppPrefs(this)
        setContent {
            // Read once per composition setup, with null falling back to "dark"; afterwards only
            // the lambda below changes it.
            var theme by remember { mutableStateOf(prefs.p.getString("theme", "dark") ?: "dark") }
            UnderfootTheme(theme) {
                App(prefs) {
                    // apply writes to disk asynchronously, so assigning theme is what makes
                    // UnderfootTheme recompose straight away.
                    prefs.p.edit().putString("theme", it).apply()
                    theme = it
                }
            }
        }
    }

    @Composable
    fun App(prefs: AppPrefs, onTheme: (String) -> Unit) {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.POST_NOTIFICATIONS)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // The callback ignores the grant results, so sync runs with userTriggered true whether or
        // not the user allowed anything.
        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { _ -> sync(this, prefs, userTriggered = true) }

        // Keyed on Unit, so it runs once each time App enters composition, including after the
        // activity is recreated, but not on recompositions.
        LaunchedEffect(Unit) {
            if (btGranted(this@MainActivity)) sync(this@MainActivity, prefs, userTriggered = true)
            else launcher.launch(permissions)
        }

        // Crash offer dialog
        var crash by remember {
            // Holds the trace file only when last.txt exists and is non-empty, otherwise null,
            // which keeps the dialog hidden; mkdirs makes sure the crash folder exists.
            mutableStateOf(
                File(filesDir, "crash").apply { mkdirs() }.resolve("last.txt")
                    .takeIf { it.exists() && it.length() > 0 }
            )
        }
        if (crash != null) {
            // The empty onDismissRequest means back or an outside tap leaves the dialog open, so
            // the user must share or discard. The FileProvider authority "$packageName.files" must
            // match a provider declared for the app.
            AlertDialog(
                onDismissRequest = { },
                confirmButton = {
                    TextButton(onClick = {
                        // Move the trace to offered.txt before sharing it
                        val offered = File(file(this@MainActivity).parentFile, "offered.txt")
                        offered.delete()
                        if (!file(this@MainActivity).renameTo(offered)) {
                            // offered.txt is deleted first, and if the rename still fails, the
                            // trace is copied over it and the source removed, so it ends up only
                            // under the new name.
                            file(this@MainActivity).copyTo(offered, overwrite = true)
                            file(this@MainActivity).delete()
                        }
                        offered.setLastModified(System.currentTimeMillis())
                        val uri = FileProvider.getUriForFile(
                            this@MainActivity, "$packageName.files", offered
                        )
                        startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                getString(R.string.crash_chooser)
                            )
                        )
                        crash = null
                    }) { Text(getString(R.string.crash_share)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        File(filesDir, "crash").apply { mkdirs() }.resolve("last.txt").delete()
                        crash = null
                    }) { Text(getString(R.string.crash_discard)) }
                },
                title = { Text(getString(R.string.crash_title)) },
                text = { Text(getString(R.string.crash_body)) },
            )
        }

        // Collection pauses while the lifecycle is below STARTED, and each new value recomposes
        // App.
        val live by vm.live.collectAsStateWithLifecycle()
        val today by vm.today.collectAsStateWithLifecycle()
        val sessions by vm.sessions.collectAsStateWithLifecycle()
        val profile by vm.profile.collectAsStateWithLifecycle()
        // Saved across recreation; 0 is Today, 1 is History, and 2 is Settings.
        var tab by rememberSaveable { mutableIntStateOf(0) }
        // Chooses between the raw log and the settings screen inside the Settings tab.
        var rawLog by rememberSaveable { mutableStateOf(false) }

        Scaffold(
            bottomBar = {
                NavigationBar {
                    // Moving to Today or History clears rawLog, so Settings opens on its main
                    // screen next time. Tapping Settings itself leaves rawLog alone.
                    NavigationBarItem(selected = tab == 0, onClick = { tab = 0; rawLog = false },
                        icon = { }, label = { Text(getString(R.string.nav_today)) })
                    NavigationBarItem(selected = tab == 1, onClick = { tab = 1; rawLog = false },
                        icon = { }, label = { Text(getString(R.string.nav_history)) })
                    NavigationBarItem(selected = tab == 2, onClick = { tab = 2 },
                        icon = { }, label = { Text(getString(R.string.nav_settings)) })
                }
            },
        ) { pad ->
            Box(Modifier.padding(pad)) {
                // Any value other than 0 or 1 falls to the Settings branch.
                when (tab) {
                    // paired is true once profile is non-null. imperial and controls are reread
                    // from prefs on every recomposition, both defaulting to true, and a command is
                    // sent by its enum name in the "command" extra.
                    0 -> TodayScreen(
                        live, today, paired = profile != null,
                        imperial = prefs.p.getBoolean("imperial", true),
                        controlsEnabled = prefs.p.getBoolean("controls", true),
                        onCommand = { cmd ->
                            startService(Intent(this@MainActivity, WalkService::class.java)
                                .setAction("org.garvitec.COMMAND").putExtra("command", cmd.name))
                        },
                        onSetSpeed = { kmh ->
                            startService(Intent(this@MainActivity, WalkService::class.java)
                                .setAction("org.garvitec.SET_SPEED").putExtra("kmh", kmh))
                        },
                        onStart = { AppAction(5, this@MainActivity).invoke() },
                    )
                    // Uses the same imperial preference and default as Today, so units agree
                    // across tabs.
                    1 -> HistoryScreen(sessions, prefs.p.getBoolean("imperial", true))
                    else -> if (rawLog) RawLogScreen(prefs) { rawLog = false }
                    else SettingsScreen(profile, prefs,
                        onPair = { _, _ -> },
                        onRawLog = { rawLog = true },
                        onTheme = onTheme)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only the first start.
        enqueue(this)
    }

    override fun onStart() {
        super.onStart()
        // Shared counter matched by the decrement in onStop.
        WalkService.visibleActivities++
    }

    override fun onStop() {
        // Clamped at zero so an unmatched stop cannot drive it negative; it is lowered before
        // super.onStop runs.
        WalkService.visibleActivities = max(0, WalkService.visibleActivities - 1)
        super.onStop()
    }
}
