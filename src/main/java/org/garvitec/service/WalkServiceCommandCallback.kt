/*
 * Receives a command write's success flag and posts a WalkServiceCommandRunnable carrying it, the
 * command and seq, to service.main.
 */
package org.garvitec.service

import org.garvitec.protocol.PadCommand

class WalkServiceCommandCallback(
    private val service: WalkService,
    private val command: PadCommand,
    private val seq: Int,
) : (Boolean) -> Unit {

    override fun invoke(ok: Boolean) {
        service.main.post(WalkServiceCommandRunnable(ok, service, command, seq))
    }
}
