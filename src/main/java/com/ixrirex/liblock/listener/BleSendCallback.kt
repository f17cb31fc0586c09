package com.ixrirex.liblock.listener

import com.ixrirex.liblock.response.AbsResponse

/**
 * The answer to a request, or to a connection: errorCode 0 is success, anything else is the lock's
 * refusal or a failed connection (then response is null).
 */
fun interface BleSendCallback {
    /**
     * errorCode is the lock's status byte, or ICINLock.ERROR_CONNECT.
     */
    fun onResponse(errorCode: Byte, response: AbsResponse?)
}
