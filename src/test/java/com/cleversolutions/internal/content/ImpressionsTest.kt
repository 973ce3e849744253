/*
 * Checks that each interstitial impression updates the impression depth and revenue kept in shared
 * preferences, and that its analytics events reach Firebase until an AnalyticsHub sink is set. The
 * settings come from a local SettingsServer, started on a free port when the test instance is
 * built and stopped after the test. The manager is pointed at that server through a mediation
 * extra. The same manager then shows twice, and the second round checks that the counters add up
 * and that the events are sent only to the sink.
 */
package com.cleversolutions.internal.content

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.waitUntil
import com.cleversolutions.basement.AnalyticsHub
import com.cleversolutions.stubs.SettingsServer
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ImpressionsTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own activity and its
     * own settings server.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // analyticsMask 0x181: the ad actions, "ad_impression" and the impression event of AnalyticsHub
    private val server = SettingsServer(
        mapOf(
            "com.example.impressions" to """{"networks":["AdMob"],
                "mediationData":[{"net":"AdMob","settings":{"interstitial":"demo/interstitial"}}],
                "interstitialWeights":[2.0],"analyticsMask":385}"""
        ), 0
    )

    /**
     * Stops the HTTP server so that its port and threads are released after each test.
     */
    @After
    fun stopServer() = server.stop()

    /**
     * Shows only once an interstitial is ready and returns only after onClosed, so every
     * impression event of that show has been logged before the caller asserts.
     */
    private fun showOnce(manager: AdManager) {
        waitUntil { manager.isInterstitialReady() }
        var closed = false
        manager.showInterstitial(activity, object : AdCallback {
            override fun onClosed() { closed = true }
        })
        waitUntil { closed }
    }

    @Test
    fun impressionsAreStoredAndSentToFirebaseOrTheSink() {
        // Test ad mode is off so that the settings served by the local server decide the networks.
        // Port 0 gave the server a free port, which getUrl reports.
        val manager = CAS.buildManager().withManagerId("com.example.impressions").withTestAdMode(false)
            .withMediationExtras("settingsServer", server.getUrl())
            .initialize(activity)
        // Asked before the settings arrive, the load starts once they do
        manager.loadInterstitial()
        showOnce(manager)
        val prefs = activity.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
        // After a single show the stored depth is 1.
        assertEquals(1, prefs.getInt("prefs_impression_depth", 0))
        // The AdMob stand-in pays USD 0.0015 an impression, stored in millionths
        assertEquals(1500L, prefs.getLong("prefs_impression_revenue", 0))
        // The events are in order: an ad action, ad_impression, cas_impression, then a second ad
        // action.
        val logged = FirebaseAnalytics.getLoggedEvents()
        assertEquals(
            listOf("cas_ad_action", "ad_impression", "cas_impression", "cas_ad_action"),
            logged.map { it.first }
        )
        // Index 1 is ad_impression. Its value is the revenue in USD, so the 1500 millionths stored
        // above give 1500 / 1,000,000 = 0.0015.
        assertEquals(0.0015, logged[1].second.getDouble("value"), 1e-9)

        val sunk = CopyOnWriteArrayList<String>()
        // Once a sink is set, AnalyticsHub sends the events to it instead of to Firebase, as the
        // unchanged Firebase count below shows.
        AnalyticsHub.sink = object : AnalyticsHub.Sink {
            override fun logEvent(eventName: String, content: Bundle) { sunk.add(eventName) }
        }
        showOnce(manager)
        assertEquals(2, prefs.getInt("prefs_impression_depth", 0))
        // Revenue adds up across impressions: 1500 + 1500 = 3000 millionths.
        assertEquals(3000L, prefs.getLong("prefs_impression_revenue", 0))
        assertEquals(listOf("cas_ad_action", "ad_impression", "cas_impression", "cas_ad_action"), sunk)
        // Still the 4 events of the first show, so the second show logged nothing to Firebase.
        assertEquals(4, FirebaseAnalytics.getLoggedEvents().size)
    }
}
