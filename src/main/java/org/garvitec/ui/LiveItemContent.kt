package org.garvitec.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import org.garvitec.Live
import org.garvitec.Problem
import org.garvitec.R

/** Header item, or the message for the current problem, in the Today list. */
internal fun LazyListScope.LiveItemContent(
  live: Live,
  kind: Int,
) {
  // Kind 0 is the header; every other value shows the problem message.
  when (kind) {
    0 -> {
      item { Header(live) }
    }

    else -> {
      item {
        // Any problem other than BT_OFF or SCAN shows the permission message.
        Text(
          stringResource(
            if (live.problem == Problem.BT_OFF) R.string.problem_bt_off
            else if (live.problem == Problem.SCAN) R.string.problem_scan
            else R.string.problem_permission,
          ),
          color = MaterialTheme.colorScheme.error,
        )
      }
    }
  }
}
