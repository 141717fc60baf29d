/*
 * Renders one stats block of the today screen as a lazy-list item, choosing one of three layouts
 * by kind: a four-cell row of live session figures, a titled row of tiles summing the week's
 * sessions, or a row of tiles for one day's totals. Each branch casts source to its own type and
 * formats the values itself or through fmtDuration and fmtDistance. The same imperial flag that is
 * passed to fmtDistance also picks the mile or kilometre label, so each distance and its unit stay
 * in step.
 */
package org.garvitec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsWalk
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.garvitec.Live
import org.garvitec.R
import org.garvitec.data.SessionEntity

@Composable
internal fun LazyItemScope.TodayScreenStatsItem(
    kind: Int,
    source: Any,
    imperial: Boolean,
) {
        // kind decides what source must be: 0 a Live, 1 a List<SessionEntity>, anything else a
        // DayTotals. A mismatched source throws ClassCastException at the cast.
        when (kind) {
            // Live session stats
            0 -> {
                val live = source as Live
                // IntrinsicSize.Min sets the row's height to the tallest child's minimum intrinsic
                // height, so any child sized to fill the height matches the cells instead of
                // getting unbounded space.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each cell has weight 1f, so the four cells split the width left over after
                    // the unweighted dividers are measured into equal parts; the time and steps
                    // labels are uppercased, while the kcal and unit labels appear as the
                    // resources give them.
                    StatCell(
                        icon = Icons.Outlined.AccessTime,
                        value = fmtDuration(live.activeSec),
                        label = stringResource(R.string.stat_time).uppercase(),
                        modifier = Modifier.weight(1f),
                    )
                    StatDivider()
                    StatCell(
                        icon = Icons.Outlined.Straighten,
                        value = fmtDistance(live.distanceM, imperial),
                        label = stringResource(if (imperial) R.string.unit_mi else R.string.unit_km),
                        modifier = Modifier.weight(1f),
                    )
                    StatDivider()
                    // %.0f rounds kcal to a whole number with no decimals, so 123.6 shows as 124.
                    StatCell(
                        icon = Icons.Outlined.LocalFireDepartment,
                        value = "%.0f".format(live.kcal),
                        label = stringResource(R.string.stat_kcal),
                        modifier = Modifier.weight(1f),
                    )
                    StatDivider()
                    // %,d inserts the default locale's grouping separator, so 12345 steps shows as
                    // 12,345 in an English locale.
                    StatCell(
                        icon = Icons.AutoMirrored.Outlined.DirectionsWalk,
                        value = "%,d".format(live.steps),
                        label = stringResource(R.string.stat_steps).uppercase(),
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // Totals over the week's sessions
            1 -> {
                Text(
                    text = stringResource(R.string.history_week),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The cast to List<SessionEntity> is unchecked: only the List type is checked
                    // here, so a list holding other element types fails later, inside sumOf.
                    val weekSessions = source as List<SessionEntity>
                    // sumOf returns zero for an empty list, so a week with no sessions shows zero
                    // time, distance and energy; sessions of 600 and 900 seconds give wTime 1500.
                    val wTime = weekSessions.sumOf { it.activeSec }
                    val wDist = weekSessions.sumOf { it.distanceM }
                    val wKcal = weekSessions.sumOf { it.kcal }
                    // The time tile passes an empty unit string, while the distance and energy
                    // tiles pass their unit separately from the value.
                    Tile(
                        icon = Icons.Outlined.AccessTime,
                        value = fmtDuration(wTime),
                        unit = "",
                        label = stringResource(R.string.stat_time),
                        modifier = Modifier.weight(1f),
                    )
                    Tile(
                        icon = Icons.Outlined.Straighten,
                        value = fmtDistance(wDist, imperial),
                        unit = stringResource(if (imperial) R.string.unit_mi else R.string.unit_km),
                        label = stringResource(R.string.stat_distance),
                        modifier = Modifier.weight(1f),
                    )
                    Tile(
                        icon = Icons.Outlined.LocalFireDepartment,
                        value = "%.0f".format(wKcal),
                        unit = stringResource(R.string.stat_kcal),
                        label = stringResource(R.string.stat_energy),
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // Totals for a single day
            else -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // This branch is the fallback for every kind other than 0 and 1, and unlike
                    // the week branch it shows no title; its tiles match the week's tiles in order
                    // and formatting.
                    val t = source as DayTotals
                    Tile(
                        icon = Icons.Outlined.AccessTime,
                        value = fmtDuration(t.activeSec),
                        unit = "",
                        label = stringResource(R.string.stat_time),
                        modifier = Modifier.weight(1f),
                    )
                    Tile(
                        icon = Icons.Outlined.Straighten,
                        value = fmtDistance(t.distanceM, imperial),
                        unit = stringResource(if (imperial) R.string.unit_mi else R.string.unit_km),
                        label = stringResource(R.string.stat_distance),
                        modifier = Modifier.weight(1f),
                    )
                    Tile(
                        icon = Icons.Outlined.LocalFireDepartment,
                        value = "%.0f".format(t.kcal),
                        unit = stringResource(R.string.stat_kcal),
                        label = stringResource(R.string.stat_energy),
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
}
