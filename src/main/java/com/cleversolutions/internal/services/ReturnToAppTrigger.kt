package com.cleversolutions.internal.services

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.internal.content.InterstitialContent
import com.cleversolutions.internal.impl.ManagerImpl
import java.lang.ref.WeakReference

internal class ReturnToAppTrigger(manager: ManagerImpl, private val callback: AdCallback) {

    /**
     * Held weakly, so this trigger does not keep the manager alive. Once it is collected, a return
     * calls SdkCore.replaceReturnToAppTrigger(null) instead of showing.
     */
    val manager = WeakReference(manager)

    private var skipNextReturn = false

    private var nextAllowedTime = 0L

    /**
     * Skips the next "Return to App" interstitial ad trigger.
     */
    fun skipNextTrigger() {
        skipNextReturn = true
        if (SdkCore.isDebugMode) {
            Log.d("CAS", "The next 'Return to App' ad will be skipped")
        }
    }

    /**
     * Delay the next "Return to App" interstitial ad trigger for 10 seconds.
     */
    fun delayNextTrigger() {
        nextAllowedTime = System.currentTimeMillis() + 10000
    }

    /**
     * "Return to App" functionality.
     * @param activity The current activity context.
     */
    fun onReturnToApp(activity: Activity) {
        // Checked first, so the flag is consumed on the next return even when a later check would
        // block the show anyway.
        if (skipNextReturn) {
            skipNextReturn = false
            return
        }
        val manager = manager.get()
        if (manager == null) {
            SdkCore.replaceReturnToAppTrigger(null)
            return
        }

        if (InterstitialContent.isShowing()) return

        val currentTime = System.currentTimeMillis()

        // If delay not reached
        if (currentTime < nextAllowedTime) return

        // If passed less than 60 seconds since last impression
        if (currentTime < InterstitialContent.getLastShownTime().get() + 60000) return

        if (SdkCore.isDebugMode) {
            Log.d("CAS", "Trigger Interstitial Ad by 'Return to App'")
        }
        manager.showInterstitial(activity, callback)
    }

}
