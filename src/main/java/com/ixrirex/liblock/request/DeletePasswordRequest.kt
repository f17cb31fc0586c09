/*
 * Builds the payload for deleting one password: keyId, userId and one pwdNo byte, written as 0
 * when unset; authUserId signs it.
 */
package com.ixrirex.liblock.request

/**
 * Sub-command 4 deletes password pwdNo of userId.
 */
class DeletePasswordRequest : CommonExtendRequest() {
    var authUserId: String? = null
    var pwdNo: Byte? = null

    init {
        subCmdId = 4
        length = 40 + 20 + 1
    }

    override fun getOptionUserId(): String? {
        return authUserId
    }

    override fun toBytes(): ByteArray {
        val byteBuffer = extendBuffer()
        byteBuffer.put(pwdNo ?: 0)
        return byteBuffer.array()
    }
}
