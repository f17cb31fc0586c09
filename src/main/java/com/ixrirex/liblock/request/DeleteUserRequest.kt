/*
 * Encodes a delete-user command: lock id, super admin id, key id and the id of the user to delete,
 * each in a zero-padded UTF-8 field, then a 4-byte token and an optional auth code. init sets only
 * cmdID, so the auth code length comes from the base class. getOptionUserId reports the super
 * admin, not the deleted user.
 */
package com.ixrirex.liblock.request

import com.tmc.libprotocol.utils.CryptoUtils
import java.nio.ByteBuffer

class DeleteUserRequest : AbsRequest() {
    /**
     * Id of the user being removed; if it is null, its 20-byte field stays all zero.
     */
    var delUserId: String? = null

    init {
        cmdID = 12290
    }

    override fun getOptionUserId(): String? {
        // Overridden so that any reader of the option user id for this command gets superAdminId.
        return superAdminId
    }

    override fun toBytes(): ByteArray {
        // The fixed part is 2+40+20+40+20+4+1 = 127 bytes, plus authCodeLen; all bytes start as
        // zero.
        val byteBuffer = ByteBuffer.allocate(2 + 40 + 20 + 40 + 20 + 4 + 1 + authCodeLen)
        //Cmd ID (2字节)
        byteBuffer.putShort(cmdID)
        //锁ID(长度40字节)
        val lockIdBuf = ByteArray(40)
        if (null != lockId)
            System.arraycopy(lockId!!.toByteArray(Charsets.UTF_8), 0, lockIdBuf, 0,
                lockId!!.toByteArray(Charsets.UTF_8).size)
        byteBuffer.put(lockIdBuf)
        //超级管理员ID(长度20字节)
        val superAdminIdBuf = ByteArray(20)
        if (null != superAdminId)
            System.arraycopy(superAdminId!!.toByteArray(Charsets.UTF_8), 0, superAdminIdBuf, 0,
                superAdminId!!.toByteArray(Charsets.UTF_8).size)
        byteBuffer.put(superAdminIdBuf)
        //key ID(长度40)
        val keyIdBuf = ByteArray(40)
        if (null != keyId)
            System.arraycopy(keyId!!.toByteArray(Charsets.UTF_8), 0, keyIdBuf, 0,
                keyId!!.toByteArray(Charsets.UTF_8).size)
        byteBuffer.put(keyIdBuf)
        //被删除用户ID(长度20字节)
        val delUserIdBuf = ByteArray(20)
        if (null != delUserId) {
            // Throws if the UTF-8 form of delUserId is longer than 20 bytes.
            System.arraycopy(delUserId!!.toByteArray(Charsets.UTF_8), 0, delUserIdBuf, 0,
                delUserId!!.toByteArray(Charsets.UTF_8).size)
        }
        byteBuffer.put(delUserIdBuf)
        //（超级）管理员一次交互令牌(4字节)
        byteBuffer.putInt(token)
        // Auth Code(选填,默认填充空数据)
        // 1字节长度
        byteBuffer.put(authCodeLen)
        //内容Code
        if (null != authCode) {
            // With a null authCode the trailing bytes stay zero, while the length byte still
            // states authCodeLen.
            byteBuffer.put(CryptoUtils.hexStr2Byte(authCode))
        }
        return byteBuffer.array()
    }
}
