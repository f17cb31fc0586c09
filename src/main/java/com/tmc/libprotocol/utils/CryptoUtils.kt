package com.tmc.libprotocol.utils

/**
 * Hex text to bytes and back, as auth keys, auth codes and comm keys travel as hex strings.
 */
object CryptoUtils {
    /** "0A1B" (either case) to {0x0A, 0x1B}. */
    @JvmStatic
    fun hexStr2Byte(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** Bytes to upper-case hex, two characters a byte. */
    @JvmStatic
    fun byte2HexStr(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }
}
