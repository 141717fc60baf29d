/*
 * Builds the today screen as a scrolling Compose list of a status header, a speed dial, command
 * buttons and today's totals. TodayScreen works out the allowed PadCommands from the connection
 * and belt status and hands them to Controls, which only forwards clicks to onCommand. SpeedDial
 * reports finger down and up through onDragging, and TodayScreen keeps that in dialTouched to stop
 * list scrolling. Speeds leave through onSetSpeed in km/h, whatever unit is shown.
 */
package org.garvitec.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DirectionsWalk
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.garvitec.CommandResult
import org.garvitec.Live
import org.garvitec.Problem
import org.garvitec.R
import org.garvitec.protocol.BeltStatus
import org.garvitec.protocol.KM_PER_MILE
import org.garvitec.protocol.MAX_SPEED_KMH
import org.garvitec.protocol.MIN_SPEED_KMH
import org.garvitec.protocol.PadCommand

/**
 * Degrees are measured clockwise from 3 o'clock, as Compose draws arcs: the dial starts at
 * lower-left and runs 270 degrees to lower-right, leaving a 90-degree gap at the bottom. The
 * drawing and pick both read these, so the touch mapping moves with the arc.
 */
private const val ARC_START = 135f
private const val ARC_SWEEP = 270f

/**
 * Each button is enabled only when its command is in available. A click only passes the command to
 * onCommand; nothing here changes state.
 */
@Composable
fun Controls(
  live: Live,
  available: Set<PadCommand>,
  onCommand: (PadCommand) -> Unit,
) {
  // The command behind the big button, picked by the belt status position.
  val primary =
    when (live.status.ordinal) {
      // The choice rests on ordinal, so reordering the BeltStatus constants changes which command
      // this button sends without any compile error.
      0, 2 -> PadCommand.START
      4, 5 -> PadCommand.RESUME
      else -> PadCommand.PAUSE
    }

  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(16.dp),
      verticalAlignment = Alignment.Top,
    ) {
      Button(
        onClick = { onCommand(primary) },
        modifier = Modifier.weight(1f).height(64.dp),
        enabled = primary in available,
        shape = RoundedCornerShape(32.dp), // Blob shape (fully rounded)
      ) {
        ControlsButtonContent(primary)
      }

      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Under TodayScreen's rules STOP is available for RUNNING, PAUSED, PAUSING, STARTING and
        // UNKNOWN while connected. This button is therefore disabled only when disconnected or in
        // any other status.
        FilledIconButton(
          onClick = { onCommand(PadCommand.STOP) },
          modifier = Modifier.size(64.dp),
          enabled = PadCommand.STOP in available,
          colors =
            IconButtonDefaults.filledIconButtonColors(
              containerColor = MaterialTheme.colorScheme.errorContainer,
              contentColor = MaterialTheme.colorScheme.error,
            ),
        ) {
          Icon(Icons.Rounded.Stop, contentDescription = null)
        }
        Text(
          stringResource(R.string.btn_emergency_stop),
          color = MaterialTheme.colorScheme.error,
          style = MaterialTheme.typography.labelMedium,
        )
      }
    }

    // Any other result shows nothing, so the line disappears as soon as commandResult changes to a
    // different value.
    if (
      live.commandResult == CommandResult.NOT_CONFIRMED || live.commandResult == CommandResult.FAILED
    ) {
      Text(
        stringResource(
          if (live.commandResult == CommandResult.FAILED) R.string.cmd_failed
          else R.string.cmd_not_confirmed
        ),
        color = MaterialTheme.colorScheme.error,
      )
    }
  }
}

@Composable
fun Header(live: Live) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.Top,
  ) {
    Column(horizontalAlignment = Alignment.Start) {
      Text(
        stringResource(R.string.app_title),
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
      )
      Spacer(Modifier.height(4.dp))
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        val dotColor =
          if (live.connected) MaterialTheme.colorScheme.primary
          else MaterialTheme.colorScheme.outline
        Box(Modifier.size(10.dp).background(dotColor, CircleShape))
        Spacer(Modifier.width(8.dp))
        // Order matters: resting beats everything and disconnection beats any belt status, so the
        // status is read only while connected. Statuses not listed show the plain connected text.
        val statusRes =
          when {
            live.resting -> R.string.status_resting
            !live.connected -> R.string.looking_for_pad
            else ->
              when (live.status) {
                BeltStatus.RUNNING -> R.string.walking
                BeltStatus.PAUSED,
                BeltStatus.PAUSING -> R.string.status_paused
                BeltStatus.STARTING -> R.string.status_starting
                else -> R.string.connected
              }
          }
        Text(
          stringResource(statusRes),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
  }
}

/**
 * Shows the belt speed on a 270-degree arc and sets it by dragging round the arc or by tapping
 * minus and plus. Speeds stay in km/h and are converted only for display and snapping. A drag is
 * sent once on release through onSetSpeed, while button picks go through pendingSpeed and the
 * effect. When enabled is false, no gesture handler runs and the step buttons are not composed.
 */
@Composable
fun SpeedDial(
  live: Live,
  useMiles: Boolean,
  enabled: Boolean,
  onDragging: (Boolean) -> Unit,
  onSetSpeed: (Double) -> Unit,
) {
  // Speed under the finger while dragging; sent when the drag ends.
  var dragSpeed by remember { mutableStateOf<Double?>(null) }
  // Speed picked with the step buttons; sent by the effect below.
  val pending = remember { mutableStateOf<Double?>(null) }
  // pendingSpeed delegates to the same state object passed to speedDialSetSpeed, so the buttons
  // write into the holder that call receives.
  var pendingSpeed by pending
  // Restarts only when pendingSpeed changes. Picking the same speed again sends nothing.
  LaunchedEffect(pendingSpeed) {
    // A change of key cancels the previous effect coroutine before the new one starts, so work
    // still running for an older pick stops.
    speedDialSetSpeed(pending, onSetSpeed)
  }
  // The finger wins over a button pick, and a button pick wins over the live reading. Example:
  // live 3.0 and pendingSpeed 3.22 show 3.22 and give progress 3.22 / 6.44 = 0.5, half the sweep.
  // Speeds above 6.44 or below zero clamp to a full or an empty arc.
  val speed = dragSpeed ?: pendingSpeed ?: live.speedKmh
  // Divides by 6.44, not MAX_SPEED_KMH. At MAX_SPEED_KMH the arc is 6.437376 / 6.44 ≈ 99.96% full.
  val progress = (speed / 6.44).toFloat().coerceIn(0f, 1f)
  // The gesture blocks are keyed only on enabled, so they read progress through this state to see
  // the latest value without restarting.
  val currentProgress by rememberUpdatedState(progress)

  val trackColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
  val activeColor = MaterialTheme.colorScheme.primary

  // Maps a touch point to a belt speed in km/h, snapped to 0.1 of the shown unit.
  fun pick(x: Float, y: Float, width: Int, height: Int): Double? {
    // These are pixel offsets from the canvas centre. At the exact centre there is no angle, so
    // pick returns null and callers keep their current speed.
    val dx = x - width / 2.0
    val dy = y - height / 2.0
    val fraction: Float? =
      if (dx == 0.0 && dy == 0.0) {
        null
      } else {
        // atan2 works in screen coordinates with y pointing down, so angles grow clockwise and 90
        // degrees is straight down. The arc starts at lower-left (135) and ends at lower-right
        // (45).
        val deg = Math.toDegrees(Math.atan2(dy, dx)).let { if (it < 0.0) it + 360 else it }
        // rel is the clockwise distance from the arc start, wrapped into 0..360. Example: straight
        // left is deg 180, rel 45, fraction 45 / 270 ≈ 0.167; straight right is deg 0, rel 225,
        // fraction ≈ 0.833.
        val rel = (deg - ARC_START + 360) % 360
        when {
          rel <= ARC_SWEEP -> (rel / ARC_SWEEP).toFloat()
          // The 90-degree gap at the bottom is split at its midpoint, rel 315, which is straight
          // down. The right half snaps to full speed and the left half to zero. Example: straight
          // up is rel 135, fraction 0.5, 3.218688 km/h, which rounds to exactly 2.0 mph.
          rel < 315.0 -> 1f // past the end of the arc
          else -> 0f // just before its start
        }
      }
    if (fraction == null) return null
    // Example: fraction 0.833 gives about 5.364 km/h, which the rounding below makes 5.4 km/h, or
    // 3.3 mph when miles are shown. A zero fraction, from the left half of the gap, is raised to
    // MIN_SPEED_KMH by the final clamp, so a drag never picks zero.
    val kmh = fraction * MAX_SPEED_KMH
    if (kmh.isInfinite() || kmh.isNaN()) return MIN_SPEED_KMH
    val unit = if (useMiles) KM_PER_MILE else 1.0
    // Rounds to 0.1 in the shown unit, then converts back to km/h. Both limits are whole tenths of
    // a mile per hour (0.6 × and 4 × KM_PER_MILE), so clamping keeps the snap.
    return (Math.round(kmh / unit * 10) / 10.0 * unit).coerceIn(MIN_SPEED_KMH, MAX_SPEED_KMH)
  }

  // The step buttons sit in the bottom corners, where the arc leaves its gap.
  Box(modifier = Modifier.size(280.dp), contentAlignment = Alignment.Center) {
    Canvas(
      modifier =
        Modifier.fillMaxSize()
          .pointerInput(enabled) {
            // Both handlers are keyed on enabled, so toggling it restarts them. When it is false
            // they return at once and the canvas ignores touches.
            if (!enabled) return@pointerInput
            // Tell the screen a finger is on the dial so the list stops scrolling.
            awaitEachGesture {
              // requireUnconsumed = false lets this see every press, even ones the drag detector
              // on the same canvas consumes. The list is locked from first touch, before drag slop
              // is crossed.
              awaitFirstDown(requireUnconsumed = false)
              onDragging(true)
              waitForUpOrCancellation()
              onDragging(false)
            }
          }
          .pointerInput(enabled) {
            if (!enabled) return@pointerInput
            // A drag begins at the picked speed. From the dead centre it begins at the current
            // progress times 6.44 instead, so the readout does not jump: with progress 0.5 that is
            // 3.22 km/h. Moves consume their change and update dragSpeed only when pick returns a
            // value. The speed is sent once on end and dropped on cancel.
            detectDragGestures(
              onDragStart = { offset ->
                dragSpeed = pick(offset.x, offset.y, size.width, size.height) ?: (currentProgress * 6.44)
              },
              onDragEnd = {
                dragSpeed?.let(onSetSpeed)
                dragSpeed = null
                onDragging(false)
              },
              onDragCancel = {
                dragSpeed = null
                onDragging(false)
              },
              onDrag = { change, _ ->
                change.consume()
                pick(change.position.x, change.position.y, size.width, size.height)?.let { dragSpeed = it }
              },
            )
          },
    ) {
      // Used as both stroke width and inset. A stroke is centred on its path, so a half-width
      // inset keeps it inside the canvas.
      val pad = 14.dp.toPx()
      // The track is drawn first, so the active arc, with the same rectangle and stroke, paints
      // over it.
      drawArc(
        color = trackColor,
        startAngle = ARC_START,
        sweepAngle = ARC_SWEEP,
        useCenter = false,
        style = Stroke(width = pad, cap = StrokeCap.Round),
        topLeft = Offset(pad / 2, pad / 2),
        size = Size(size.width - pad, size.height - pad),
      )
      // Example: progress 0.5 sweeps 135 degrees from 135, ending straight up at 270.
      drawArc(
        color = activeColor,
        startAngle = ARC_START,
        sweepAngle = ARC_SWEEP * progress,
        useCenter = false,
        style = Stroke(width = pad, cap = StrokeCap.Round),
        topLeft = Offset(pad / 2, pad / 2),
        size = Size(size.width - pad, size.height - pad),
      )
    }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      // Never surface Infinity/NaN to the UI.
      val safeSpeed = if (speed.isFinite() && speed > 0.0) speed else 0.0
      // The conversion is for display only; speed stays in km/h. Example: 4.828032 km/h shows 3.0
      // in miles, formatted in the device locale.
      val shown = if (useMiles) safeSpeed / KM_PER_MILE else safeSpeed
      Text(
        String.format(Locale.getDefault(), "%.1f", shown),
        fontSize = 80.sp,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurface,
      )
      Text(
        stringResource(
          if (useMiles) R.string.unit_mph else R.string.unit_kmh
        ),
        fontSize = 22.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }

    // Steps start from pendingSpeed if it is set, else from the live speed, and never from a drag
    // in progress. Quick taps therefore chain before the pad catches up.
    if (enabled) {
      // Rounds to a whole tenth of the shown unit, steps one tenth down, converts back and clamps.
      // Example: 3.218688 km/h is 2.0 mph, so a tap in miles sets 1.9 mph, about 3.058 km/h; in
      // km/h, 3.04 becomes 2.9.
      IconButton(
        onClick = {
          val unit = if (useMiles) KM_PER_MILE else 1.0
          val current = pendingSpeed ?: live.speedKmh
          pendingSpeed = ((Math.round(current / unit * 10) - 1) / 10.0 * unit).coerceIn(MIN_SPEED_KMH, MAX_SPEED_KMH)
        },
        modifier = Modifier.align(Alignment.BottomStart).padding(start = 24.dp).size(52.dp),
      ) {
        Icon(Icons.Rounded.Remove, contentDescription = null)
      }
      // If pendingSpeed already holds MAX_SPEED_KMH, the 4.1 mph step clamps back to the same
      // value. The state then does not change and the effect does not restart.
      IconButton(
        onClick = {
          val unit = if (useMiles) KM_PER_MILE else 1.0
          val current = pendingSpeed ?: live.speedKmh
          pendingSpeed = ((Math.round(current / unit * 10) + 1) / 10.0 * unit).coerceIn(MIN_SPEED_KMH, MAX_SPEED_KMH)
        },
        modifier = Modifier.align(Alignment.BottomEnd).padding(end = 24.dp).size(52.dp),
      ) {
        Icon(Icons.Rounded.Add, contentDescription = null)
      }
    }
  }
}

/**
 * The caller's modifier, such as a row weight, sizes the cell.
 */
@Composable
fun StatCell(
  icon: ImageVector,
  value: String,
  label: String,
  modifier: Modifier,
) {
  Column(
    modifier = modifier,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(6.dp))
    Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
  }
}

@Composable
fun StatDivider() {
  Box(
    Modifier.width(1.dp).height(56.dp).background(
      MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
      RectangleShape,
    )
  )
}

/**
 * A bordered card of an icon, a one-line bold value, a unit and a label, sized by the caller's
 * modifier.
 */
@Composable
fun Tile(
  icon: ImageVector,
  value: String,
  unit: String,
  label: String,
  modifier: Modifier,
) {
  Card(
    modifier = modifier,
    shape = RoundedCornerShape(20.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)),
  ) {
    Column(modifier = Modifier.padding(14.dp)) {
      Icon(icon, contentDescription = null)
      Spacer(Modifier.height(10.dp))
      Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
      Text(unit)
      Text(label, style = MaterialTheme.typography.labelMedium)
    }
  }
}

/**
 * Rows run header, problem, resting, dial, stats, controls, reconnect and totals. The problem,
 * resting and reconnect rows appear only when their condition holds.
 */
@Composable
fun TodayScreen(
  live: Live,
  today: DayTotals,
  imperial: Boolean,
  controlsEnabled: Boolean,
  paired: Boolean,
  onCommand: (PadCommand) -> Unit,
  onSetSpeed: (Double) -> Unit,
  onStart: () -> Unit,
) {
  // PadCommand availability is derived from the status.
  val available =
    when {
      // The checks run in order, so while disconnected nothing is available, whatever the last
      // status was. Example: RUNNING offers PAUSE and STOP, and PAUSED offers RESUME and STOP.
      !live.connected -> emptySet()
      live.status == BeltStatus.RUNNING -> setOf(PadCommand.PAUSE, PadCommand.STOP)
      live.status == BeltStatus.PAUSED -> setOf(PadCommand.RESUME, PadCommand.STOP)
      // Transitional and unknown statuses allow only STOP. Every other connected status offers
      // only START.
      live.status == BeltStatus.PAUSING ||
        live.status == BeltStatus.STARTING ||
        live.status == BeltStatus.UNKNOWN -> setOf(PadCommand.STOP)
      else -> setOf(PadCommand.START)
    }

  // True while a finger is on the speed dial, so the list doesn't scroll under it.
  var dialTouched by remember { mutableStateOf(false) }
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
    verticalArrangement = Arrangement.spacedBy(20.dp),
    userScrollEnabled = !dialTouched,
  ) {
    item { Header(live) }

    if (live.problem != Problem.NONE) LiveItemContent(live, 1)

    if (live.resting) item { ControlsRestingItem(onStart) }

    item {
      Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
      ) {
        // The dial still shows speed when disabled; taking input needs both a connection and
        // controlsEnabled.
        SpeedDial(
          live = live,
          useMiles = imperial,
          enabled = live.connected && controlsEnabled,
          onDragging = { dialTouched = it },
          onSetSpeed = onSetSpeed,
        )
      }
    }

    item { TodayScreenStatsItem(0, live, imperial) }

    item { Controls(live, available, onCommand) }

    // Offered only while disconnected from a pad that is already paired. It calls the same onStart
    // as the resting row.
    if (!live.connected && paired) {
      item {
        OutlinedButton(onClick = onStart, modifier = Modifier.fillMaxWidth()) {
          Text(stringResource(R.string.looking_for_pad))
        }
      }
    }

    item {
      Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
      ) {
        Row(
          modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
          StatCell(
            Icons.Rounded.Straighten,
            fmtDistance(today.distanceM, imperial),
            if (imperial) "mi" else "km",
            Modifier.weight(1f),
          )
          StatDivider()
          StatCell(
            Icons.AutoMirrored.Rounded.DirectionsWalk,
            "${today.steps}",
            stringResource(R.string.unit_steps),
            Modifier.weight(1f),
          )
          StatDivider()
          StatCell(
            Icons.Rounded.Timer,
            fmtDuration(today.activeSec),
            stringResource(R.string.unit_time),
            Modifier.weight(1f),
          )
        }
      }
    }
  }
}

fun fmtDistance(meters: Double, miles: Boolean): String {
  // Negative, infinite or NaN distances show as zero. Example: 1609.344 m in miles shows "1.00".
  val km = if (!meters.isInfinite() && !meters.isNaN() && meters > 0.0) meters / 1000.0 else 0.0
  // Two decimals in the device locale; miles divide kilometres by KM_PER_MILE.
  return String.format(Locale.getDefault(), "%.2f", if (miles) km / KM_PER_MILE else km)
}

/**
 * Hours appear only from one full hour up and never fold into days, so 90000 s shows "25:00:00".
 * The short form leaves minutes unpadded.
 */
fun fmtDuration(seconds: Long): String {
  val total = if (seconds < 0L) 0L else seconds
  // Example: 3725 s shows "1:02:05" and 125 s shows "2:05". Negative values show "0:00".
  val hours = total / 3600
  val minutes = total % 3600 / 60
  val secs = total % 60
  if (hours > 0L) {
    return String.format("%d:%02d:%02d", hours, minutes, secs)
  }
  return String.format("%d:%02d", minutes, secs)
}
