package com.cleversolutions.ads

/**
 * An [AdCallback] that is also told of each ad impression with its revenue.
 */
interface AdStatusHandler : AdCallback {
    fun onImpression(ad: Ad) {}
}
