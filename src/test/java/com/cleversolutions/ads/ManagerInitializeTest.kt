/*
 * Checks how CAS.buildManager registers managers. A test-mode manager with a demo mediation config
 * reports success to its completion listener on the "CAS Worker" thread and becomes CAS.manager. A
 * second build with the same id returns that same instance and also tells the new listener. With
 * no id and no test mode, a build without a listener throws, while one with a listener gets a stub
 * manager whose error arrives before initialize returns.
 */
package com.cleversolutions.ads

import android.app.Activity
import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ManagerInitializeTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun testModeManagerInitializesWithDemoConfig() {
        // The listener runs on another thread while the test thread reads, so both lists are
        // copy-on-write.
        val results = CopyOnWriteArrayList<AdRequest2>()
        val threads = CopyOnWriteArrayList<String>()
        val manager = CAS.buildManager()
            .withManagerId("demo_app")
            .withTestAdMode(true)
            .withMediationExtras("testMediationData", demoConfig("AdMob" to "{}"))
            .withCompletionListener {
                threads.add(Thread.currentThread().name)
                results.add(it)
            }
            .initialize(activity)
        waitUntil { results.isNotEmpty() }
        assertNull(results[0].error)
        assertSame(manager, results[0].manager)
        // The listener is expected off the main thread, on the worker named here.
        assertEquals("CAS Worker", threads[0])
        assertTrue(manager.isTestMode())
        assertSame(manager, CAS.manager)

        // The same ID gives the same manager and tells the new listener
        val again = CopyOnWriteArrayList<AdRequest2>()
        // No mediation extras are given here, since the id alone finds the existing manager.
        val second = CAS.buildManager().withManagerId("demo_app").withTestAdMode(true)
            .withCompletionListener { again.add(it) }
            .initialize(activity)
        assertSame(manager, second)
        waitUntil { again.isNotEmpty() }
        assertNull(again[0].error)
    }

    @Test
    fun emptyIdWithoutTestModeFails() {
        // The try expression yields null when initialize returns normally, so the assertion below
        // fails in that case.
        val thrown = try {
            CAS.buildManager().initialize(activity)
            null
        } catch (e: RuntimeException) {
            e
        }
        assertNotNull(thrown)

        val results = CopyOnWriteArrayList<AdRequest2>()
        // There is no waitUntil before the checks, so the listener must already have been called
        // when initialize returns.
        val stub = CAS.buildManager().withCompletionListener { results.add(it) }.initialize(activity)
        assertEquals(1, results.size)
        assertNotNull(results[0].error)
        assertSame(stub, results[0].manager)
        assertEquals("Invalid", stub.managerId)
        // The stub is handed to the caller but is not registered as the global manager.
        assertNotSame(stub, CAS.manager)
    }
}
