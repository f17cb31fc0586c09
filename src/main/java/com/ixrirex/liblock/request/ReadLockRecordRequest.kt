/*
 * Encodes a request for a range of lock records: the command id, the zero-padded lock id and user
 * id, then the start and end positions as 2-byte values. The range comes from from and to, which
 * the caller sets before calling toBytes.
 */
package com.ixrirex.liblock.request

import java.nio.ByteBuffer

class ReadLockRecordRequest: AbsRequest() {

    /**
     * Signed Short, written big-endian as two bytes; for example, 300 becomes 0x01 0x2C. Defaults
     * to 0.
     */
    var from:Short = 0
    /**
     * End position, written directly after from, in the same 2-byte big-endian form.
     */
    var to:Short = 0

    init {
        cmdID = 12296;
    }

    override fun toBytes(): ByteArray {
        // 2+40+20+2+2 = 66 bytes, zero-filled, so a null id leaves its field zero.
        val byteBuffer = ByteBuffer.allocate(2 + 40 + 20 + 2 + 2)

        //Cmd ID (2字节)
        byteBuffer.putShort(cmdID)
        //锁ID(长度40字节)
        val lockIdBuf = ByteArray(40)
        if (null != lockId)
            System.arraycopy(
                lockId!!.toByteArray(Charsets.UTF_8),
                0,
                lockIdBuf,
                0,
                lockId!!.toByteArray(Charsets.UTF_8).size
            )
        byteBuffer.put(lockIdBuf)

        //用户ID(长度20字节)
        val userIdBuf = ByteArray(20)
        if (null != userId)
            System.arraycopy(
                userId!!.toByteArray(Charsets.UTF_8),
                0,
                userIdBuf,
                0,
                userId!!.toByteArray(Charsets.UTF_8).size
            )
        byteBuffer.put(userIdBuf)

        //记录起始 (2字节)
        byteBuffer.putShort(from)
        //记录终点 (2字节)
        byteBuffer.putShort(to)

        return byteBuffer.array();
    }
}
