/*
 * On a failed speed write, clears speedPending and flashes FAILED. A successful write changes
 * nothing.
 */
package org.garvitec.service

import org.garvitec.CommandResult

class WalkServiceSpeedRunnable(
    private val service: WalkService,
    private val ok: Boolean,
) : Runnable {

    override fun run() {
        if (!ok) {
            service.speedPending = false
            service.flash(CommandResult.FAILED)
        }
    }
}
