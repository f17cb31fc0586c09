/*
 * Reads a count byte, then that many 2-byte fingerprint numbers, and appends them to fingerprints.
 */
package com.ixrirex.liblock.response

import java.nio.ByteBuffer

/**
 * 查询指纹应答: totalCnt, then each fingerprint's number (2 bytes).
 */
class QueryFingerprintResponse : AbsResponse() {
    var totalCnt: Byte = 0
    var fingerprints: MutableList<Short> = ArrayList()

    override fun readBody(byteBuffer: ByteBuffer) {
        totalCnt = byteBuffer.get()
        // The mask reads the count as unsigned, so 0x80 gives 128 numbers rather than a negative
        // count that repeat would skip.
        repeat(totalCnt.toInt() and 0xFF) { fingerprints.add(byteBuffer.short) }
    }
}
