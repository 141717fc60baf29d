package org.garvitec.health

import java.util.concurrent.CancellationException
import org.garvitec.data.SessionDao

/** Pushes un-synced sessions to Health Connect. Retries on transient failure, stops if the write grants are missing. */
class SyncSessions(private val dao: SessionDao, private val gw: HealthConnectGateway) {
    suspend fun run(): SyncResult {
        try {
            if (!gw.hasPermissions()) return SyncResult.Blocked
        } catch (e: Exception) { if (e is CancellationException) throw e; return SyncResult.Retry }
        for (s in dao.unsynced()) {
            try {
                gw.write(s)
                // Marked only after the write returns, so a failed write leaves the session for
                // the next run.
                dao.markSynced(s.id)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // A session rejected as invalid is skipped and left unsynced.
                if (e !is IllegalArgumentException) return SyncResult.Retry
            }
        }
        // Done is also returned when invalid sessions were skipped.
        return SyncResult.Done
    }
}
