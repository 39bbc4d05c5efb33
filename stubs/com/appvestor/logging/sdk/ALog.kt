// Stand-in for the maker's logging SDK, which can't be had here: it writes to android.util.Log.
package com.appvestor.logging.sdk

import android.util.Log

object ALog {
    private const val TAG = "ALog"

    fun d(message: () -> String) {
        Log.d(TAG, message())
    }

    fun e(message: () -> String) {
        Log.e(TAG, message())
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
