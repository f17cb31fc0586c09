/*
 * Encodes the extended password query, sub-command 5: the command id, the sub-command, a
 * data-length byte, then the key id and user id as zero-padded UTF-8 fields. authUserId is held
 * separately; it is exposed only through getOptionUserId and never written into the bytes.
 */
package com.ixrirex.liblock.request

import java.nio.ByteBuffer

class QueryPasswordRequest : CommonExtendRequest() {
    var authUserId: String? = null

    init {
        subCmdId = 5
        // 40 + 20 = 60 bytes of data follow the 4-byte header.
        length = 60
    }

    override fun getOptionUserId(): String? {
        return authUserId
    }

    override fun toBytes(): ByteArray {
        // 2+1+1+40+20 = 64 bytes, with no space for an auth code.
        val byteBuffer = ByteBuffer.allocate(2 + 1 + 1 + 40 + 20)
        //Cmd ID (2字节)
        byteBuffer.putShort(cmdID)
        //SubCmd ID (1字节)
        byteBuffer.put(subCmdId)
        //数据区长度 (1字节)
        byteBuffer.put(length.toByte())
        //key ID(长度40)
        val keyIdBuf = ByteArray(40)
        if (null != keyId)
            // Throws if keyId encodes to more than 40 UTF-8 bytes; a shorter value is zero-padded.
            System.arraycopy(
                keyId!!.toByteArray(Charsets.UTF_8), 0, keyIdBuf, 0,
                keyId!!.toByteArray(Charsets.UTF_8).size
            )
        byteBuffer.put(keyIdBuf)
        //用户ID(长度20字节)
        val userIdBuf = ByteArray(20)
        if (null != userId)
            System.arraycopy(
                userId!!.toByteArray(Charsets.UTF_8), 0, userIdBuf, 0,
                userId!!.toByteArray(Charsets.UTF_8).size
            )
        byteBuffer.put(userIdBuf)
        return byteBuffer.array()
    }
}
