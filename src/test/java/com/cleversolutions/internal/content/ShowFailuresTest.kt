/*
 * Checks three reasons a ready interstitial refuses to show. A second show fails while the first
 * is still on screen. A show right after an impression fails while the interstitial interval has
 * not passed. A show fails while the activity has been paused for longer than 2 s. The events list
 * is cleared between the cases so that each assertion sees only its own callbacks.
 */
package com.cleversolutions.internal.content

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.android.CAS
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
class ShowFailuresTest {

    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    private val events = CopyOnWriteArrayList<String>()

    private fun callback(name: String) = object : AdCallback {
        override fun onShowFailed(message: String) { events.add("$name failed:$message") }
        override fun onClosed() { events.add("$name closed") }
    }

    @Test
    fun showFailsWhileAnotherIsOnScreenWithinTheIntervalAndWhilePaused() {
        val manager = initTestManager(activity, "failures", demoConfig("AdMob" to """{"interstitial":"demo/interstitial"}"""))
        manager.loadInterstitial()
        waitUntil { manager.isInterstitialReady() }
        // The interval is set only after the ad is ready, and the third show below comes right
        // after the first impression, well inside an interval of 30.
        CAS.settings.interstitialInterval = 30

        // The second show comes before the first ad is on screen and closed
        manager.showInterstitial(activity, callback("first"))
        manager.showInterstitial(activity, callback("second"))
        // The second show's failure is reported before the first ad closes, so the first show
        // alone produces no other event here.
        waitUntil { events.size == 2 }
        assertEquals(listOf("second failed:Another ads is displayed on screen", "first closed"), events)

        events.clear()
        // No other ad is on screen now, so only the interval can cause this failure.
        manager.showInterstitial(activity, callback("third"))
        waitUntil { events.isNotEmpty() }
        assertEquals("third failed:The interval between impressions Interstitial Ad has not yet passed.", events[0])

        // A pause counts after 2 s
        CAS.settings.interstitialInterval = 0
        controller.pause()
        // 2500 ms is more than the 2 s after which a pause counts.
        Thread.sleep(2500)
        // Cleared after the sleep, so any events that came in during the pause are dropped.
        events.clear()
        manager.showInterstitial(activity, callback("paused"))
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("paused failed:The application is paused"), events)
    }
}
