/*
 * Forwards the captured connected flag to service.handleConnection each time it is invoked.
 */
package org.garvitec.service

class WalkServiceConnectionCallback(
    private val service: WalkService,
    private val connected: Boolean,
) : () -> Unit {

    override fun invoke() {
        service.handleConnection(connected)
    }
}
