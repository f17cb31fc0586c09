/*
 * Builds the read-lock-info command as 62 bytes: the 2-byte command id, then the lock id and the
 * user id, UTF-8 encoded and zero-padded to 40 and 20 bytes. It carries no token, time or auth
 * code.
 */
package com.ixrirex.liblock.request

import java.nio.ByteBuffer

/**
 * 读取锁信息
 */
class ReadLockInfoRequest : AbsRequest() {

    init {
        cmdID = 12298
        tag = 16
    }

    override fun toBytes(): ByteArray {
        // 2+40+20 = 62; a null id leaves its field all zero.
        val byteBuffer = ByteBuffer.allocate(2 + 40 + 20)
        //Cmd ID (2字节)
        byteBuffer.putShort(cmdID)
        //锁ID(长度40字节)
        val lockIdBuf = ByteArray(40)
        if (null != lockId)
            // A lock id longer than 40 UTF-8 bytes makes arraycopy throw.
            System.arraycopy(
                lockId!!.toByteArray(Charsets.UTF_8), 0, lockIdBuf, 0,
                lockId!!.toByteArray(Charsets.UTF_8).size
            )
        byteBuffer.put(lockIdBuf)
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
