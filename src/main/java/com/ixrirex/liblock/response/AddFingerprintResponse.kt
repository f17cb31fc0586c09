package com.ixrirex.liblock.response

import java.nio.ByteBuffer

/**
 * 录入指纹应答, sent at each press: presses needed, presses done, completeFlag (0 = still
 * enrolling) and the number the finished fingerprint got.
 */
class AddFingerprintResponse : AbsResponse() {
    var totalRecord: Byte = 0
    var currRecord: Byte = 0
    var completeFlag: Byte = 0
    var fingerprintNo: Short = 0

    override fun readBody(byteBuffer: ByteBuffer) {
        totalRecord = byteBuffer.get()
        currRecord = byteBuffer.get()
        completeFlag = byteBuffer.get()
        // Two bytes, big-endian, read only when status is 0.
        fingerprintNo = byteBuffer.short
    }
}
