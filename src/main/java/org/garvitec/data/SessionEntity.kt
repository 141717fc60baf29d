/*
 * Maps a closed walk to a stored row, keeping its sources as enum names.
 */
package org.garvitec.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.garvitec.protocol.FinalSession

/** A stored walk; each source is a [org.garvitec.protocol.Source] name. */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val startMs: Long,
    val endMs: Long,
    val activeSec: Long,
    val distanceM: Double,
    val distanceSource: String,
    val steps: Int,
    val stepsSource: String,
    val kcal: Double,
    val kcalSource: String,
    val synced: Boolean,
)

/**
 * id 0 lets Room generate the key on insert, and synced false makes the row show up in
 * SessionDao.unsynced.
 */
fun FinalSession.toEntity(): SessionEntity =
  SessionEntity(
    0L,
    startMs,
    endMs,
    activeSec,
    distanceM,
    distanceSource.name,
    steps,
    stepsSource.name,
    kcal,
    kcalSource.name,
    false,
  )
