package com.cleversolutions.ads.bidding

import org.json.JSONObject

/**
 * Failure of a bid: [code] is a load error code (0 internal, 2 no connection, 3 no bid).
 */
class BidError @JvmOverloads constructor(
    val code: Int,
    val message: String,
    var json: JSONObject? = null
) {
    constructor(message: String) : this(0, message)

    /** Drops the response once the error is reported. */
    fun release() {
        json = null
    }
}
