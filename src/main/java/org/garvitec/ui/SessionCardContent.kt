/*
 * Lays out one session's card body in three stacked parts: the bold active duration opposite its
 * start time, a row of three icon stats, and an optional chip row. The chip row appears only when
 * est is positive or the session is unsynced. The distance text and its unit label both follow
 * imperial, so they stay consistent.
 */
package org.garvitec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import org.garvitec.R
import org.garvitec.data.SessionEntity

/** Body of a session card: duration and start time, the stats row, then estimate / sync chips. */
@Composable
internal fun ColumnScope.SessionCardContent(
    est: Int,
    session: SessionEntity,
    imperial: Boolean
) {
  Column(modifier = Modifier.padding(16.dp)) {
    Row(modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom) {
      Text(text = fmtDuration(session.activeSec),
          fontSize = 28.sp,
          fontWeight = FontWeight.Bold)
      // Treats startMs as epoch milliseconds and shows only a short, locale-dependent time of day,
      // without the date.
      Text(text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(session.startMs)),
          color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Spacer(modifier = Modifier.height(12.dp))
    Row(modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(20.dp)) {
      Mini(Icons.Default.Straighten,
          "${fmtDistance(session.distanceM, imperial)} ${stringResource(if (imperial) R.string.unit_mi else R.string.unit_km)}")
      // The comma flag adds locale grouping separators, so 12345 steps shows as 12,345 in an
      // English locale.
      Mini(Icons.Default.DirectionsWalk, "%,d".format(session.steps))
      // Rounds kcal to a whole number, so 123.6 shows as 124.
      Mini(Icons.Default.LocalFireDepartment,
          "${"%.0f".format(session.kcal)} ${stringResource(R.string.stat_kcal)}")
    }
    // Both chip conditions are tested together, so that when neither chip applies the spacer is
    // skipped and no empty gap remains.
    if (est > 0 || !session.synced) {
      Spacer(modifier = Modifier.height(10.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (est > 0) {
          // est is passed as the format argument of the estimated-session string.
          Chip(stringResource(R.string.session_estimated, est))
        }
        if (!session.synced) {
          Chip(stringResource(R.string.session_not_synced))
        }
      }
    }
  }
}
