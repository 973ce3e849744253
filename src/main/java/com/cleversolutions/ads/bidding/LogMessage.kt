package com.cleversolutions.ads.bidding

/**
 * Builds the text of a log line.
 */
object LogMessage {
    fun build(message: String, separator: String): String = message + separator
}
