/*
 * Robolectric tests of MyTarget ads won by bidding against a local BidServer. start sets a
 * loopback IP address under the given id and starts a test manager whose bid requests go to the
 * server through the "bidEndpoint" extra. One test wins, shows and bills interstitial, rewarded
 * and banner ads, then checks the banner's bid request. The other expects a bid with no bid ID to
 * fail before any notice is sent.
 */
package com.cleversolutions.adapters

import android.app.Activity
import com.cleversolutions.adapters.mytarget.MyTargetBannerAdapter
import com.cleversolutions.ads.AdManager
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyTargetTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = BidServer(0)

    @After
    fun stopServer() = server.stop()

    @Test
    fun myTargetAdsWonByBidding() {
        val manager = start("mytarget", """{"appId":"app","sspId":"ssp","banner":"11","interstitial":"12","rewarded":"13"}""")
        manager.loadInterstitial()
        waitUntil { manager.isInterstitialReady() }
        assertEquals(listOf("shown MyTarget", "complete", "closed"), recordShow { manager.showInterstitial(activity, it) })
        manager.loadRewarded()
        waitUntil { manager.isRewardedReady() }
        assertEquals(listOf("shown MyTarget", "complete", "closed"), recordShow { manager.showRewarded(activity, it) })

        val impl = manager as ManagerImpl
        // Built from the manager's settings and attached to the manager, so the banner bids with
        // the manager's configuration.
        val banner = BannerMediation(AdType.Banner, impl.settings, impl.settings.bannerWeights, AdSize2.BANNER)
        banner.attach(impl)
        banner.load()
        waitUntil { banner.isAdReady() }
        // The banner is shown once its view is on screen
        activity.setContentView((banner.getReadyAgent(false) as MyTargetBannerAdapter).adView)
        // Three bills are expected: one each for the interstitial, rewarded and banner ads.
        waitUntil { bills().size == 3 }
        // One billing notice for each ad shown
        assertEquals(3, bills().map { it.substringBefore('&') }.toSet().size)

        // single() requires exactly one request for the banner unit "11" from the settings.
        val request = server.requests.single { it.getAsJsonArray("imp")[0].asJsonObject.get("tagid").asString == "11" }
        assertTrue(request.getAsJsonObject("user").getAsJsonObject("ext").get("buyeruid").asString.isNotEmpty())
        assertEquals("ssp", request.getAsJsonObject("ext").get("pid").asString)
        // The BANNER size is sent with a height of 50.
        assertEquals(50, request.getAsJsonArray("imp")[0].asJsonObject.getAsJsonObject("banner").get("h").asInt)
    }

    @Test
    fun bidWithoutBidIdFails() {
        val manager = start("nobidid", """{"appId":"app-nobidid","interstitial":"12"}""")
        manager.loadInterstitial()
        val unit = (manager as ManagerImpl).interstitialMediation.bidManager.bidUnits[0]
        waitUntil { unit.getErrorMessage().endsWith("Error: Bid ID is empty") }
        assertFalse(manager.isInterstitialReady())
        // A failed bid sends no notice of any kind.
        assertTrue(server.notices.isEmpty())
    }

    /**
     * Keeps only the notices whose path starts with /notice/bill.
     */
    private fun bills() = server.notices.filter { it.startsWith("/notice/bill") }

    private fun start(id: String, settings: String): AdManager {
        setLoopbackIp(activity, id)
        return initTestManager(activity, id, demoConfig("MyTarget" to settings), "bidEndpoint" to server.url)
    }
}
