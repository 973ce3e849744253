/*
 * Writes one console line at the given priority, joining prefix, separator and message.
 */
package com.cleversolutions.ads.mediation

import android.util.Log

/**
 * Console log of the mediation.
 */
object MediationLog {
    fun print(prefix: String, separator: Char, message: String, priority: Int, tag: String) {
        Log.println(priority, tag, prefix + separator + message)
    }
}
