/*
 * Builds the extended fingerprint query, sub-command 10: the command id, the sub-command, a
 * data-length byte, then a zero-padded 40-byte key id and 20-byte user id. getOptionUserId returns
 * authUserId, which is kept apart from userId, the value that goes into the payload.
 */
package com.ixrirex.liblock.request

import java.nio.ByteBuffer

class QueryFingerprintRequest : CommonExtendRequest() {
    var authUserId: String? = null

    init {
        subCmdId = 10
        // Data area length: 40-byte key id + 20-byte user id = 60, which fits in the single length
        // byte.
        length = 60
    }

    override fun getOptionUserId(): String? {
        return authUserId
    }

    override fun toBytes(): ByteArray {
        // Allocates 64 + authCodeLen bytes but writes only the first 64, so the remaining
        // authCodeLen bytes stay zero.
        val byteBuffer = ByteBuffer.allocate(2 + 1 + 1 + 40 + 20 + authCodeLen)
        //Cmd ID (2字节)
        byteBuffer.putShort(cmdID)
        //SubCmd ID (1字节)
        byteBuffer.put(subCmdId)
        //数据区长度 (1字节)
        byteBuffer.put(length.toByte())
        //key ID(长度40)
        val keyIdBuf = ByteArray(40)
        if (null != keyId)
            System.arraycopy(keyId!!.toByteArray(Charsets.UTF_8), 0, keyIdBuf, 0,
                keyId!!.toByteArray(Charsets.UTF_8).size)
        byteBuffer.put(keyIdBuf)
        //用户ID(长度20字节)
        val userIdBuf = ByteArray(20)
        if (null != userId)
            System.arraycopy(userId!!.toByteArray(Charsets.UTF_8), 0, userIdBuf, 0,
                userId!!.toByteArray(Charsets.UTF_8).size)
        byteBuffer.put(userIdBuf)
        return byteBuffer.array()
    }
}
