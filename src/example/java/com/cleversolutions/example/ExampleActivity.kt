/*
 * Sets up an ad manager in test mode with an inline mediation config and attaches a banner when
 * the activity is created. It also offers methods that load and show interstitial and rewarded
 * ads. Every callback and status line goes through print, which appends to results and writes to
 * standard output, so a test can poll results to follow progress. manager is assigned in onCreate,
 * so the load and show methods need onCreate to have run first.
 */
package com.cleversolutions.example

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.cleversolutions.ads.Ad
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.impl.BannerInternal
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The example app: builds a manager in test ad mode with a demo mediation config and prints what
 * it gets back.
 */
class ExampleActivity : Activity() {

    /**
     * A copy-on-write list, so a reader polling it can iterate while callbacks append lines,
     * without a concurrent modification error.
     */
    val results = CopyOnWriteArrayList<String>()
    /**
     * lateinit: reading it before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var manager: AdManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initialize(this) ends the chain and yields the manager. The completion listener's report
        // reaches results through print, where the test's first wait looks for any entry.
        manager = CAS.buildManager()
            .withManagerId("example_app")
            .withTestAdMode(true)
            .withMediationExtras("testMediationData", DEMO_MEDIATION)
            .withCompletionListener {
                print("Initialized ${it.manager.managerId}: error = ${it.error}, test mode = ${it.manager.isTestMode()}")
            }
            .initialize(this)
        // Called only after manager is assigned, since BannerInternal is built with it.
        showBanner()
    }

    /** Places a banner view at the top of the screen and prints its callbacks. */
    private fun showBanner() {
        val banner = BannerInternal(this, AdSize2.BANNER, manager)
        banner.callback = object : AdStatusHandler {
            override fun onShown(ad: Ad) = print("Banner shown: ${ad.networkName}")
            override fun onImpression(ad: Ad) = print("Banner impression: ${ad.networkName}, cpm ${ad.cpm}")
            override fun onShowFailed(message: String) = print("Banner failed: $message")
            override fun onClicked() = print("Banner clicked")
        }
        // WRAP_CONTENT in both directions lets the banner view take its own size.
        addContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Loads an interstitial and a rewarded ad. */
    fun loadFullScreenAds() {
        manager.loadInterstitial()
        manager.loadRewarded()
    }

    fun showInterstitialAd() {
        print("Show interstitial, ready = ${manager.isInterstitialReady()}")
        // The ready flag is printed before the show call, so the log records whether the ad was
        // cached when the show was asked for.
        manager.showInterstitial(this, printingCallback("Interstitial"))
    }

    /** With no rewarded ad ready, the interstitial is shown instead. */
    fun showRewardedAd() {
        print("Show rewarded, ready = ${manager.isRewardedReady()}")
        manager.showRewarded(this, printingCallback("Rewarded"))
    }

    /**
     * format is the label put in front of every line, e.g. printingCallback("Interstitial") logs
     * "Interstitial onClosed", the exact string the test waits for.
     */
    private fun printingCallback(format: String) = object : AdStatusHandler {
        override fun onShown(ad: Ad) = print("$format onShown: ${ad.networkName} ${ad.getType()}")
        override fun onImpression(ad: Ad) = print("$format onImpression: cpm ${ad.cpm}")
        override fun onShowFailed(message: String) = print("$format onShowFailed: $message")
        override fun onClicked() = print("$format onClicked")
        override fun onComplete() = print("$format onComplete")
        override fun onClosed() = print("$format onClosed")
    }

    /**
     * Each line is kept in results for tests and echoed to standard output with an [example]
     * prefix.
     */
    fun print(line: String) {
        results.add(line)
        println("[example] $line")
    }

    companion object {
        /**
         * A JSON config naming AdMob as the only network, with demo unit ids for interstitial,
         * rewarded and banner.
         */
        const val DEMO_MEDIATION = "{\"networks\":[\"AdMob\"],\"mediationData\":[{\"net\":\"AdMob\"," +
                "\"settings\":{\"interstitial\":\"demo/interstitial\",\"rewarded\":\"demo/rewarded\"," +
                "\"banner\":\"demo/banner\"}}]}"
    }
}
