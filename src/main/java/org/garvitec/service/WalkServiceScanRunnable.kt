/*
 * Runs one of two scan steps on the service, chosen by kind: 0 starts finding the pad, and any
 * other value ends the current scan as failed.
 */
package org.garvitec.service

class WalkServiceScanRunnable(
    private val service: WalkService,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                service.findPad()
            }
            else -> {
                // Cleared before the failure handler runs, so that handler already sees no scan in
                // progress.
                service.scanning = false
                service.handleScanFailed()
            }
        }
    }
}
