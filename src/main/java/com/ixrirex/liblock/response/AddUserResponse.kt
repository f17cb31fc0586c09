package com.ixrirex.liblock.response

import com.tmc.libprotocol.utils.CryptoUtils
import java.nio.ByteBuffer

/**
 * 添加用户应答: 16 bytes, the super admin's authKey (userType 1) or an admin's or user's authCode.
 */
class AddUserResponse(private val userType: Byte) : AbsResponse() {
    var authKey: String? = null
    var authCode: String? = null

    override fun readBody(byteBuffer: ByteBuffer) {
        // 16 bytes become 32 hex characters.
        val secret = CryptoUtils.byte2HexStr(ByteArray(16).also { byteBuffer.get(it) })
        // userType is the one responseFor copied from the AddUserRequest.
        if (userType.toInt() == 1) authKey = secret else authCode = secret
    }
}
