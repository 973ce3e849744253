/*
 * Robolectric tests of AdColony bidding through a test manager whose bid requests go to a local
 * BidServer, passed as the "bidEndpoint" extra. One test expects bids to be refused before any
 * request is sent, first with no IP address and then with no collected signals. The other wins
 * interstitial, rewarded and banner ads, shows them and checks the captured bid requests. Each
 * test gets a fresh activity and server, and the server is stopped after each test.
 */
package com.cleversolutions.adapters

import android.app.Activity
import com.adcolony.sdk.AdColonyAdView
import com.cleversolutions.adapters.adcolony.AdColonyBannerAgent
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.demoConfig
import com.cleversolutions.ads.initTestManager
import com.cleversolutions.ads.recordShow
import com.cleversolutions.ads.setLoopbackIp
import com.cleversolutions.ads.waitUntil
import com.cleversolutions.internal.impl.ManagerImpl
import com.cleversolutions.internal.mediation.BannerMediation
import com.cleversolutions.stubs.BidServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The device IP address and the AdColony configuration last for the JVM: the refusals run first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class AdColonyTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = BidServer(0)

    @After
    fun stopServer() = server.stop()

    /**
     * Sorts before the other test, so it runs while neither an IP address nor an AdColony app id
     * has been set.
     */
    @Test
    fun bidRefusedWithoutIpAddressOrSignals() {
        // No app id: AdColony is not configured and collects no signals
        val manager = start("refused", """{"interstitial":"inter","rewarded":"rew"}""") as ManagerImpl
        manager.loadInterstitial()
        val inter = manager.interstitialMediation.bidManager.bidUnits[0]
        waitUntil { inter.getErrorMessage().endsWith("Error: Ip Address can not be empty") }

        // With an IP address but still no app id, the refusal moves on to the signals step.
        setLoopbackIp(activity, "refused")
        manager.loadRewarded()
        val rewarded = manager.rewardedMediation.bidManager.bidUnits[0]
        waitUntil { rewarded.getErrorMessage().endsWith("Error: Collect signals failed") }
        // Neither refusal got as far as sending a request to the server.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun wonAdsLoadFromTheirMarkupAndShow() {
        setLoopbackIp(activity, "adcolony")
        val manager = start("adcolony", """{"appId":"app","publisherId":"pub","sspId":"ssp",""" +
                """"banner":"ban","interstitial":"inter","rewarded":"rew"}""")
        manager.loadInterstitial()
        waitUntil { manager.isInterstitialReady() }
        // The show events are expected in this order: shown by AdColony, complete, then closed.
        assertEquals(listOf("shown AdColony", "complete", "closed"), recordShow { manager.showInterstitial(activity, it) })
        manager.loadRewarded()
        waitUntil { manager.isRewardedReady() }
        assertEquals(listOf("shown AdColony", "complete", "closed"), recordShow { manager.showRewarded(activity, it) })

        val impl = manager as ManagerImpl
        // The banner is built from the manager's settings and banner weights and attached to the
        // manager by hand, rather than loaded by the manager.
        val banner = BannerMediation(AdType.Banner, impl.settings, impl.settings.bannerWeights, AdSize2.BANNER)
        banner.attach(impl)
        banner.load()
        waitUntil { banner.isAdReady() }
        assertTrue((banner.getReadyAgent(false) as AdColonyBannerAgent).adView is AdColonyAdView)
        // Each bid request (a show starts the next) carries the collected signals of its zone
        val imps = server.requests.map { it.getAsJsonArray("imp")[0].asJsonObject }
        // Compared as a set, so repeated requests for the same zone count once.
        assertEquals(setOf("inter", "rew", "ban"), imps.map { it.get("tagid").asString }.toSet())
        assertTrue(imps.all { it.getAsJsonObject("ext").get("adc_data").asString.startsWith("adc-") })
        // The publisher id comes from the "publisherId" setting.
        assertEquals("pub", server.requests[0].getAsJsonObject("app").getAsJsonObject("publisher").get("id").asString)
    }

    private fun start(id: String, settings: String) =
        initTestManager(activity, id, demoConfig("AdColony" to settings), "bidEndpoint" to server.url)
}
