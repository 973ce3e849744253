/*
 * Robolectric tests of AdMob ad agents on test unit ids. initManager starts a manager with the
 * AdMob settings, so the adapter exists. load then runs one waterfall outside the manager: the
 * demo config is parsed with Gson into a RemoteConfig and fed to a MediationController, or to a
 * BannerMediation when a size is given, with a one-entry weight array. One test waits for banner,
 * native and app-open ads to be ready; the other expects each failing unit to end with its status
 * and message.
 */
package com.cleversolutions.adapters

import android.app.Activity
import com.cleversolutions.adapters.admob.AdMobBannerAgent
import com.cleversolutions.adapters.admob.AdMobNativeAgent
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.demoConfig
import com.cleversolutions.ads.initTestManager
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.waitUntil
import com.cleversolutions.internal.RemoteConfig
import com.cleversolutions.internal.impl.ManagerImpl
import com.cleversolutions.internal.mediation.BannerMediation
import com.cleversolutions.internal.mediation.MediationController
import com.cleversolutions.internal.services.MediationManager
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdMobAdapterTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun initManager(id: String, settings: String) =
        initTestManager(activity, id, demoConfig("AdMob" to settings)) as ManagerImpl

    /** Starts the waterfall of one AdMob unit with [settings], as the manager does for its formats. */
    private fun load(type: AdType, settings: String, size: AdSize2? = null): MediationController {
        val config = Gson().fromJson(demoConfig("AdMob" to settings), RemoteConfig::class.java)
        val controller = if (size == null) MediationController(type, config, FloatArray(1), null)
        else BannerMediation(type, config, FloatArray(1), size)
        return controller.apply { load() }
    }

    @Test
    fun bannerNativeAndAppOpenAgentsLoad() {
        // Started first so that MediationManager holds the AdMob adapter used for the app-open ad
        // below.
        val manager = initManager("admob_banner", "{}")
        val banner = load(AdType.Banner, "{\"banner\":\"ca-app-pub-test/2\"}", AdSize2.BANNER)
        // A native unit is loaded through the Banner type with a MEDIUM_RECTANGLE size.
        val native = load(AdType.Banner, "{\"native\":\"ca-app-pub-test/3\"}", AdSize2.MEDIUM_RECTANGLE)
        val appOpen = MediationManager.getAdapter("AdMob")!!.initAppOpenAd("ca-app-pub-test/4", manager)!!
        waitUntil { banner.isAdReady() && native.isAdReady() && appOpen.isReady() }
        assertTrue((banner.getReadyAgent(true) as AdMobBannerAgent).adView is AdView)
        assertTrue((native.getReadyAgent(true) as AdMobNativeAgent).adView is NativeAdView)
    }

    @Test
    fun loadErrorsFailTheAgentWithTheirCode() {
        initManager("admob_error", "{}")
        val waterfalls = listOf(
            load(AdType.Interstitial, "{\"interstitial\":\"ca-app-pub-test/nofill\"}"),
            load(AdType.Banner, "{\"banner\":\"ca-app-pub-test/neterror\"}", AdSize2.BANNER),
            load(AdType.Banner, "{\"native\":\"ca-app-pub-test/nofill\"}", AdSize2.BANNER)
        )
        // Re-read on each call, because the first unit may not yet be an AdAgent, in which case
        // the cast yields null.
        val agents = { waterfalls.map { it.adEntries.units[0] as? AdAgent } }
        waitUntil { agents().all { it != null && it.loadStatus > 0 } }
        // Both nofill units end with status 3 and the neterror unit ends with status 2.
        assertEquals(listOf(3, 2, 3), agents().map { it!!.loadStatus })
        assertEquals("Network error", agents()[1]!!.getErrorMessage())
    }
}
