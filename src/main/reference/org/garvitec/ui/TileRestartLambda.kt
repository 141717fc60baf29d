/*
 * Replays a Tile call: invoke takes the composer from its first argument and passes the stored
 * fields back to Tile. It also passes flags built from the changed value kept at construction.
 */
package org.garvitec.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.Unit

// Calls Tile again with the arguments it was first composed with.
class TileRestartLambda(
    val icon: ImageVector,
    val label: String,
    val value: String,
    val detail: String,
    val modifier: Modifier,
    val changed: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * p2 is only type-checked; all the arguments come from the fields.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? {
    // A composer of another type, or a p2 that is not an Int, makes these casts throw.
    val composer: ComposerImpl = p1 as ComposerImpl
    p2 as Int
    // Sets the lowest bit while keeping the flags the call was first made with.
    val updatedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
    Tile(icon, label, value, detail, modifier, composer, updatedFlags)
    return Unit
  }
}
