package org.garvitec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.garvitec.R
import org.garvitec.protocol.PadCommand

// Content of the main control button: a pause icon for PAUSE, a play icon
// otherwise, and a label chosen by the command.
@Composable
fun RowScope.ControlsButtonContent(command: PadCommand) {
  // Only PAUSE gets the pause icon; every other command shows play.
  Icon(
      imageVector = if (command == PadCommand.PAUSE) Icons.Filled.Pause else Icons.Filled.PlayArrow,
      contentDescription = null,
  )
  Spacer(modifier = Modifier.width(10.dp))
  // Label by the command's position: the first is start, the third is resume.
  Text(
      text =
          stringResource(
              when (command.ordinal) {
                // The label depends on the command's ordinal, so reordering PadCommand changes
                // which text appears; every position other than the first and third shows pause.
                0 -> R.string.btn_start
                2 -> R.string.btn_resume
                else -> R.string.btn_pause
              }
          ),
      fontSize = 20.sp,
      fontWeight = FontWeight.Bold,
  )
}

// List item shown while resting: the resting text and a button running [onClick].
@Composable
fun LazyItemScope.ControlsRestingItem(onClick: () -> Unit) {
  // Items are stacked 8 dp apart and aligned to the start edge.
  Column(
      modifier = Modifier,
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
  ) {
    Text(
        text = stringResource(R.string.resting_text),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // The button always carries the start label, whatever onClick does.
    OutlinedButton(onClick = onClick, shape = RoundedCornerShape(24.dp)) {
      Text(
          text = stringResource(R.string.btn_start),
          style = MaterialTheme.typography.titleMedium,
          fontWeight = FontWeight.Bold,
      )
    }
  }
}
