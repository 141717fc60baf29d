/*
 * Shows the frame log kept in the app's files directory alongside the live frame counters. The
 * log's lines are read once into state and are reread only after Clear. Clear runs AppAction kind
 * 7, which empties the log under its lock, and then rereads the log so the list empties.
 * RawLogAppend is the writing side: it appends to the service's own log, but only while the
 * raw-log preference is on.
 */
package org.garvitec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.garvitec.AppPrefs
import org.garvitec.LiveState
import org.garvitec.R
import org.garvitec.ble.FrameLog
import org.garvitec.service.WalkService

/** The raw log: the frame counters and every logged frame, with Back and Clear. */
@Composable
fun RawLogScreen(prefs: AppPrefs, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one FrameLog across recompositions, so Clear and the reread use the same
    // object.
    val log = remember { FrameLog(context.filesDir) }
    // Lines are read once on entry. Frames appended later appear only after Clear rereads the log
    // or the screen is opened again.
    var lines by remember { mutableStateOf(log.lines()) }
    // The counters come from the live state flow, so they update while the screen is open even
    // though the line list does not.
    val live by LiveState.flow.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onBack) { Text(stringResource(R.string.raw_log_back)) }
                OutlinedButton(onClick = {
                    AppAction(7, log)()
                    lines = log.lines()
                }) { Text(stringResource(R.string.raw_log_clear)) }
            }
        }
        item { Text(stringResource(R.string.raw_log_counts, live.ftmsFrames, live.fff1Frames, live.fff1Bytes)) }
        // When logging is off, a note says so, and any lines already logged still show.
        if (!prefs.rawLog) item { Text(stringResource(R.string.raw_log_off), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Each stored line is shown as is, in a monospace font.
        items(lines) { Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Appends a frame the link wrote to the service's raw log, while the raw log is on. */
class RawLogAppend(private val service: WalkService, private val label: String, private val bytes: ByteArray) : () -> Unit {
    override fun invoke() {
        // The preference is read on every call, so turning it off stops appending at once.
        if (service.prefs.rawLog) service.log.append(label, bytes)
    }
}
