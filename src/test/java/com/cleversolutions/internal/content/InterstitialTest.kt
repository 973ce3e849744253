/*
 * Checks that an interstitial waterfall moves past a unit that gets no fill to the next unit, and
 * that showing the loaded ad gives the expected callback order. Both units belong to AdMob, so the
 * ready agent must be the AdMob interstitial agent of the second unit. A failed unit must leave no
 * loaded price in the CAS log.
 */
package com.cleversolutions.internal.content

import android.app.Activity
import com.cleversolutions.adapters.admob.AdMobInterstitialAgent
import com.cleversolutions.ads.Ad
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.demoConfig
import com.cleversolutions.ads.initTestManager
import com.cleversolutions.ads.waitUntil
import com.cleversolutions.internal.impl.ManagerImpl
import com.cleversolutions.internal.services.SdkCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {

    @Test
    fun waterfallLoadsTheUnitAfterAFailedOneAndShowsIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Debug mode is turned on before the manager is built, and the log check below reads only
        // the CAS tag.
        SdkCore.setDebugMode(true)
        // Two units of one network: the first gets no fill
        val manager = initTestManager(activity, "interstitial", demoConfig(
            "AdMob" to """{"interstitial":"demo/nofill"}""",
            "AdMob" to """{"interstitial":"demo/interstitial"}"""
        )) as ManagerImpl
        manager.loadInterstitial()
        waitUntil { manager.isInterstitialReady() }
        // A ready agent proves the waterfall went on past the no-fill unit.
        assertTrue(manager.interstitialMediation.getReadyAgent(true) is AdMobInterstitialAgent)
        // The failed unit's price is not logged as a loaded one
        assertFalse(ShadowLog.getLogsForTag("CAS").any { "Loaded price" in it.msg })

        // The list is thread-safe because the callbacks add to it while waitUntil reads it.
        val events = CopyOnWriteArrayList<String>()
        manager.showInterstitial(activity, object : AdStatusHandler {
            override fun onShown(ad: Ad) { events.add("shown:${ad.networkName} ${ad.getType()}") }
            // cpm is the price per thousand impressions: 0.0015 USD × 1000 = 1.5.
            override fun onImpression(ad: Ad) { events.add("impression:${ad.cpm}") }
            override fun onShowFailed(message: String) { events.add("failed:$message") }
            override fun onComplete() { events.add("complete") }
            override fun onClosed() { events.add("closed") }
        })
        // The callbacks arrive asynchronously, so the order is checked only after closed has come
        // in.
        waitUntil { events.contains("closed") }
        // The stand-in pays 1500 micros for the impression
        assertEquals(listOf("shown:AdMob Interstitial", "impression:1.5", "complete", "closed"), events)
    }
}
