package org.garvitec.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import java.time.LocalDate
import java.util.SortedMap
import org.garvitec.data.SessionEntity

/**
 * Builds the history list: a header, then either the empty state or a summary followed by each
 * day's header and its session cards.
 */
internal class HistoryListContent(
    private val sessions: List<SessionEntity>,
    private val sessionsByDay: SortedMap<LocalDate, List<SessionEntity>>,
    private val recent: List<SessionEntity>,
    private val imperial: Boolean,
    private val today: LocalDate
) : (LazyListScope) -> Unit {
  /**
   * Header comes first in every state; the empty check reads sessions, not sessionsByDay.
   */
  override fun invoke(list: LazyListScope) {
    list.item { HistoryHeader() }
    if (sessions.isEmpty()) {
      list.item { HistoryEmpty() }
    } else {
      list.item { HistorySummary(recent, imperial) }

      // Days appear in the map's own sort order, each header followed by its cards.
      sessionsByDay.forEach { (day, value) ->
        list.item(key = "day-$day") { DayHeader(day, today) }
        // Keys must be unique across the whole list or Compose throws; the "day-" prefix keeps
        // header keys apart from session ids.
        list.items(value, key = { it.id }) { s ->
          SessionCard(s, imperial)
        }
      }
    }
  }
}
