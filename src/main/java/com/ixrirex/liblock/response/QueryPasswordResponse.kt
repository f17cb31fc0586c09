package com.ixrirex.liblock.response

import java.nio.ByteBuffer

/**
 * 查询密码应答: a count, then pwdNo (1 byte) and pwd (6 bytes) for each password.
 */
class QueryPasswordResponse : AbsResponse() {
    var passwords: MutableList<Map<String, Any>> = ArrayList()

    override fun readBody(byteBuffer: ByteBuffer) {
        // Unsigned count, 0 to 255; each entry takes 7 bytes.
        repeat(byteBuffer.get().toInt() and 0xFF) {
            val pwdNo = byteBuffer.get()
            // All six bytes are kept, padding included.
            val pwd = String(ByteArray(6).also { byteBuffer.get(it) }, Charsets.US_ASCII)
            passwords.add(mapOf("pwdNo" to pwdNo, "pwd" to pwd))
        }
    }
}
