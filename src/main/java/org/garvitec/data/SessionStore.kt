/*
 * Buffers closed walks in memory and writes them to the sessions table in order when flush runs,
 * working out their final totals with the profile stored at that moment.
 */
package org.garvitec.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import org.garvitec.protocol.Profile
import org.garvitec.protocol.SessionSummary

/** Finished walks on their way into the database. */
class SessionStore(private val sessions: SessionDao, private val profile: ProfileDao) {
    private val queue = ArrayList<SessionSummary>()

    /** Queues a walk the tracker closed, for the next flush. */
    @Synchronized
    fun enqueue(summary: SessionSummary) {
        queue += summary
    }

    /**
     * Stores the queued walks, their totals taken from the pad or else estimated from the stored
     * profile; a walk that fails to store stays queued for the next flush.
     */
    suspend fun flush() {
        // Takes the batch and empties the queue under the lock, so enqueue can run while the
        // inserts suspend.
        val batch = synchronized(this) { ArrayList(queue).also { queue.clear() } }
        if (batch.isEmpty()) return
        try {
            val p = profile.observe().first()?.let { Profile(it.weightKg, it.heightCm) } ?: Profile.DEFAULT
            while (batch.isNotEmpty()) {
                sessions.insert(batch.first().toFinal(p).toEntity())
                // Removed only after its insert returns, so on failure batch holds the failed walk
                // and those after it.
                batch.removeAt(0)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Put back in front of walks queued meanwhile, which keeps their order.
            synchronized(this) { queue.addAll(0, batch) }
        }
    }
}
