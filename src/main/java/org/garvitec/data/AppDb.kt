/*
 * Declares the Room database of stored walks and the single profile row, with the queries the rest
 * of the app uses. unsynced and markSynced let a sync take the walks not yet written out, oldest
 * first, and mark each one by id. get keeps one database per application context, under a lock.
 */
package org.garvitec.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow

@Dao
interface SessionDao {
    @Insert
    suspend fun insert(session: SessionEntity): Long

    /** Every stored walk, newest first. */
    @Query("SELECT * FROM sessions ORDER BY startMs DESC")
    fun observe(): Flow<List<SessionEntity>>

    @Query("SELECT * FROM sessions WHERE synced = 0 ORDER BY startMs")
    suspend fun unsynced(): List<SessionEntity>

    @Query("UPDATE sessions SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Long)
}

@Dao
interface ProfileDao {
    /** The one profile row, or null before one is saved. */
    @Query("SELECT * FROM profile LIMIT 1")
    fun observe(): Flow<ProfileEntity?>

    /**
     * REPLACE overwrites a row with the same key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(profile: ProfileEntity)
}

@Database(entities = [SessionEntity::class, ProfileEntity::class], version = 1, exportSchema = false)
abstract class AppDb : RoomDatabase() {
    abstract fun sessions(): SessionDao
    abstract fun profile(): ProfileDao

    companion object {
        private var instance: AppDb? = null
        private var owner: Context? = null

        /** The application's one database. */
        @JvmStatic
        @Synchronized
        fun get(context: Context): AppDb {
            val app = context.applicationContext
            // Compared by identity: only a different application context builds a new database,
            // and every call with the same one returns the cached instance.
            if (owner !== app) {
                instance = Room.databaseBuilder(app, AppDb::class.java, "underfoot.db").build()
                owner = app
            }
            return instance!!
        }
    }
}
