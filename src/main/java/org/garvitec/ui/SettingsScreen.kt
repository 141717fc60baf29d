/*
 * Edits the profile and the settings held in AppPrefs, writing most changes straight to shared
 * preferences as they happen. Weight and height are shown and typed either in pounds and inches or
 * in kilograms and centimetres, using the factors below, and are saved in metric through
 * ProfileAction. Taps on the title are counted through TapAction to reveal the raw-log controls.
 * The Health Connect section rechecks its state each time the permission request returns. Theme
 * choices go out through onTheme, and forgetting the pad runs TapAction's forget branch.
 */
package org.garvitec.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import org.garvitec.AppPrefs
import org.garvitec.R
import org.garvitec.data.ProfileEntity
import org.garvitec.health.HcState
import org.garvitec.health.healthConnectState

/**
 * Pounds per kilogram. In imperial mode the shown weight is kilograms times this factor, and typed
 * pounds are divided by it before saving.
 */
private const val LB_PER_KG = 2.20462262185
/**
 * Centimetres per inch. The shown height is centimetres divided by this factor, so 180 cm shows as
 * 70.9.
 */
private const val CM_PER_IN = 2.54

/**
 * The profile in the chosen units, units, speed controls, theme, the paired pad, the raw log
 * (unlocked by seven taps on the title) and Health Connect.
 */
@Composable
fun SettingsScreen(
    profile: ProfileEntity?,
    prefs: AppPrefs,
    onPair: (String, String) -> Unit,
    onRawLog: () -> Unit,
    onTheme: (String) -> Unit,
) {
    val context = LocalContext.current
    // The unit flag is read once for the screen's lifetime. The unit switch below writes both this
    // state and the stored value.
    val imperial = remember { mutableStateOf(prefs.p.getBoolean("imperial", true)) }
    // kgShown and cmShown map stored metric values to shown ones. Both are 1.0 in metric mode,
    // while in imperial mode 1 kg shows as about 2.2 lb.
    val kgShown = if (imperial.value) LB_PER_KG else 1.0
    val cmShown = if (imperial.value) 1 / CM_PER_IN else 1.0
    // The field text is rebuilt whenever the profile or the unit changes, which discards unsaved
    // edits. With no profile it starts empty. For example, 70 kg shows as 154.3 in imperial mode.
    var weight by remember(profile, imperial.value) { mutableStateOf(profile?.let { "%.1f".format(it.weightKg * kgShown) } ?: "") }
    var height by remember(profile, imperial.value) { mutableStateOf(profile?.let { "%.1f".format(it.heightCm * cmShown) } ?: "") }
    var invalid by remember { mutableStateOf(false) }
    var controls by remember { mutableStateOf(prefs.p.getBoolean("controls", true)) }
    var pad by remember { mutableStateOf(prefs.p.getString("pad", null)) }
    var rawLog by remember { mutableStateOf(prefs.rawLog) }
    // rememberSaveable keeps the unlock across configuration changes. The screen starts unlocked
    // when raw logging is already on.
    var unlocked by rememberSaveable { mutableStateOf(prefs.rawLog) }
    // This is the tap count for the unlock. TapAction resets it to zero each time it reaches
    // seven.
    val taps = remember { mutableIntStateOf(0) }
    var hcChecks by remember { mutableIntStateOf(0) }
    var hc by remember { mutableStateOf<HcState?>(null) }
    // This effect reruns whenever hcChecks changes, so each return from the permission request
    // triggers a new check. hc stays null until the first check ends.
    LaunchedEffect(hcChecks) { hc = healthConnectState(context) }
    // The grant result itself is ignored; only the fact that the request finished matters.
    val grant = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) { hcChecks++ }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            // Seven taps on the title set unlocked, which adds the raw-log item further down.
            Text(
                stringResource(R.string.settings_title),
                Modifier.clickable { TapAction({ unlocked = true }, 1, taps)() },
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        item {
            OutlinedTextField(weight, { weight = it }, Modifier.fillMaxWidth(), label = { WeightUnitLabel(imperial) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
        }
        item {
            OutlinedTextField(height, { height = it }, Modifier.fillMaxWidth(), label = { HeightUnitLabel(imperial) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
        }
        item {
            // Parsing accepts a comma as the decimal mark, which "%.1f" produces in some locales.
            // Saving divides by the shown factors to get back to kilograms and centimetres.
            // Nothing is saved if either field fails to parse.
            Button(onClick = {
                val w = weight.trim().replace(',', '.').toDoubleOrNull()
                val h = height.trim().replace(',', '.').toDoubleOrNull()
                invalid = w == null || h == null
                if (w != null && h != null) ProfileAction(2, context)(w / kgShown, h / cmShown)
            }) { Text(stringResource(R.string.settings_save)) }
            // The error stays visible until a later save parses both fields.
            if (invalid) Text(stringResource(R.string.settings_invalid), color = MaterialTheme.colorScheme.error)
        }
        item {
            // Changing units rebuilds the weight and height text through their remember keys.
            SettingSwitch(stringResource(R.string.settings_imperial), imperial.value) {
                imperial.value = it
                prefs.p.edit().putBoolean("imperial", it).apply()
            }
        }
        item {
            // This switch only writes the stored "controls" flag and its local copy.
            SettingSwitch(stringResource(R.string.settings_controls), controls) {
                controls = it
                prefs.p.edit().putBoolean("controls", it).apply()
            }
        }
        item {
            Text(stringResource(R.string.settings_theme), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The theme choice is only passed to onTheme; this screen keeps no state of its
                // own for it.
                OutlinedButton(onClick = { onTheme("dark") }) { Text(stringResource(R.string.theme_dark)) }
                OutlinedButton(onClick = { onTheme("light") }) { Text(stringResource(R.string.theme_light)) }
                OutlinedButton(onClick = { onTheme("system") }) { Text(stringResource(R.string.theme_system)) }
            }
        }
        item {
            Text(stringResource(R.string.settings_pad), style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the stored pad value as is, or a placeholder when none is stored.
                Text(pad ?: stringResource(R.string.settings_no_pad), Modifier.weight(1f))
                if (pad != null) {
                    // Forgetting runs TapAction's forget branch, then clears the local copy so the
                    // row updates at once.
                    TextButton(onClick = {
                        TapAction(prefs, 2, context)()
                        pad = null
                    }) { Text(stringResource(R.string.settings_forget)) }
                }
            }
        }
        if (unlocked) {
            item {
                // Unlike the other switches, this one writes through the rawLog property of prefs
                // instead of the preference editor.
                SettingSwitch(stringResource(R.string.settings_raw_log), rawLog) {
                    rawLog = it
                    prefs.rawLog = it
                }
                TextButton(onClick = onRawLog) { Text(stringResource(R.string.settings_open_raw_log)) }
            }
        }
        item {
            Text(stringResource(R.string.hc_title), style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(
                    when (hc) {
                        HcState.CONNECTED -> R.string.hc_connected
                        HcState.NEEDS_PERMISSION -> R.string.hc_needs_permission
                        HcState.UNAVAILABLE -> R.string.hc_unavailable
                        null -> R.string.hc_checking
                    }
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (hc == HcState.NEEDS_PERMISSION) {
                // Kind 8 launches the grant request, and the launcher's callback then bumps
                // hcChecks.
                Button(onClick = { AppAction(8, grant)() }) { Text(stringResource(R.string.hc_grant)) }
            }
            if (hc == HcState.UNAVAILABLE) {
                // Kind 9 reaches AppAction's last branch, which opens Health Connect's store page.
                Button(onClick = { AppAction(9, context)() }) { Text(stringResource(R.string.hc_install)) }
            }
        }
    }
}

/** A row that switches as a whole: its label and the switch. */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable makes the whole row the click target. The Switch gets a null callback, so it only
    // shows the state and does not handle clicks itself.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}
