/*
 * Builds the sign-key command bytes: cmdID, zero-padded lockId, keyId and superAdminId fields, the
 * current time, the auth-code length, then an auth code AuthCodeHelper derives from those values.
 */
package com.ixrirex.liblock.request

import com.ixrirex.liblock.util.AuthCodeHelper
import com.ixrirex.liblock.util.LogUtils
import com.tmc.libprotocol.utils.CryptoUtils
import java.nio.ByteBuffer

class SignKeyRequest: AbsRequest() {

    init {
        tag = 0x02
        cmdID = 0x3092
        authCodeLen = 16
    }

    private var nowTime = 0

    override fun toBytes(): ByteArray {
        // 123 bytes in total: 2 for cmdID, 40 + 40 + 20 for the ids, 4 for the time, 1 for the
        // length and 16 for the code.
        val byteBuffer = ByteBuffer.allocate(2 + 40 + 40 + 20 + 4 + 1 + authCodeLen)
        byteBuffer.putShort(cmdID)
        val lockIdBytes = ByteArray(40)
        if (lockId != null) {
            // The UTF-8 bytes are left-aligned and the rest stays zero; a null id leaves the field
            // all zero, and more than 40 bytes makes arraycopy throw.
            val ids = lockId!!.toByteArray()
            System.arraycopy(ids, 0, lockIdBytes, 0, ids.size)
        }
        byteBuffer.put(lockIdBytes)

        val keyIdBytes = ByteArray(40)
        if (keyId != null) {
            val ids = keyId!!.toByteArray()
            System.arraycopy(ids, 0, keyIdBytes, 0, ids.size)
        }
        byteBuffer.put(keyIdBytes)

        val superIdBytes = ByteArray(20)
        if (superAdminId != null) {
            val ids = superAdminId!!.toByteArray()
            System.arraycopy(ids, 0, superIdBytes, 0, ids.size)
        }
        byteBuffer.put(superIdBytes)
        // Unix seconds, fed to both the buffer and the auth code.
        nowTime = (System.currentTimeMillis() / 1000).toInt()
        byteBuffer.putInt(nowTime)

        byteBuffer.put(authCodeLen)
        LogUtils.log("lockId: $lockId, keyId:$keyId, superAdminId:$superAdminId, nowTime:$nowTime")
        authCode = AuthCodeHelper.generate(lockId, keyId, superAdminId, nowTime)

        // Without a code, the last 16 bytes stay zero.
        if (authCode != null) {
            byteBuffer.put(CryptoUtils.hexStr2Byte(authCode!!))
        }
        return byteBuffer.array()
    }
}
