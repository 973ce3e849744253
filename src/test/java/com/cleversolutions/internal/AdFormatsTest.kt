/*
 * Tests turning single ad formats off and on with AdManager.setEnabled. The first test puts a
 * counting AdMob adapter into the global MediationManager.adapters, so initMain calls stand for
 * load attempts. A disabled interstitial then loads nothing and fails to show, and re-enabling it
 * starts one load and stores a formats value. The second test removes that adapter and checks that
 * a disabled banner shows no new ad, even one already loaded, until it is enabled again.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.Ad
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.demoConfig
import com.cleversolutions.ads.initTestManager
import com.cleversolutions.ads.mediation.NetworkAgent
import com.cleversolutions.ads.waitUntil
import com.cleversolutions.internal.impl.BannerInternal
import com.cleversolutions.internal.services.MediationManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdFormatsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun disabledFormatLoadsNothingAndFailsToShowUntilEnabledAgain() {
        // The waterfall starts a load by initializing the network of its first unit
        val loads = AtomicInteger()
        // adapters is shared by all tests in the process, which is why the next test removes this
        // entry.
        MediationManager.adapters["AdMob"] = object : NetworkAgent("AdMob") {
            override fun initMain() { loads.incrementAndGet() }
            override fun getVersionAndVerify() = ""
            override fun getRequiredVersion() = ""
        }
        val manager = initTestManager(activity, "formats", demoConfig("AdMob" to "{}"))

        manager.setEnabled(AdType.Interstitial, false)
        // The test waits for the disabled state instead of assuming it is visible at once.
        waitUntil { !manager.isEnabled(AdType.Interstitial) }
        manager.loadInterstitial()
        val failures = CopyOnWriteArrayList<String>()
        manager.showInterstitial(activity, object : AdCallback {
            override fun onShowFailed(message: String) {
                failures.add("${Thread.currentThread().name}: $message")
            }
        })
        waitUntil { failures.isNotEmpty() }
        // The failure arrives on the "CAS Async" thread with this exact message.
        assertEquals("CAS Async: Manager is disabled or not properly initialized", failures[0])
        // Zero initMain calls show that the loadInterstitial above started no load.
        assertEquals(0, loads.get())

        manager.setEnabled(AdType.Interstitial, true)
        // Enabling alone starts a load, with no further loadInterstitial call.
        waitUntil { loads.get() == 1 }
        assertTrue(manager.isEnabled(AdType.Interstitial))
        val prefs = activity.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
        // After re-enabling, the stored formats value is expected to be 7.
        assertEquals(7, prefs.getInt("using_ad_formats", 0))
    }

    @Test
    fun disabledBannerGetsNoNewAdUntilEnabled() {
        // Removing the counting adapter left by the other test lets the banner load through the
        // AdMob entry.
        MediationManager.adapters.remove("AdMob")
        CAS.settings.bannerRefreshInterval = 1
        val manager = initTestManager(activity, "banner_formats", demoConfig("AdMob" to "{\"banner\":\"demo/banner\"}"))
        val shown = AtomicInteger()
        val view = BannerInternal(activity, AdSize2.BANNER, manager)
        view.callback = object : AdCallback {
            override fun onShown(ad: Ad) { shown.incrementAndGet() }
        }
        activity.setContentView(view)
        waitUntil { shown.get() == 1 }
        val mediation = view.content.controller
        // A second ad is loaded in advance, so one is ready when the banner is disabled.
        mediation.load()
        waitUntil { mediation.isAdReady() }

        manager.setEnabled(AdType.Banner, false)
        // Two refresh intervals pass with no new ad, not even the one loaded before
        val end = System.currentTimeMillis() + 2500
        waitUntil { System.currentTimeMillis() > end }
        assertEquals(1, shown.get())
        manager.setEnabled(AdType.Banner, true)
        // The count goes to 2 only after the format is enabled again.
        waitUntil { shown.get() == 2 }
    }
}
