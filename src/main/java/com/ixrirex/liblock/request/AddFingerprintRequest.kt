package com.ixrirex.liblock.request

/**
 * Sub-command 8 starts a fingerprint enrolment for userId; the lock answers at each finger press.
 */
class AddFingerprintRequest : CommonExtendRequest() {
    var authUserId: String? = null
    var alarmFinger: Byte = 0

    init {
        subCmdId = 8
        // keyId 40 + userId 20 + alarmFinger 1 = 61 bytes of data area.
        length = 40 + 20 + 1
    }

    /**
     * Reports authUserId as the operating user, while the frame itself carries userId.
     */
    override fun getOptionUserId(): String? {
        // ICINLock signs with authUserId's stored key.
        return authUserId
    }

    override fun toBytes(): ByteArray {
        val byteBuffer = extendBuffer()
        byteBuffer.put(alarmFinger)
        return byteBuffer.array()
    }
}
