/*
 * Serializes a time-sync command with the caller-set nowTime and zero-padded fixed fields for
 * lockId, userId and nbDomainIP.
 */
package com.ixrirex.liblock.request

import java.nio.ByteBuffer

class SynchronizeTimeRequest : AbsRequest() {

    var nbDomainIP: String? = null
    var nowTime = 0

    init {
        cmdID = 0x3009
    }

    override fun toBytes(): ByteArray {
        // 86 bytes: 2 for cmdID, 40 for lockId, 20 for userId, 4 for nowTime and 20 for the
        // domain.
        val byteBuffer = ByteBuffer.allocate(2 + 40 + 20 + 4 + 20)

        byteBuffer.putShort(cmdID)
        val lockIdBytes = ByteArray(40)
        if (lockId != null) {
            val ids = lockId!!.toByteArray()
            System.arraycopy(ids, 0, lockIdBytes, 0, ids.size)
        }
        byteBuffer.put(lockIdBytes)

        val userIdBytes = ByteArray(20)
        if (userId != null) {
            val ids = userId!!.toByteArray()
            System.arraycopy(ids, 0, userIdBytes, 0, ids.size)
        }
        byteBuffer.put(userIdBytes)

        // Written as the caller set it, or 0 if unset; no clock is read here.
        byteBuffer.putInt(nowTime)

        val domainBytes = ByteArray(20)
        if (nbDomainIP != null) {
            val ids = nbDomainIP!!.toByteArray()
            System.arraycopy(ids, 0, domainBytes, 0, ids.size)
        }
        byteBuffer.put(domainBytes)

        return byteBuffer.array()
    }
}
