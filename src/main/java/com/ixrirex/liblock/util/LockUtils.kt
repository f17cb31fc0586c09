/*
 * Turns a lock id into an upper-case, colon-separated MAC by reading the hex pairs after the
 * underscore in reverse order.
 */
package com.ixrirex.liblock.util

import java.util.Locale

class LockUtils {
    companion object{
        // The part after "_" holds the MAC with its byte order reversed
        fun getMacFromLockId(lockId: String?): String? {
            val idx = lockId?.indexOf("_", ignoreCase = false)
            // Without an underscore indexOf gives -1, so the whole id is used; a null id returns
            // null.
            val reverseMac = lockId?.substring((idx ?: 0) + 1)
            val macBuffer = reverseMac?.let { StringBuffer() }
            reverseMac?.let {
                val chars = it.toCharArray()
                // Pairs are taken from the end, keeping each pair's own character order:
                // "AB_112233445566" yields 66:55:44:33:22:11.
                for (i in it.length - 1 downTo 0 step 2) {
                    macBuffer!!.append(chars[i - 1]).append(chars[i])
                    if (i > 1) {
                        macBuffer.append(":")
                    }
                }

            }

            return macBuffer?.toString()?.uppercase(Locale.CHINA)
        }
    }
}
