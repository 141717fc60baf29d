package org.garvitec.service

import org.garvitec.ui.RawLogScreenLambda1

class WalkServiceLabelCallback(
    private val service: WalkService,
    private val index: Int,
) : (String, ByteArray) -> Unit {

    override fun invoke(label: String, value: ByteArray) {
        // Routes the raw log entry through the same newManagerCurrent path as frames.
        WalkService.newManagerCurrent(index, RawLogScreenLambda1(service, label, value), service)
    }
}
