/*
 * Routes one callback value by kind through WalkService.runIfCurrent with this instance's index.
 * Kinds 0, 1 and 2 wrap the value as a vendor frame, a treadmill-data frame or a connection flag,
 * and any other kind becomes a control-point reply, with the value cast to match.
 */
package org.garvitec.service

class WalkServiceDispatch(
    private val service: WalkService,
    private val index: Int,
    private val kind: Int,
) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // Handler kinds are numbered differently from dispatch kinds: dispatch 0 becomes
                // handler 2, and the fallback becomes handler 0.
                WalkService.runIfCurrent(index, WalkServiceFrameHandler(service, value as ByteArray, 2), service)
            }
            1 -> {
                WalkService.runIfCurrent(index, WalkServiceFrameHandler(service, value as ByteArray, 1), service)
            }
            2 -> {
                // Connection state change
                WalkService.runIfCurrent(index, WalkServiceConnectionCallback(service, value as Boolean), service)
            }
            else -> {
                WalkService.runIfCurrent(index, WalkServiceFrameHandler(service, value as ByteArray, 0), service)
            }
        }
    }
}
