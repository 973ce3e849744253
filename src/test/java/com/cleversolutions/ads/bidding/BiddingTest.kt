/*
 * Runs bidding end to end. Each test starts a test-mode manager through start(), which applies a
 * loopback IP and points the "bidEndpoint" extra at a local BidServer. The server records the JSON
 * bodies of bid requests in requests and the paths of win and loss calls in notices. The tests
 * load or show ads, then check those records together with the manager's internal mediation state.
 * The server is created per test instance and stopped after each test.
 */
package com.cleversolutions.ads.bidding

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.Ad
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.demoConfig
import com.cleversolutions.ads.initTestManager
import com.cleversolutions.ads.recordShow
import com.cleversolutions.ads.setLoopbackIp
import com.cleversolutions.ads.waitUntil
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.internal.impl.BannerInternal
import com.cleversolutions.internal.impl.ManagerImpl
import com.cleversolutions.stubs.BidServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BiddingTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * This server is per test instance; its URL is passed to the manager in start().
     */
    private val server = BidServer(0)

    @After
    fun stopServer() = server.stop()

    @Test
    fun auctionWinnerStaysReadyAndIsShown() {
        val unit = "Vungle" to """{"appId":"app","interstitial":"inter"}"""
        // The same unit twice makes two bidders that bid alike in one auction.
        val manager = start("auction", unit, unit)
        manager.loadInterstitial()
        // Two notices are awaited, one win and one loss, so the checks below see the full auction.
        waitUntil { manager.isInterstitialReady() && server.notices.size == 2 }
        val device = server.requests[0].getAsJsonObject("device")
        // The IP comes from setLoopbackIp, called in start().
        assertEquals("127.0.0.1", device.get("ip").asString)
        // The two units bid alike: the first wins, the other loses to its price
        val win = server.notices.single { it.startsWith("/notice/win") }
        // The win price is the value after "price=" in the notice path, and the loss notice must
        // end with that same price.
        val price = win.substringAfter("price=")
        assertTrue(price.toDouble() > 1.0)
        assertTrue(server.notices.any { it.startsWith("/notice/loss") && it.endsWith("$price&reason=102") })

        // A load within the five minutes of the bid keeps the ready won ad: no new auction
        val mediation = (manager as ManagerImpl).interstitialMediation
        val ready = mediation.getReadyAgent(false)
        manager.loadInterstitial()
        // Waits for a no-op task on BackgroundExecutor, then sleeps, so the second load has time
        // to act before the checks.
        val synced = CountDownLatch(1)
        BackgroundExecutor.execute { synced.countDown() }
        synced.await()
        Thread.sleep(500)
        assertSame(ready, mediation.getReadyAgent(false))
        // Still two requests and two notices means the second load started no auction.
        assertEquals(2, server.requests.size)
        assertEquals(2, server.notices.size)
        assertEquals(listOf("shown Vungle", "complete", "closed"), recordShow { manager.showInterstitial(activity, it) })
    }

    @Test
    fun vungleAdsWonByBidding() {
        // The refresh interval is global, so it is set before the banner starts. The wait at the
        // banner refresh below depends on it.
        CAS.settings.bannerRefreshInterval = 1
        // One unit carries ids for banner, interstitial and rewarded, so every format bids through
        // Vungle.
        val manager = start("vungle", "Vungle" to
                """{"appId":"app","publisherId":"pub","endPointId":"ep","banner":"ban","interstitial":"inter","rewarded":"rew"}""")
        manager.loadInterstitial()
        manager.loadRewarded()
        waitUntil { manager.isInterstitialReady() && manager.isRewardedReady() }
        assertEquals(listOf("shown Vungle", "complete", "closed"), recordShow { manager.showRewarded(activity, it) })

        val shown = AtomicInteger()
        val view = BannerInternal(activity, AdSize2.BANNER, manager).apply {
            callback = object : AdCallback {
                override fun onShown(ad: Ad) { shown.incrementAndGet() }
            }
        }
        // Attaching the view to the activity is what makes the banner load and show, as the wait
        // on the next line expects.
        activity.setContentView(view)
        waitUntil { shown.get() == 1 }
        val first = view.getChildAt(0)
        assertTrue(first is FrameLayout)
        // At the refresh the shown banner gives its placement up to the next one
        waitUntil { view.getChildAt(0) !== first && shown.get() == 2 }
        // The interstitial imp is a full screen banner, the rewarded one a video
        val imps = server.requests.map { it.getAsJsonArray("imp")[0].asJsonObject }
            .associateBy { it.get("tagid").asString }
        assertEquals(1, imps.getValue("inter").get("instl").asInt)
        assertTrue(imps.getValue("rew").has("video"))
        // The publisherId setting becomes the app publisher id in the bid request.
        assertEquals("pub", server.requests[0].getAsJsonObject("app").getAsJsonObject("publisher").get("id").asString)
    }

    @Test
    fun vungleErrorReachesTheBid() {
        // The unit id ends in "-neterror", and for it the test expects a failed load rather than a
        // ready ad.
        val manager = start("vungleError", "Vungle" to """{"appId":"app","interstitial":"inter-neterror"}""")
        manager.loadInterstitial()
        // With a single unit, the first bid unit is the one loading.
        val unit = (manager as ManagerImpl).interstitialMediation.bidManager.bidUnits[0]
        // Vungle error 11 is a lost connection: code 2
        waitUntil { unit.loadedAgent?.loadStatus == 2 }
        // Only the end of the error message is fixed by this test.
        assertTrue(unit.getErrorMessage().endsWith("Error: No connection"))
    }

    @Test
    fun bannersWonByBiddingGoOneToAViewAndRefresh() {
        CAS.settings.bannerRefreshInterval = 1
        val manager = start("bidBanner", "MyTarget" to """{"appId":"app","sspId":"ssp","banner":"11"}""")
        // There is one counter per view, so each view's shows are counted apart.
        val shown = List(2) { AtomicInteger() }
        val views = shown.map { count ->
            BannerInternal(activity, AdSize2.BANNER, manager).apply {
                callback = object : AdCallback {
                    override fun onShown(ad: Ad) { count.incrementAndGet() }
                }
            }
        }
        activity.setContentView(views[0])
        waitUntil { shown[0].get() == 1 }
        val first = views[0].getChildAt(0)
        (views[0].parent as ViewGroup).addView(views[1])
        // The second view gets an ad of its own, and the first keeps its ad until the refresh
        // places one from a new auction
        waitUntil {
            // This assertion runs inside the wait condition, so a second child in the first view
            // fails the test at once instead of being waited out.
            assertEquals(1, views[0].childCount)
            views[0].getChildAt(0) !== first && shown[0].get() == 2 && shown[1].get() == 1
        }
        // Each view holds its own ad view, not a shared one.
        assertNotSame(views[0].getChildAt(0), views[1].getChildAt(0))
    }

    private fun start(id: String, vararg units: Pair<String, String>): AdManager {
        // The IP is applied before initialization so that the bid requests carry an address.
        setLoopbackIp(activity, id)
        return initTestManager(activity, id, demoConfig(*units), "bidEndpoint" to server.url)
    }
}
