package com.ixrirex.liblock.response

import com.tmc.libprotocol.utils.CryptoUtils
import java.nio.ByteBuffer

/**
 * 通信密钥应答: the 16-byte private key of one user on one lock, as hex.
 */
class CommKeyResponse : AbsResponse() {
    var commKey: String? = null

    override fun readBody(byteBuffer: ByteBuffer) {
        // Reads exactly 16 bytes; a shorter body throws BufferUnderflowException.
        commKey = CryptoUtils.byte2HexStr(ByteArray(16).also { byteBuffer.get(it) })
    }
}
