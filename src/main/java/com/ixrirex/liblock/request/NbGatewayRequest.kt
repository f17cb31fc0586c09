/*
 * Builds the payload for setting the gateway: cmdID, then lockId, superAdminId, keyId and userId,
 * the IP and port text as zero-padded fields, 150 bytes in all, then the 4-byte token, the code
 * length and the auth code.
 */
package com.ixrirex.liblock.request

import java.nio.ByteBuffer

/**
 * NB网关设置: the gateway's IP (20 bytes) and port (8 bytes) as text.
 */
class NbGatewayRequest : AbsRequest() {
    var nbGwIp: String? = null
    var nbGwPort: String? = null

    init {
        cmdID = 0x3005
    }

    override fun toBytes(): ByteArray {
        val byteBuffer = ByteBuffer.allocate(2 + 40 + 20 + 40 + 20 + 20 + 8 + 4 + 1 + authCodeLen)
        byteBuffer.putShort(cmdID)
        putText(byteBuffer, lockId, 40)
        putText(byteBuffer, superAdminId, 20)
        putText(byteBuffer, keyId, 40)
        putText(byteBuffer, userId, 20)
        putText(byteBuffer, nbGwIp, 20)
        putText(byteBuffer, nbGwPort, 8)
        putAuth(byteBuffer)
        return byteBuffer.array()
    }
}
