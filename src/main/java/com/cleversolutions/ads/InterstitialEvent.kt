package com.cleversolutions.ads

/**
 * Listener of interstitial events.
 */
interface InterstitialEvent
