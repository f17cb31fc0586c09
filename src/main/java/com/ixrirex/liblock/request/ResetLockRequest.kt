/*
 * Encodes the reset-lock command: the command id, the lock id and the super admin id in
 * zero-padded UTF-8 fields, a 4-byte token, then an auth code length byte and an optional auth
 * code. init sets only cmdID, so the auth code length is whatever the base class holds.
 */
package com.ixrirex.liblock.request

import com.tmc.libprotocol.utils.CryptoUtils
import java.nio.ByteBuffer

/**
 * 重置锁
 */
class ResetLockRequest : AbsRequest() {


    init {
        cmdID = 12292
    }

    override fun getOptionUserId(): String? {
        // The super admin is reported as the operating user for this command.
        return superAdminId
    }

    override fun toBytes(): ByteArray {
        // 2+40+20+4+1 = 67 bytes plus authCodeLen, zero-filled, so a null authCode leaves zeros
        // after the length byte.
        val byteBuffer = ByteBuffer.allocate(2 + 40 + 20 + 4 + 1 + authCodeLen)
        //Cmd ID (2字节)
        byteBuffer.putShort(cmdID)
        //锁ID(长度40字节)
        val lockIdBuf = ByteArray(40)
        if (null != lockId)
            System.arraycopy(
                lockId!!.toByteArray(Charsets.UTF_8), 0, lockIdBuf, 0,
                lockId!!.toByteArray(Charsets.UTF_8).size
            )
        byteBuffer.put(lockIdBuf)

        //超级管理员ID(长度20字节)
        val superAdminIdBuf = ByteArray(20)
        if (null != superAdminId)
            // Throws if superAdminId encodes to more than 20 UTF-8 bytes; a shorter value is
            // zero-padded.
            System.arraycopy(
                superAdminId!!.toByteArray(Charsets.UTF_8), 0, superAdminIdBuf, 0,
                superAdminId!!.toByteArray(Charsets.UTF_8).size
            )
        byteBuffer.put(superAdminIdBuf)

        //（超级）管理员一次交互令牌(4字节)
        byteBuffer.putInt(token)
        //AuthCode(选填,默认填充空数据)
        // 1字节长度
        byteBuffer.put(authCodeLen)
        //内容Code
        if (null != authCode) {
            byteBuffer.put(CryptoUtils.hexStr2Byte(authCode))
        }
        return byteBuffer.array();
    }
}
