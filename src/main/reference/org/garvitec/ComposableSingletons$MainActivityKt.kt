/*
 * Supplies shared composable lambdas for the main activity's UI. They render the crash prompt's
 * send, discard, title and body text, plus the icon and label for the today, history and settings
 * tabs. Each lambda is created once as a field of this object, so every composition reuses the
 * same instance. The history and settings icons are built from path commands on first use and
 * stored in the shared fields MathKt._history and DpKt._settings. Later calls read those fields
 * instead of building the icons again.
 */
package org.garvitec

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Stack
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.DpKt
import kotlin.math.MathKt

object `ComposableSingletons$MainActivityKt` {
  // Each lambda skips its body when Compose reports unchanged inputs and the composer is skipping.
  @JvmField val lambda_1 = composableLambdaInstance(-1208258009, false) { scope: RowScope, composer: ComposerImpl, i: Int ->
    if ((i and 0b0001_0001) != 0b0001_0000 || !composer.skipping) TextKt.Text__4IGK_g(MathKt.stringResource(R.string.crash_send, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 0b1_1111_1111_1111_1110) else composer.skipToGroupEnd()
  }
  /**
   * Takes a RowScope like lambda_1. The mask keeps bits 0 and 4. For i = 16 the masked value is
   * 16, which matches the unchanged pattern, so the body is skipped while the composer is
   * skipping. For i = 17 it is 17, so the body runs.
   */
  @JvmField val lambda_2 = composableLambdaInstance(1244233573, false) { scope: RowScope, composer: ComposerImpl, i: Int ->
    if ((i and 0b0001_0001) != 0b0001_0000 || !composer.skipping) TextKt.Text__4IGK_g(MathKt.stringResource(R.string.crash_discard, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 0b1_1111_1111_1111_1110) else composer.skipToGroupEnd()
  }
  /**
   * With no scope parameter the mask is 0b0011. For i = 2 the result is 2, so the body can be
   * skipped. For i = 3 the set low bit forces the text to be drawn again.
   */
  @JvmField val lambda_3 = composableLambdaInstance(-1393294336, false) { composer: ComposerImpl, i: Int ->
    if ((i and 0b0011) != 0b0010 || !composer.skipping) TextKt.Text__4IGK_g(MathKt.stringResource(R.string.crash_title, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 0b1_1111_1111_1111_1110) else composer.skipToGroupEnd()
  }
  @JvmField val lambda_4 = composableLambdaInstance(-167048545, false) { composer: ComposerImpl, i: Int ->
    if ((i and 0b0011) != 0b0010 || !composer.skipping) TextKt.Text__4IGK_g(MathKt.stringResource(R.string.crash_text, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 0b1_1111_1111_1111_1110) else composer.skipToGroupEnd()
  }
  /**
   * Draws the walking icon with a null content description. The mask 0b1100 leaves the third and
   * fourth arguments to their defaults.
   */
  @JvmField val lambda_5 = composableLambdaInstance(-1209408574, false) { composer: ComposerImpl, i: Int ->
    if ((i and 0b0011) != 0b0010 || !composer.skipping) IconKt.Icon_ww6aTOc(DpKt.getDirectionsWalk(), null, null, 0L, composer, 0b0011_0000, 0b1100) else composer.skipToGroupEnd()
  }
  @JvmField val lambda_6 = composableLambdaInstance(-1613156641, false) { composer: ComposerImpl, i: Int ->
    if ((i and 0b0011) != 0b0010 || !composer.skipping) TextKt.Text__4IGK_g(MathKt.stringResource(R.string.tab_today, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 0b1_1111_1111_1111_1110) else composer.skipToGroupEnd()
  }
  @JvmField val lambda_7 = composableLambdaInstance(-927295111, false) { composer: ComposerImpl, i: Int ->
    if ((i and 0b0011) != 0b0010 || !composer.skipping) {
      // The icon is built once and cached.
      var vector = MathKt._history
      // A null field means the vector has not been built yet in this process.
      if (vector == null) {
        val builder = ImageVector.Builder("Filled.History", false)
        val color = SolidColor(Color.Black)
        // Each path call below adds a node to stack.backing, and that node list becomes the icon's
        // path.
        val stack = Stack(3, false)
        // The first subpath draws a ring about (13,12) with radius 9, starting at its top, with
        // the arrow segments near the left side.
        stack.moveTo(13.0f, 3.0f)
        stack.curveToRelative(-4.97f, 0.0f, -9.0f, 4.03f, -9.0f, 9.0f)
        stack.lineTo(1.0f, 12.0f)
        stack.lineToRelative(3.89f, 3.89f)
        stack.lineToRelative(0.07f, 0.14f)
        stack.lineTo(9.0f, 12.0f)
        stack.lineTo(6.0f, 12.0f)
        stack.curveToRelative(0.0f, -3.87f, 3.13f, -7.0f, 7.0f, -7.0f)
        stack.reflectiveCurveToRelative(7.0f, 3.13f, 7.0f, 7.0f)
        stack.reflectiveCurveToRelative(-3.13f, 7.0f, -7.0f, 7.0f)
        stack.curveToRelative(-1.93f, 0.0f, -3.68f, -0.79f, -4.94f, -2.06f)
        stack.lineToRelative(-1.42f, 1.42f)
        stack.curveTo(8.27f, 19.99f, 10.51f, 21.0f, 13.0f, 21.0f)
        stack.curveToRelative(4.97f, 0.0f, 9.0f, -4.03f, 9.0f, -9.0f)
        stack.reflectiveCurveToRelative(-4.03f, -9.0f, -9.0f, -9.0f)
        stack.close()
        // The second subpath is the hands. It goes down 5 from (12,8) to (12,13), runs out
        // diagonally and comes back to (13.5,8) before closing.
        stack.moveTo(12.0f, 8.0f)
        stack.verticalLineToRelative(5.0f)
        stack.lineToRelative(4.28f, 2.54f)
        stack.lineToRelative(0.72f, -1.21f)
        stack.lineToRelative(-3.5f, -2.08f)
        stack.lineTo(13.5f, 8.0f)
        stack.lineTo(12.0f, 8.0f)
        stack.close()
        // Both subpaths go into one path filled with solid black.
        ImageVector.Builder.`addPath_oIyEayM$default`(builder, stack.backing, color)
        vector = builder.build()
        // Once this is stored, later compositions go straight to the Icon call with the cached
        // vector.
        MathKt._history = vector
      }
      // Uses the same argument pattern as the walking icon.
      IconKt.Icon_ww6aTOc(vector, null, null, 0L, composer, 0b0011_0000, 0b1100)
    } else composer.skipToGroupEnd()
  }
  @JvmField val lambda_8 = composableLambdaInstance(1912836438, false) { composer: ComposerImpl, i: Int ->
    if ((i and 0b0011) != 0b0010 || !composer.skipping) TextKt.Text__4IGK_g(MathKt.stringResource(R.string.tab_history, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 0b1_1111_1111_1111_1110) else composer.skipToGroupEnd()
  }
  @JvmField val lambda_9 = composableLambdaInstance(1281829370, false) { composer: ComposerImpl, i: Int ->
    if ((i and 0b0011) != 0b0010 || !composer.skipping) {
      // The icon is built once and cached.
      var vector = DpKt._settings
      if (vector == null) {
        val builder = ImageVector.Builder("Filled.Settings", false)
        val color = SolidColor(Color.Black)
        val stack = Stack(3, false)
        // The outer gear outline starts at (19.14,12.94) and walks round the teeth. It ends with a
        // line back to that same point before closing.
        stack.moveTo(19.14f, 12.94f)
        stack.curveToRelative(0.04f, -0.3f, 0.06f, -0.61f, 0.06f, -0.94f)
        stack.curveToRelative(0.0f, -0.32f, -0.02f, -0.64f, -0.07f, -0.94f)
        stack.lineToRelative(2.03f, -1.58f)
        stack.curveToRelative(0.18f, -0.14f, 0.23f, -0.41f, 0.12f, -0.61f)
        stack.lineToRelative(-1.92f, -3.32f)
        stack.curveToRelative(-0.12f, -0.22f, -0.37f, -0.29f, -0.59f, -0.22f)
        stack.lineToRelative(-2.39f, 0.96f)
        stack.curveToRelative(-0.5f, -0.38f, -1.03f, -0.7f, -1.62f, -0.94f)
        stack.lineTo(14.4f, 2.81f)
        stack.curveToRelative(-0.04f, -0.24f, -0.24f, -0.41f, -0.48f, -0.41f)
        stack.horizontalLineToRelative(-3.84f)
        stack.curveToRelative(-0.24f, 0.0f, -0.43f, 0.17f, -0.47f, 0.41f)
        stack.lineTo(9.25f, 5.35f)
        stack.curveTo(8.66f, 5.59f, 8.12f, 5.92f, 7.63f, 6.29f)
        stack.lineTo(5.24f, 5.33f)
        stack.curveToRelative(-0.22f, -0.08f, -0.47f, 0.0f, -0.59f, 0.22f)
        stack.lineTo(2.74f, 8.87f)
        stack.curveTo(2.62f, 9.08f, 2.66f, 9.34f, 2.86f, 9.48f)
        stack.lineToRelative(2.03f, 1.58f)
        stack.curveTo(4.84f, 11.36f, 4.8f, 11.69f, 4.8f, 12.0f)
        stack.reflectiveCurveToRelative(0.02f, 0.64f, 0.07f, 0.94f)
        stack.lineToRelative(-2.03f, 1.58f)
        stack.curveToRelative(-0.18f, 0.14f, -0.23f, 0.41f, -0.12f, 0.61f)
        stack.lineToRelative(1.92f, 3.32f)
        stack.curveToRelative(0.12f, 0.22f, 0.37f, 0.29f, 0.59f, 0.22f)
        stack.lineToRelative(2.39f, -0.96f)
        stack.curveToRelative(0.5f, 0.38f, 1.03f, 0.7f, 1.62f, 0.94f)
        stack.lineToRelative(0.36f, 2.54f)
        stack.curveToRelative(0.05f, 0.24f, 0.24f, 0.41f, 0.48f, 0.41f)
        stack.horizontalLineToRelative(3.84f)
        stack.curveToRelative(0.24f, 0.0f, 0.44f, -0.17f, 0.47f, -0.41f)
        stack.lineToRelative(0.36f, -2.54f)
        stack.curveToRelative(0.59f, -0.24f, 1.13f, -0.56f, 1.62f, -0.94f)
        stack.lineToRelative(2.39f, 0.96f)
        stack.curveToRelative(0.22f, 0.08f, 0.47f, 0.0f, 0.59f, -0.22f)
        stack.lineToRelative(1.92f, -3.32f)
        stack.curveToRelative(0.12f, -0.22f, 0.07f, -0.47f, -0.12f, -0.61f)
        stack.lineTo(19.14f, 12.94f)
        stack.close()
        // The inner circle has radius 3.6 and is centred at (12,12), starting from its bottom
        // point at (12,15.6). Each reflective curve adds one quarter turn.
        stack.moveTo(12.0f, 15.6f)
        stack.curveToRelative(-1.98f, 0.0f, -3.6f, -1.62f, -3.6f, -3.6f)
        stack.reflectiveCurveToRelative(1.62f, -3.6f, 3.6f, -3.6f)
        stack.reflectiveCurveToRelative(3.6f, 1.62f, 3.6f, 3.6f)
        val backing = stack.backing
        // The fourth quarter is added as an absolute node straight onto the backing list, so it
        // ends exactly at the start point (12,15.6). Its control point x of 13.98 is 12 + 1.98,
        // which mirrors the first quarter.
        backing.add(PathNode.ReflectiveCurveTo(13.98f, 15.6f, 12.0f, 15.6f))
        stack.close()
        // backing is the same list the stack wrote into, so it holds both subpaths.
        ImageVector.Builder.`addPath_oIyEayM$default`(builder, backing, color)
        vector = builder.build()
        DpKt._settings = vector
      }
      IconKt.Icon_ww6aTOc(vector, null, null, 0L, composer, 0b0011_0000, 0b1100)
    } else composer.skipToGroupEnd()
  }
  /**
   * The settings label, paired with the gear icon above.
   */
  @JvmField val lambda_10 = composableLambdaInstance(-173006377, false) { composer: ComposerImpl, i: Int ->
    if ((i and 0b0011) != 0b0010 || !composer.skipping) TextKt.Text__4IGK_g(MathKt.stringResource(R.string.tab_settings, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 0b1_1111_1111_1111_1110) else composer.skipToGroupEnd()
  }
}
