/*
 * Builds a key communication command: lock id, key id and operated user id in fixed zero-padded
 * fields, then the current time and a freshly generated auth code. toBytes computes both the
 * timestamp and the code itself, so each call can produce a different tail and replaces any
 * authCode set earlier.
 */
package com.ixrirex.liblock.request

import com.ixrirex.liblock.util.AuthCodeHelper
import com.ixrirex.liblock.util.LogUtils
import com.tmc.libprotocol.utils.CryptoUtils
import java.nio.ByteBuffer

class CommKeyRequest : AbsRequest() {
    private var nowTime = 0

    init {
        tag = 2
        cmdID = 12435
        authCodeLen = 16
    }

    override fun toBytes(): ByteArray {
        // 2+40+40+20+4+1+16 = 123 bytes, zero-filled by allocate.
        val byteBuffer = ByteBuffer.allocate(2 + 40 + 40 + 20 + 4 + 1 + authCodeLen)
        //Cmd ID (2字节)
        byteBuffer.putShort(cmdID)
        //锁ID(长度40字节)
        val lockIdBuf = ByteArray(40)
        if (null != lockId)
            // An id whose UTF-8 form is longer than the field width makes arraycopy throw; a
            // shorter id is zero-padded.
            System.arraycopy(
                lockId!!.toByteArray(Charsets.UTF_8), 0, lockIdBuf, 0,
                lockId!!.toByteArray(Charsets.UTF_8).size
            )
        byteBuffer.put(lockIdBuf)
        //key ID(长度40)
        val keyIdBuf = ByteArray(40)
        if (null != keyId)
            System.arraycopy(
                keyId!!.toByteArray(Charsets.UTF_8), 0, keyIdBuf, 0,
                keyId!!.toByteArray(Charsets.UTF_8).size
            )
        byteBuffer.put(keyIdBuf)
        //被操作用户ID(长度20字节)
        val optionUserIdBuf = ByteArray(20)
        if (null != optionUserId) {
            LogUtils.log("optionUserId -> $optionUserId")
            System.arraycopy(
                optionUserId!!.toByteArray(Charsets.UTF_8), 0,
                optionUserIdBuf, 0, optionUserId!!.toByteArray(Charsets.UTF_8).size
            )
        }
        byteBuffer.put(optionUserIdBuf)
        //当前时间(4字节, UNIX TIME, 从1970开始的秒数)
        nowTime = (System.currentTimeMillis() / 1000).toInt()
        byteBuffer.putInt(nowTime)
        // 1字节长度
        byteBuffer.put(authCodeLen)
        //内容MD5Code (16字节)，由authKey、key ID、被操作用户ID和当前时间生成
        authCode = AuthCodeHelper.generate(
            authKey,
            keyId,
            optionUserId,
            nowTime,
        )
        if (null != authCode) {
            byteBuffer.put(CryptoUtils.hexStr2Byte(authCode))
        }
        return byteBuffer.array()
    }

}
