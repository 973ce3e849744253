/*
 * Checks BannerInternal with AdMob demo configs. The first test covers showing, refreshing with an
 * impression reported when an ad is replaced, a second same-size view sharing the mediation
 * controller but holding its own ad, and a native unit. The second test hides a view, which drops
 * its ad, and shows it again at a new size, which needs an ad of that size. Events collects
 * onShown and onImpression in thread-safe lists that the waits poll.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.Ad
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.demoConfig
import com.cleversolutions.ads.initTestManager
import com.cleversolutions.ads.waitUntil
import com.cleversolutions.internal.impl.BannerInternal
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BannerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The callbacks may come from other threads, so each event list is copy-on-write.
     */
    private class Events : AdStatusHandler {
        val shown = CopyOnWriteArrayList<Ad>()
        val impressions = CopyOnWriteArrayList<Ad>()
        override fun onShown(ad: Ad) { shown.add(ad) }
        override fun onImpression(ad: Ad) { impressions.add(ad) }
    }

    private fun initManager(id: String, settings: String) =
        initTestManager(activity, id, demoConfig("AdMob" to settings))

    /**
     * Each view gets a fresh Events unless the test passes one it wants to inspect.
     */
    private fun bannerView(manager: AdManager, events: Events = Events()) =
        BannerInternal(activity, AdSize2.BANNER, manager).apply { callback = events }

    @Test
    fun bannerViewShowsRefreshesAndSharesAds() {
        // An interval of 1 makes the first refresh come within the test's wait.
        CAS.settings.bannerRefreshInterval = 1
        val manager = initManager("banner_app", "{\"banner\":\"demo/banner\"}")
        val events = Events()
        val view = bannerView(manager, events)
        activity.setContentView(view)
        waitUntil { events.shown.size == 1 }
        val first = view.getChildAt(0) as AdView
        // The first ad is refreshed once; its impression is reported when it is replaced
        CAS.settings.bannerRefreshInterval = 0
        // One impression is expected, for the first ad, once it has been replaced.
        waitUntil { view.getChildAt(0) is AdView && view.getChildAt(0) !== first && events.impressions.size == 1 }
        assertEquals(2, events.shown.size)

        // A second view of the same size gets its own ad of the same mediation
        val second = bannerView(manager)
        (view.parent as ViewGroup).addView(second)
        waitUntil { second.getChildAt(0) is AdView }
        // Views of the same size and manager share one mediation controller.
        assertSame(view.content.controller, second.content.controller)
        assertNotSame(view.getChildAt(0), second.getChildAt(0))

        // A separate manager id with a native unit makes the view hold a NativeAdView.
        val native = bannerView(initManager("native_app", "{\"native\":\"demo/native\"}"))
        (view.parent as ViewGroup).addView(native)
        waitUntil { native.getChildAt(0) is NativeAdView }
    }

    @Test
    fun hiddenViewDropsItsAdAndRefusesAnAdOfAnotherSize() {
        // Set before the view exists, so it applies from the first show.
        CAS.settings.bannerRefreshInterval = 0
        val events = Events()
        val view = bannerView(initManager("resize_app", "{\"banner\":\"demo/banner\"}"), events)
        activity.setContentView(view)
        waitUntil { view.childCount == 1 }
        val ad = view.getChildAt(0)
        // Hiding the view makes it remove its ad child, and the removed ad is itself set GONE.
        view.visibility = View.GONE
        waitUntil { view.childCount == 0 }
        assertEquals(View.GONE, ad.visibility)

        // Shown again in another size, the kept ad is refused and one of the new size replaces it
        view.size = AdSize2.LEADERBOARD
        view.visibility = View.VISIBLE
        // Two shows are expected: the first ad and the replacement of the new size.
        waitUntil { (view.getChildAt(0) as? AdView)?.adSize == AdSize.LEADERBOARD && events.shown.size == 2 }
    }
}
