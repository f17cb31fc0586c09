/*
 * Keeps the open answer's single body byte, the battery level, in power as a signed byte.
 */
package com.ixrirex.liblock.response

import java.nio.ByteBuffer

/**
 * 开锁应答: the battery level.
 */
class OpenLockResponse : AbsResponse() {
    var power: Byte = 0

    override fun readBody(byteBuffer: ByteBuffer) {
        power = byteBuffer.get()
    }
}
