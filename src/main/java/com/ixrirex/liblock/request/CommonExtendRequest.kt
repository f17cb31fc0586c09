package com.ixrirex.liblock.request

import java.nio.ByteBuffer

/**
 * 扩展命令: one cmdID for all; subCmdId selects the command and length is the size of its data
 * area.
 */
abstract class CommonExtendRequest : AbsRequest() {
    var subCmdId: Byte = 0
    var length = 0

    init {
        cmdID = 0x3007
    }

    /**
     * A buffer with cmdID, subCmdId and length written, and the data area begun with keyId and
     * userId; the sub-command's own fields follow.
     */
    protected fun extendBuffer(): ByteBuffer {
        // length goes out as one byte, so a data area must stay under 256 bytes. For example, 61
        // is written as 0x3D, in a 65-byte payload.
        val byteBuffer = ByteBuffer.allocate(2 + 1 + 1 + length).putShort(cmdID).put(subCmdId).put(length.toByte())
        putText(byteBuffer, keyId, 40)
        putText(byteBuffer, userId, 20)
        return byteBuffer
    }
}
