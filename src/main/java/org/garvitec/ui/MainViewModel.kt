/*
 * Holds the screens' data as state flows. The live pad state passes straight through from
 * LiveState, the stored walks and the profile come from the database, and today's totals are
 * derived from the walk list. Every flow is started eagerly in viewModelScope, so collection
 * begins when the view model is created and ends when it is cleared.
 */
package org.garvitec.ui

import android.app.Application
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.garvitec.Live
import org.garvitec.LiveState
import org.garvitec.data.AppDb
import org.garvitec.data.ProfileEntity
import org.garvitec.data.SessionEntity

/** What the screens show: the pad's live state, the stored walks and the profile. */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val db = AppDb.get(app)
    val live: StateFlow<Live> = LiveState.flow
    /** Stored walks, newest first. */
    val sessions: StateFlow<List<SessionEntity>> =
        db.sessions().observe().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** The totals of the walks that started today. */
    val today: StateFlow<DayTotals> = sessions.map { all ->
        val date = LocalDate.now()
        // The date is read each time the walk list emits. After midnight, the totals move to the
        // new day only on the next change to the stored walks.
        val today = all.filter { day(it.startMs) == date }
        // Steps, active seconds, energy and distance are summed separately. With no walks today
        // all four sums are zero, which matches the initial value.
        DayTotals(today.sumOf { it.steps }, today.sumOf { it.activeSec }, today.sumOf { it.kcal }, today.sumOf { it.distanceM })
    }.stateIn(viewModelScope, SharingStarted.Eagerly, DayTotals(0, 0L, 0.0, 0.0))
    val profile: StateFlow<ProfileEntity?> =
        db.profile().observe().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Stores the one profile row. */
    fun saveProfile(weightKg: Double, heightCm: Double) {
        // Every save uses id 1. The write is launched in viewModelScope, so this call returns
        // before the write finishes.
        viewModelScope.launch { db.profile().save(ProfileEntity(1, weightKg, heightCm)) }
    }
}

/** The local date of an epoch time. */
internal fun day(epochMs: Long): LocalDate = Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate()

/** The app's colours for the theme Settings stored: "dark", "light", or "system" to follow the device. */
@Composable
fun UnderfootTheme(theme: String, content: @Composable () -> Unit) {
    // Any value other than "dark" or "light" follows the device setting, including an unknown or
    // empty value.
    val dark = when (theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Uses Material's default dark or light scheme, with no custom colours.
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme(), content = content)
}
