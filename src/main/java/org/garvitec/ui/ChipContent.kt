package org.garvitec.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.garvitec.R

/** Label shown inside a [Chip]. */
@Composable
internal fun ChipContent(text: String) {
  // Padding sits on the text, so the chip's size is the label plus 10dp on the sides and 4dp top
  // and bottom.
  Text(
      text = text,
      modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.labelMedium)
}

/** Weight field label, in pounds or kilograms depending on [imperial]. */
@Composable
internal fun WeightUnitLabel(imperial: MutableState<Boolean>) {
  // Reading imperial.value here recomposes the label whenever the unit toggle changes.
  Text(text = stringResource(if (imperial.value) R.string.label_weight_lb else R.string.label_weight_kg))
}

/** Height field label, in inches or centimetres depending on [imperial]. */
@Composable
internal fun HeightUnitLabel(imperial: MutableState<Boolean>) {
  // Same unit switch as the weight label, so both fields change together.
  Text(text = stringResource(if (imperial.value) R.string.label_height_in else R.string.label_height_cm))
}
