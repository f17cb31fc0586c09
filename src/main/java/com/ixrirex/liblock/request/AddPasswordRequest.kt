/*
 * Builds the payload for adding a numbered password. After the shared keyId and userId come pwdNo,
 * the 6-byte zero-padded password, the use limit and two 4-byte times, 76 data bytes as `length`
 * says. authUserId is its signing operator.
 */
package com.ixrirex.liblock.request

/**
 * Sub-command 3 adds password pwdNo (6 ASCII digits) for userId, usable useCountLimit times
 * between startTime and endTime.
 */
class AddPasswordRequest : CommonExtendRequest() {
    var authUserId: String? = null
    var pwdNo: Byte = 0
    var pwd: String? = null
    var useCountLimit: Byte = 0
    var startTime = 0
    var endTime = 0

    init {
        subCmdId = 3
        length = 40 + 20 + 1 + 6 + 1 + 4 + 4
    }

    override fun getOptionUserId(): String? {
        return authUserId
    }

    override fun toBytes(): ByteArray {
        val byteBuffer = extendBuffer()
        byteBuffer.put(pwdNo)
        putText(byteBuffer, pwd, 6)
        byteBuffer.put(useCountLimit)
        byteBuffer.putInt(startTime)
        byteBuffer.putInt(endTime)
        return byteBuffer.array()
    }
}
