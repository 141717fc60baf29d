package org.garvitec.service

import org.garvitec.ui.RawLogAppend

class WalkServiceLabelCallback(
    private val service: WalkService,
    private val index: Int,
) : (String, ByteArray) -> Unit {

    override fun invoke(label: String, value: ByteArray) {
        // Routes the raw log entry through the same runIfCurrent path as frames.
        WalkService.runIfCurrent(index, RawLogAppend(service, label, value), service)
    }
}
