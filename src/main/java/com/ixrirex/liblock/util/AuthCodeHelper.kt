package com.ixrirex.liblock.util

import com.tmc.libprotocol.utils.CryptoUtils
import java.security.MessageDigest

object AuthCodeHelper {
    /**
     * The auth code of a frame: MD5 of the secret, the key ID, the user ID and the time, as 32 hex
     * characters.
     */
    fun generate(secret: String?, keyId: String?, userId: String?, time: Int): String {
        // Null parts count as empty and time is appended in decimal: "s", "k", "u" and 5 hash
        // "sku5".
        val text = secret.orEmpty() + keyId.orEmpty() + userId.orEmpty() + time
        return CryptoUtils.byte2HexStr(MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)))
    }
}
