package com.cleversolutions.ads

import android.app.Activity
import com.cleversolutions.basement.ListenerList

/**
 * Manager of the ads of one manager ID.
 */
interface AdManager {
    val managerId: String
    val loadListeners: ListenerList<AdLoadCallback?>

    fun showInterstitial(activity: Activity, listener: AdCallback?)
    fun showRewarded(activity: Activity, listener: AdCallback?)

    /**
     * Shows an interstitial ad to [listener] each time the user returns to the application.
     */
    fun addCallback(listener: AdCallback)
    fun setLastPageAd(content: LastPageAdContent?)
    fun setEnabled(type: AdType, value: Boolean)
    fun isEnabled(type: AdType): Boolean
    fun isTestMode(): Boolean
    fun loadInterstitial()
    fun loadRewarded()
    fun isInterstitialReady(): Boolean
    fun isRewardedReady(): Boolean

    /** Stops the ads on return to the application. */
    fun clearOverlay()

    /** Skips the next ad on return to the application. */
    fun closeOverlay()
}
