/*
 * Draws a Material card with a muted icon at the top, then a bold one-line value followed by an
 * optional smaller unit, then a muted label, all padded 16 dp inside the card.
 */
package org.garvitec.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Card with an icon, a value with an optional unit, and a label. */
@Composable
internal fun Tile(
  icon: ImageVector,
  label: String,
  value: String,
  unit: String = "",
) {
  Card {
    Column(Modifier.padding(16.dp)) {
      // Muted icon on top.
      Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
      Spacer(Modifier.height(10.dp))
      // Bottom alignment lines up the lower edges of the value and the unit, and the unit's 3 dp
      // bottom padding lifts it slightly above the value's bottom.
      Row(verticalAlignment = Alignment.Bottom) {
        Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // An empty unit, which is the default, adds no second text, so the value shows without a
        // trailing space.
        if (unit.isNotEmpty()) {
          Text(
            " $unit",
            Modifier.padding(bottom = 3.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
          )
        }
      }
      Text(
        label,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
      )
    }
  }
}
