/*
 * Builds a firmware upload payload: cmdID, lockId, keyId, userId, the version and the byte count,
 * the file bytes, then the token and the auth code. A null version is sent as 0 and a null file as
 * zero bytes; the buffer grows with the file.
 */
package com.ixrirex.liblock.request

import java.nio.ByteBuffer

/**
 * 固件升级: the whole firmware file in one frame; the lock answers its progress several times.
 */
class FirmwareUpdateRequest : AbsRequest() {
    var fileVersion: Int? = null
    var data: ByteArray? = null

    init {
        cmdID = 0x3006
    }

    override fun toBytes(): ByteArray {
        val file = data ?: ByteArray(0)
        val byteBuffer = ByteBuffer.allocate(2 + 40 + 40 + 20 + 4 + 4 + file.size + 4 + 1 + authCodeLen)
        byteBuffer.putShort(cmdID)
        putText(byteBuffer, lockId, 40)
        putText(byteBuffer, keyId, 40)
        putText(byteBuffer, userId, 20)
        byteBuffer.putInt(fileVersion ?: 0)
        byteBuffer.putInt(file.size)
        byteBuffer.put(file)
        putAuth(byteBuffer)
        return byteBuffer.array()
    }
}
