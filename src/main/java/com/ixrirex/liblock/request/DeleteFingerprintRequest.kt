/*
 * Builds the payload for deleting one fingerprint: keyId, userId, then fingerprintNo as 2
 * big-endian bytes, 62 data bytes; authUserId signs it.
 */
package com.ixrirex.liblock.request

/**
 * Sub-command 9 deletes fingerprint fingerprintNo of userId.
 */
class DeleteFingerprintRequest : CommonExtendRequest() {
    var authUserId: String? = null
    var fingerprintNo: Short = 0

    init {
        subCmdId = 9
        length = 40 + 20 + 2
    }

    override fun getOptionUserId(): String? {
        return authUserId
    }

    override fun toBytes(): ByteArray {
        val byteBuffer = extendBuffer()
        byteBuffer.putShort(fingerprintNo)
        return byteBuffer.array()
    }
}
