package com.cleversolutions.ads.bidding

import android.util.Log

/**
 * Logs a caught error with its class name.
 */
object ErrorLogger {
    fun log(error: Throwable, message: String, tag: String, cause: Throwable) {
        Log.e(tag, message + error.javaClass.name, cause)
    }
}
