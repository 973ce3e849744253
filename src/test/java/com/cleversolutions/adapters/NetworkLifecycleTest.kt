/*
 * Robolectric tests of a network adapter's initialization states, mostly on AdMob. A locked
 * network waits until it is unlocked, a verification error disposes the adapter, a missing answer
 * ends in a timeout, and a failure returns to not initialized after a delay. Before each test the
 * SDK is initialized in test ad mode and the test waits for its completion listener. runDelayed
 * takes a delayed task off BackgroundExecutor's private worker and posts it at once, so the
 * timeout and restore steps run without real waits. The last test checks that Vungle without an
 * app id stays uninitialized while Tapjoy serves.
 */
package com.cleversolutions.adapters

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.demoConfig
import com.cleversolutions.ads.initTestManager
import com.cleversolutions.ads.mediation.InitListener
import com.cleversolutions.ads.mediation.NetworkAgent
import com.cleversolutions.ads.waitUntil
import com.cleversolutions.basement.BackgroundExecutor
import com.cleversolutions.internal.getAdapterStateName
import com.cleversolutions.internal.impl.ManagerImpl
import com.cleversolutions.internal.services.MediationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.RunnableScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkLifecycleTest {

    /** Counts the results it is told; held here, as init listeners are weakly referenced. */
    private class Told : InitListener {
        /**
         * A thread-safe list, so the test can poll it while onInit adds to it from other threads.
         */
        val agents = CopyOnWriteArrayList<NetworkAgent>()
        override fun onInit(agent: NetworkAgent) { agents.add(agent) }
    }

    private val NetworkAgent.stateName get() = getAdapterStateName(state)

    @Before
    fun initSdk() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val done = CopyOnWriteArrayList<Any>()
        CAS.buildManager().withManagerId("lifecycle").withTestAdMode(true)
            .withCompletionListener { done.add(it) }.initialize(activity)
        waitUntil { done.isNotEmpty() }
    }

    /**
     * Runs at once the worker's task that is due in about [seconds]: the init timeout and restore
     * delays are real-time waits on BackgroundExecutor's private executor.
     */
    private fun runDelayed(seconds: Long) {
        val worker = BackgroundExecutor::class.java.getDeclaredField("worker")
            .apply { isAccessible = true }.get(null) as ScheduledThreadPoolExecutor
        // Takes the queued task that has between seconds - 3 and seconds whole seconds left, and
        // the latest one if there are several. For example, runDelayed(15) picks a task with 12 to
        // 15 seconds remaining, which allows for time already passed.
        val task = worker.queue.map { it as RunnableScheduledFuture<*> }
            .filter { it.getDelay(TimeUnit.SECONDS) in seconds - 3..seconds }
            .maxBy { it.getDelay(TimeUnit.MILLISECONDS) }
        // Removed first so the task does not run a second time when its delay ends.
        worker.remove(task)
        BackgroundExecutor.post(task)
    }

    @Test
    fun lockedNetworkWaitsForUnlockThenTellsWaitingListeners() {
        val adapter = MediationManager.getAdapter("AdMob") as AdMobAdapter
        val first = Told()
        val second = Told()
        // Locked before the two initialize calls, so both calls wait.
        adapter.lockInitializeNetwork("AdMob")
        adapter.initialize(first)
        adapter.initialize(second)
        // Runs pending main-looper work; the adapter still stays Initializing and tells no one.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Initializing", adapter.stateName)
        assertTrue(first.agents.isEmpty())

        adapter.unlockInitializeNetwork("AdMob")
        // Unlocking tells both waiting listeners, each of them once.
        waitUntil { first.agents.size == 1 && second.agents.size == 1 }
        assertEquals("Initialized", adapter.stateName)
    }

    @Test
    fun verificationErrorDisposesWithItsMessage() {
        val adapter: NetworkAgent = object : AdMobAdapter() {
            override fun getVerifyError() = "Missing application id"
        }
        val told = Told()
        adapter.initialize(told)
        assertEquals("Initialization failed", adapter.stateName)
        assertEquals("Missing application id", adapter.errorMessage)
        // A disposed network answers a later initialize at once
        adapter.initialize(told)
        // One notification in total across both initialize calls.
        assertEquals(1, told.agents.size)
    }

    @Test
    fun noAnswerWithinInitTimeMarksTimeout() {
        val adapter: NetworkAgent = object : AdMobAdapter() {
            // An empty initMain never answers, so only the timeout can end the initialization.
            override fun initMain() {}
        }
        val told = Told()
        adapter.initialize(told)
        // Fires the init timeout, which is the task due in about 15 seconds.
        runDelayed(15)
        waitUntil { told.agents.isNotEmpty() }
        assertEquals("Initialization timeout", adapter.stateName)
        assertEquals("canceled by time out", adapter.errorMessage)
        // A late answer still completes the initialization
        adapter.onInitialized(true, "")
        waitUntil { adapter.isInitialized }
    }

    @Test
    fun failedInitReturnsToNewAfterRestoreDelay() {
        val adapter: NetworkAgent = object : AdMobAdapter() {
            override fun initMain() = onInitialized(false, "No network")
        }
        val told = Told()
        adapter.initialize(told)
        waitUntil { told.agents.isNotEmpty() }
        assertEquals("Initialization failed", adapter.stateName)
        assertEquals("No network", adapter.errorMessage)
        // Fires the restore delay, the task due in about 30 seconds, which resets the state and
        // clears the error.
        runDelayed(30)
        waitUntil { adapter.stateName == "Not initialized" }
        assertNull(adapter.errorMessage)
    }

    @Test
    fun vungleWithoutAppIdStaysUninitializedWhileOthersServe() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Vungle gets no app id, while Tapjoy has an sdkKey, so the interstitial can still be
        // served.
        val manager = initTestManager(activity, "noAppId", demoConfig("Vungle" to """{"interstitial":"inter"}""",
            "Tapjoy" to """{"sdkKey":"key","interstitial":"inter"}""")) as ManagerImpl
        manager.loadInterstitial()
        val vungle = manager.interstitialMediation.bidManager.bidUnits[0]
        waitUntil { manager.isInterstitialReady() && vungle.getErrorMessage().endsWith("Bid token is empty") }
        assertEquals("Not initialized", MediationManager.getAdapter("Vungle")!!.stateName)
    }
}
