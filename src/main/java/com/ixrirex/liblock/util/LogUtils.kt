package com.ixrirex.liblock.util

import android.util.Log

object LogUtils {
    /** A debug log line of the lock SDK. */
    fun log(msg: String) {
        // Every line shares the tag liblock, so logcat can filter on it.
        Log.d("liblock", msg)
    }
}
