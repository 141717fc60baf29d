/*
 * Replays a StatCell call: invoke takes the composer from its first argument and passes the stored
 * fields, in their declared order, back to StatCell.
 */
package org.garvitec.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.Unit

// Calls StatCell again with the arguments it was first composed with.
class StatCellRestartLambda(
    val icon: ImageVector,
    val label: String,
    val value: String,
    val modifier: Modifier,
    @Suppress("UNUSED_PARAMETER") changed: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * p2 is only type-checked; the arguments come from the fields.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? {
    // The casts throw ClassCastException if p1 is not a ComposerImpl or p2 is not an Int.
    val composer: ComposerImpl = p1 as ComposerImpl
    p2 as Int
    // Passes 1 as the changed flags.
    val updatedFlags = AnchoredGroupPath.updateChangedFlags(1)
    StatCell(icon, label, value, modifier, composer, updatedFlags)
    return Unit
  }
}
