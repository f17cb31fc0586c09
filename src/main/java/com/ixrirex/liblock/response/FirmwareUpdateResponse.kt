package com.ixrirex.liblock.response

import java.nio.ByteBuffer

/**
 * 固件升级应答, sent as the lock takes the file: progress in percent, 100 when done.
 */
class FirmwareUpdateResponse : AbsResponse() {
    var progress = 0

    override fun readBody(byteBuffer: ByteBuffer) {
        // Masked so a byte above 127 reads as 128 to 255, not negative.
        progress = byteBuffer.get().toInt() and 0xFF
    }
}
