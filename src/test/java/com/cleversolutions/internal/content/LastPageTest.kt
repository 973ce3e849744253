/*
 * Checks the LastPage ad that a test-mode manager falls back on. With nothing loaded, a show puts
 * the page on top of the activity's decor view and reports shown, impression, clicked, complete
 * and closed. Closing the page removes it from the decor view. When the page is replaced by
 * content with an empty destination, the manager drops it and a show fails with a configuration
 * error.
 */
package com.cleversolutions.internal.content

import android.app.Activity
import android.view.ViewGroup
import android.widget.Button
import com.cleversolutions.ads.Ad
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdRequest2
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.waitUntil
import com.cleversolutions.internal.impl.ManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LastPageTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Shared by both tests, and each test gets fresh events because every test runs on a new
     * instance.
     */
    private val callback = object : AdStatusHandler {
        override fun onShown(ad: Ad) { events.add("shown:" + ad.networkName) }
        override fun onImpression(ad: Ad) { events.add("impression") }
        override fun onShowFailed(message: String) { events.add("failed:$message") }
        override fun onClicked() { events.add("clicked") }
        override fun onComplete() { events.add("complete") }
        override fun onClosed() { events.add("closed") }
    }

    /**
     * Waits for the completion listener to fire, so the manager has its configuration before any
     * show.
     */
    private fun initManager(): AdManager {
        val done = CopyOnWriteArrayList<AdRequest2>()
        val manager = CAS.buildManager().withManagerId("last_page").withTestAdMode(true)
            .withCompletionListener { done.add(it) }.initialize(activity)
        waitUntil { done.isNotEmpty() }
        return manager
    }

    @Test
    fun demoLastPageIsShownWhenNothingIsLoaded() {
        val manager = initManager()
        manager.showInterstitial(activity, callback)
        waitUntil { events.isNotEmpty() }
        assertEquals("shown:LastPage", events[0])
        val decor = activity.window.decorView as ViewGroup
        // The page is taken as the last child of the decor view, the one added most recently.
        val page = decor.getChildAt(decor.childCount - 1) as ViewGroup
        // Clicking the page itself produces the clicked event.
        page.performClick()
        // single() fails unless the page holds exactly one Button, which is used as the close
        // button.
        val close = (0 until page.childCount).map { page.getChildAt(it) }.filterIsInstance<Button>().single()
        close.performClick()
        waitUntil { events.contains("closed") }
        assertEquals(listOf("shown:LastPage", "impression", "clicked", "complete", "closed"), events)
        // A count of 0 proves the page was detached from the decor view on close.
        assertEquals(0, (0 until decor.childCount).count { decor.getChildAt(it) === page })
    }

    @Test
    fun lastPageWithEmptyDestinationIsRejectedAndNoConfigFails() {
        val manager = initManager() as ManagerImpl
        // After initialization in test mode, the manager already holds a LastPage ad.
        assertNotNull(manager.lastPageAd)
        // The last three arguments are empty strings, and the manager rejects this content,
        // leaving lastPageAd null.
        manager.setLastPageAd(LastPageAdContent("Title", "Text", "", "", ""))
        assertNull(manager.lastPageAd)
        manager.showInterstitial(activity, callback)
        waitUntil { events.isNotEmpty() }
        // The only event is the failure, so no shown or closed event follows it.
        assertEquals(listOf("failed:Invalid configuration"), events)
    }
}
