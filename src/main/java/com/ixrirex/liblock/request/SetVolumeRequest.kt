/*
 * Builds the extended set-volume command, sub-command 12: the command id, the sub-command, a
 * data-length byte, the lock id and user id in zero-padded UTF-8 fields, then one volume byte. The
 * bytes are written in exactly the order of the allocation sum, 2+1+1+40+20+1 = 65.
 */
package com.ixrirex.liblock.request

import java.nio.ByteBuffer

class SetVolumeRequest : CommonExtendRequest() {
    /**
     * Written unchanged as the last byte of the array.
     */
    var volumeFlag:Byte = 0
    init {
        subCmdId = 12
        // Data area: 40-byte lock id + 20-byte user id + 1 volume byte = 61.
        length = 61
    }

    override fun toBytes(): ByteArray {
        //2字节Cmd ID + 1字节子命令ID + 1字节长度
        //40+20锁ID(长度40字节)+用户ID(长度20字节)
        //1是1个字节的音量状态
        val byteBuffer = ByteBuffer.allocate(2 + 1 + 1 + 40+ 20+ 1)

        //Cmd ID (2字节)
        byteBuffer.putShort(cmdID)
        //SubCmd ID (1字节)
        byteBuffer.put(subCmdId)
        //数据区长度 (1字节)
        byteBuffer.put(length.toByte())

        //锁ID(长度40字节)
        val lockIdBuf = ByteArray(40)
        if (null != lockId)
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

        //音量状态 (1字节)
        byteBuffer.put(volumeFlag)
        // No token or auth code is appended; the array ends at the volume byte.
        return byteBuffer.array()
    }
}
