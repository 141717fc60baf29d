/*
 * Builds the history list. HistoryScreen groups the stored walks by the local day each started,
 * using day(), and separately keeps the walks since the week began. It passes the full list, the
 * per-day groups, this week's walks, the unit flag and today to HistoryListContent as the list's
 * content. The header, empty text, weekly summary, day header, walk card, chip and mini stat are
 * separate composables, so each can be emitted as its own piece of the list.
 */
package org.garvitec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale
import org.garvitec.R
import org.garvitec.data.SessionEntity
import org.garvitec.protocol.Source

/** The stored walks: this week's totals, then each day, newest first, with its walks. */
@Composable
fun HistoryScreen(sessions: List<SessionEntity>, imperial: Boolean) {
    val today = LocalDate.now()
    // The week starts on the locale's first day of the week, and previousOrSame keeps today when
    // today is that day. For example, with Monday first and today a Thursday, weekStart is the
    // Monday three days back.
    val weekStart = today.with(TemporalAdjusters.previousOrSame(WeekFields.of(Locale.getDefault()).firstDayOfWeek))
    // The day groups are sorted with DateDescendingComparator, so the newest day comes first. The
    // week filter keeps every walk whose start day is on or after weekStart.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = HistoryListContent(
            sessions,
            sessions.groupBy { day(it.startMs) }.toSortedMap(DateDescendingComparator()),
            sessions.filter { !day(it.startMs).isBefore(weekStart) },
            imperial,
            today,
        ),
    )
}

@Composable
internal fun HistoryHeader() {
    Text(stringResource(R.string.history_title), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
}

@Composable
internal fun HistoryEmpty() {
    Text(stringResource(R.string.history_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** This week's time, distance and energy. */
@Composable
internal fun LazyItemScope.HistorySummary(recent: List<SessionEntity>, imperial: Boolean) {
    // Delegates to TodayScreenStatsItem and passes it the week's walks rather than today's, so the
    // figures shown are whatever that item computes from this list.
    TodayScreenStatsItem(1, recent, imperial)
}

@Composable
internal fun DayHeader(day: LocalDate, today: LocalDate) {
    Text(
        when (day) {
            today -> stringResource(R.string.day_today)
            today.minusDays(1) -> stringResource(R.string.day_yesterday)
            else -> day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL))
        },
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

/** A walk's card; its chip counts the totals that are not the pad's own. */
@Composable
internal fun SessionCard(session: SessionEntity, imperial: Boolean) {
    // est counts how many of distance, steps and energy came from a source other than the pad, so
    // it ranges from 0 to 3. Sources are compared by enum name, so a walk whose three sources all
    // read PAD gives 0.
    val est = listOf(session.distanceSource, session.stepsSource, session.kcalSource).count { it != Source.PAD.name }
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        SessionCardContent(est, session, imperial)
    }
}

@Composable
internal fun Chip(text: String) {
    // A 50 percent corner radius turns the chip into a pill, whatever its size.
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surfaceVariant) {
        ChipContent(text)
    }
}

/** A small stat: an icon and its value. */
@Composable
internal fun Mini(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description, so screen readers announce only the text beside it.
        Icon(icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(6.dp))
        Text(text)
    }
}
