package com.cleversolutions.ads.bidding

import android.content.Context

/**
 * The parts of an OpenRTB bid request that a bidder writes from the device, app and privacy data.
 */
class BidRequest(val context: Context)
