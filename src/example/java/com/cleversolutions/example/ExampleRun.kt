/*
 * Runs ExampleActivity through its lifecycle under Robolectric. It then waits, step by step, for
 * the init report, a banner show, and the close of an interstitial and then a rewarded ad.
 */
package com.cleversolutions.example

import com.cleversolutions.ads.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the example app under Robolectric: `mvn -q test -Dtest=ExampleRun`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // setup() drives create, start and resume, so onCreate has built the manager and the
        // banner before the first wait.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        waitUntil { activity.results.isNotEmpty() }
        waitUntil { activity.results.any { it.startsWith("Banner shown") } }
        runFullScreenAds(activity)
    }

    private fun runFullScreenAds(activity: ExampleActivity) {
        activity.loadFullScreenAds()
        waitUntil { activity.manager.isInterstitialReady() }
        activity.showInterstitialAd()
        // An exact match on the label built by printingCallback; if that label changes, this wait
        // no longer matches.
        waitUntil { "Interstitial onClosed" in activity.results }
        // The interstitial loads again after its show
        waitUntil { activity.manager.isInterstitialReady() }
        activity.showRewardedAd()
        waitUntil { "Rewarded onClosed" in activity.results }
    }
}
