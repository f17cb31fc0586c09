package com.ixrirex.liblock.util

object StringUtils {
    /** A fixed-width text field of an answer, with its zero padding cut off. */
    fun fromFixedWidth(bytes: ByteArray): String {
        // Cut at the first zero byte; with none, the whole array is text.
        val end = bytes.indexOf(0.toByte())
        return String(bytes, 0, if (end < 0) bytes.size else end, Charsets.UTF_8)
    }
}
