package com.cleversolutions.ads.bidding

import org.json.JSONObject

/**
 * Result of a bid request or of a notice sent for a bid.
 */
interface BidListener {
    /** The response body, empty when there is nothing to read. */
    fun onBidResponse(response: JSONObject)

    fun onBidError(error: BidError)
}
