package org.garvitec.service

import org.garvitec.CommandResult
import org.garvitec.protocol.PadCommand

class WalkServiceCommandRunnable(
    private val ok: Boolean,
    private val service: WalkService,
    private val command: PadCommand,
    private val seq: Int,
) : Runnable {

    override fun run() {
        // The seq match keeps a failure from an earlier send of an equal command from clearing the
        // current one; success is settled elsewhere.
        if (!ok) {
            // Write failed: fail the command only if it is still the one pending
            if (service.pendingCmd == command && seq == service.cmdSeq) {
                service.pendingCmd = null
                service.flash(CommandResult.FAILED)
            }
        }
    }
}
