/*
 * Checks what a rewarded show does when no rewarded ad is ready. Only an AdMob interstitial unit
 * is configured, so the rewarded load fails while the interstitial loads. With the interstitial
 * allowed in place of a rewarded ad, the show plays the interstitial through to complete and
 * closed. With that option turned off and the LastPage ad removed, the same show fails with the
 * not-ready message even though an interstitial is ready.
 */
package com.cleversolutions.internal.content

import android.app.Activity
import com.cleversolutions.ads.Ad
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.demoConfig
import com.cleversolutions.ads.initTestManager
import com.cleversolutions.ads.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RewardedTest {

    @Test
    fun rewardedNotReadyShowsTheInterstitialOnlyWhenAllowed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // AdMob has no rewarded format, so the rewarded waterfall fails
        val manager = initTestManager(activity, "rewarded", demoConfig("AdMob" to """{"interstitial":"demo/interstitial"}"""))
        manager.loadRewarded()
        manager.loadInterstitial()
        waitUntil { manager.isInterstitialReady() }
        // Asserted only after the interstitial is ready, when the rewarded load has had the same
        // time to fail.
        assertFalse(manager.isRewardedReady())

        val events = CopyOnWriteArrayList<String>()
        val callback = object : AdCallback {
            override fun onShown(ad: Ad) { events.add("shown:${ad.networkName} ${ad.getType()}") }
            override fun onShowFailed(message: String) { events.add("failed:$message") }
            override fun onComplete() { events.add("complete") }
            override fun onClosed() { events.add("closed") }
        }
        manager.showRewarded(activity, callback)
        waitUntil { events.contains("closed") }
        // The ad reported is of type Interstitial, yet complete is still sent before closed.
        assertEquals(listOf("shown:AdMob Interstitial", "complete", "closed"), events)

        events.clear()
        CAS.settings.setAllowInterForRewarded(false)
        // Removing the LastPage ad leaves no other fallback that could fill the rewarded show.
        manager.setLastPageAd(null)
        // Waits until the interstitial is ready again after the first show, so the failure below
        // comes from the setting and not from a missing interstitial.
        waitUntil { manager.isInterstitialReady() }
        manager.showRewarded(activity, callback)
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("failed:Ad are not ready. You need to call Load ads or use one of the automatic cache mode."), events)
    }
}
