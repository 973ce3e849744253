package com.cleversolutions.ads.bidding

/**
 * A notice posted to [host] with [postBody].
 */
class BidNotice(val host: String, val postBody: String)
