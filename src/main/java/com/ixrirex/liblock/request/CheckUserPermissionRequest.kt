/*
 * Serializes a permission-check command into a byte array: the command id, four zero-padded UTF-8
 * id fields, a time supplied by the caller, a length byte and an optional auth code. The init
 * block fixes the command constants. toBytes reads them together with the ids and authCode held in
 * the inherited base fields, so all of these must be set before toBytes is called.
 */
package com.ixrirex.liblock.request

import com.tmc.libprotocol.utils.CryptoUtils
import java.nio.ByteBuffer

class CheckUserPermissionRequest : AbsRequest() {
    /**
     * Written unchanged as the 4-byte time; nothing here fills it from the clock, so it stays 0
     * unless the caller sets it.
     */
    var nowTime = 0

    init {
        tag = 2
        cmdID = 12436
        authCodeLen = 16
    }

    override fun toBytes(): ByteArray {
        // 2+40+20+40+20+4+1+16 = 143 bytes; ByteBuffer.allocate zero-fills, and multi-byte values
        // are written big-endian.
        val byteBuffer = ByteBuffer.allocate(2 + 40 + 20 + 40 + 20 + 4 + 1 + authCodeLen)
        //Cmd ID (2字节)
        byteBuffer.putShort(cmdID)
        //锁ID(长度40字节)
        val lockIdBuf = ByteArray(40)
        if (null != lockId)
            // If the id's UTF-8 form is longer than 40 bytes, arraycopy throws instead of
            // truncating; a shorter id is padded with trailing zeros.
            System.arraycopy(lockId!!.toByteArray(Charsets.UTF_8), 0, lockIdBuf, 0, lockId!!.toByteArray(Charsets.UTF_8).size)
        byteBuffer.put(lockIdBuf)
        //超级管理员ID(长度20字节)
        val superAdminIdBuf = ByteArray(20)
        if (null != superAdminId)
            System.arraycopy(superAdminId!!.toByteArray(Charsets.UTF_8), 0, superAdminIdBuf, 0, superAdminId!!.toByteArray(Charsets.UTF_8).size)
        byteBuffer.put(superAdminIdBuf)
        //key ID(长度40)
        val keyIdBuf = ByteArray(40)
        if (null != keyId)
            System.arraycopy(keyId!!.toByteArray(Charsets.UTF_8), 0, keyIdBuf, 0, keyId!!.toByteArray(Charsets.UTF_8).size)
        byteBuffer.put(keyIdBuf)
        //被操作用户ID(长度20字节)
        val userIdBuf = ByteArray(20)
        if (null != userId) {
            System.arraycopy(userId!!.toByteArray(Charsets.UTF_8), 0, userIdBuf, 0,
                userId!!.toByteArray(Charsets.UTF_8).size)
        }
        byteBuffer.put(userIdBuf)
        //当前时间(4字节)
        byteBuffer.putInt(nowTime)
        // Auth Code(选填,默认填充空数据)
        // 1字节长度
        byteBuffer.put(authCodeLen)
        //内容MD5Code (16字节)
        if (null != authCode) {
            // With a null authCode the last 16 bytes stay zero, while the length byte still states
            // 16.
            byteBuffer.put(CryptoUtils.hexStr2Byte(authCode))
        }

        return byteBuffer.array()
    }

}
