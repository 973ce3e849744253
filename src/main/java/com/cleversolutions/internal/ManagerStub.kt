/*
 * Implements AdManager with no behavior: every show, load, setter and overlay call returns at
 * once, every query answers false, and only the manager ID is kept.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.basement.ListenerList

/**
 * Inert manager for a second process or an invalid ID: it loads and shows nothing.
 */
internal class ManagerStub(override val managerId: String) : AdManager {
    /**
     * A real, empty list so callers can add or remove load listeners; this class never reads it.
     */
    override val loadListeners = ListenerList<AdLoadCallback?>()
    override fun showInterstitial(activity: Activity, listener: AdCallback?) {}
    override fun showRewarded(activity: Activity, listener: AdCallback?) {}
    override fun addCallback(listener: AdCallback) {}
    override fun setLastPageAd(content: LastPageAdContent?) {}
    override fun setEnabled(type: AdType, value: Boolean) {}
    /**
     * Reports each format disabled whatever setEnabled was given, since that setter stores
     * nothing.
     */
    override fun isEnabled(type: AdType): Boolean = false
    override fun isTestMode(): Boolean = false
    override fun loadInterstitial() {}
    override fun loadRewarded() {}
    override fun isInterstitialReady(): Boolean = false
    override fun isRewardedReady(): Boolean = false
    override fun clearOverlay() {}
    override fun closeOverlay() {}
}
