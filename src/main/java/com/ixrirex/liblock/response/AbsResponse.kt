package com.ixrirex.liblock.response

import java.nio.ByteBuffer

/**
 * An answer of the lock: cmdID and status (0 = ok), then a body that depends on the command. A
 * plain command answers with cmdID and status alone.
 */
open class AbsResponse {
    var cmdID: Short = 0
    var status: Byte = 0

    /** Reads cmdID and status, and the body only when the lock accepted the request. */
    open fun fromBytes(payload: ByteArray): AbsResponse {
        val byteBuffer = ByteBuffer.wrap(payload)
        // cmdID is big-endian, as ByteBuffer reads by default.
        cmdID = byteBuffer.short
        status = byteBuffer.get()
        // A refusal carries no body, so a subclass's fields keep their defaults.
        if (status.toInt() == 0)
            readBody(byteBuffer)
        return this
    }

    /** Reads the fields after the status, in wire order. */
    protected open fun readBody(byteBuffer: ByteBuffer) {
    }
}
