/*
 * Builds the unlock payload: cmdID, zero-padded lockId, keyId and userId, the mode byte, openTime,
 * then token, code length and code. That is 112 bytes before the code, so 128 with the default
 * 16-byte code.
 */
package com.ixrirex.liblock.request

import java.nio.ByteBuffer

/**
 * 开锁: openTime also sets the lock's clock.
 */
class OpenLockRequest : AbsRequest() {
    var openMode: Byte = 0
    var openTime = 0

    init {
        cmdID = 0x3003
    }

    override fun toBytes(): ByteArray {
        val byteBuffer = ByteBuffer.allocate(2 + 40 + 40 + 20 + 1 + 4 + 4 + 1 + authCodeLen)
        byteBuffer.putShort(cmdID)
        putText(byteBuffer, lockId, 40)
        putText(byteBuffer, keyId, 40)
        putText(byteBuffer, userId, 20)
        byteBuffer.put(openMode)
        byteBuffer.putInt(openTime)
        putAuth(byteBuffer)
        return byteBuffer.array()
    }
}
