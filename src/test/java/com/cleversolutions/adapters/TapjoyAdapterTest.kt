/*
 * Robolectric tests of Tapjoy interstitial and rewarded ads. The first test loads both through a
 * manager and shows each, expecting shown, complete and closed events. The second runs one
 * standalone MediationController per zone, waits for its entries to finish and checks the no-fill
 * and request-failure results. It then shows the failed agent into a recording AdContent to get
 * its not-ready error.
 */
package com.cleversolutions.adapters

import android.app.Activity
import com.cleversolutions.adapters.tapjoy.TapjoyInterstitialAd
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.demoConfig
import com.cleversolutions.ads.initTestManager
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.recordShow
import com.cleversolutions.ads.waitUntil
import com.cleversolutions.internal.RemoteConfig
import com.cleversolutions.internal.content.AdContent
import com.cleversolutions.internal.impl.ManagerImpl
import com.cleversolutions.internal.mediation.MediationController
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TapjoyAdapterTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun initManager(id: String, settings: String) =
        initTestManager(activity, id, demoConfig("Tapjoy" to settings)) as ManagerImpl

    @Test
    fun interstitialAndRewardedLoadAndShowThroughManager() {
        val manager =
            initManager("tapjoy", "{\"sdkKey\":\"key\",\"interstitial\":\"inter\",\"rewarded\":\"reward\"}")
        manager.loadInterstitial()
        manager.loadRewarded()
        waitUntil { manager.isInterstitialReady() && manager.isRewardedReady() }
        assertTrue(manager.interstitialMediation.getReadyAgent(true) is TapjoyInterstitialAd)

        assertEquals(listOf("shown Tapjoy", "complete", "closed"), recordShow { manager.showInterstitial(activity, it) })

        // A rewarded ad completes only when the video completes.
        assertEquals(listOf("shown Tapjoy", "complete", "closed"), recordShow { manager.showRewarded(activity, it) })
    }

    @Test
    fun noFillRequestFailureAndShowWhileNotReady() {
        initManager("tapjoy_errors", "{\"sdkKey\":\"key\"}")
        // Each zone gets its own parsed config and controller, and the first unit is taken once
        // the entries are finished.
        val agents = listOf("tj_nofill", "tj_reqfail").map { zone ->
            val config = Gson().fromJson(
                demoConfig("Tapjoy" to "{\"interstitial\":\"$zone\"}"), RemoteConfig::class.java
            )
            val controller = MediationController(AdType.Interstitial, config, FloatArray(1), null)
            controller.load()
            waitUntil { controller.adEntries.isFinished }
            controller.adEntries.units[0] as AdAgent
        }
        // A no fill ends with load status 3.
        assertEquals(3, agents[0].loadStatus)
        assertEquals("No fill", agents[0].getErrorMessage())
        assertEquals("Content request failed", agents[1].getErrorMessage())

        // The agent whose request failed has no content to show.
        val errors = CopyOnWriteArrayList<String>()
        // An empty RemoteConfig and zero weights are enough to make an owner for the AdContent.
        val owner = MediationController(AdType.Interstitial, RemoteConfig(), FloatArray(0), null)
        // Overrides onError only to record the message handed to it.
        agents[1].show(object : AdContent(owner, null) {
            override fun onError(agent: AdAgent, error: String) { errors.add(error) }
        })
        waitUntil { errors.isNotEmpty() }
        // single() also requires that exactly one error was reported.
        assertEquals("Ad not ready", errors.single())
    }
}
