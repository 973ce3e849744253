package com.cleversolutions.internal.content

import android.app.Activity
import com.cleversolutions.ads.Ad
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.demoConfig
import com.cleversolutions.ads.initTestManager
import com.cleversolutions.ads.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ReturnToAppTest {

    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val events = CopyOnWriteArrayList<String>()

    private fun callback(name: String) = object : AdCallback {
        override fun onShown(ad: Ad) { events.add("$name shown:${ad.networkName}") }
        override fun onShowFailed(message: String) { events.add("$name failed:$message") }
        override fun onClosed() { events.add("$name closed") }
    }

    /** Leaves the app for [millis] (a pause counts after 2 s), calls [away] and comes back. */
    private fun leave(millis: Long, away: () -> Unit = {}) {
        controller.pause()
        Thread.sleep(millis)
        away()
        controller.resume()
    }

    @Test
    fun returningToTheAppShowsAnInterstitialUnlessSkippedOrStopped() {
        val manager = initTestManager(controller.get(), "return", demoConfig("AdMob" to """{"interstitial":"demo/interstitial"}"""))
        manager.loadInterstitial()
        waitUntil { manager.isInterstitialReady() }

        // Added while away, the callback's trigger has no delay, so only the skip or stop holds it
        leave(2500) { manager.addCallback(callback("skipped")); manager.closeOverlay() }
        leave(2500) { manager.addCallback(callback("stopped")); manager.clearOverlay() }
        // Added in the app, a return shows only after 10 s more than the 2 s of a pause
        manager.addCallback(callback("return"))
        leave(12_500)
        waitUntil { events.contains("return closed") }
        assertEquals(listOf("return shown:AdMob", "return closed"), events)
    }
}
