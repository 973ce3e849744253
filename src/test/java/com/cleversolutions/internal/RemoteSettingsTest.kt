/*
 * Starts managers outside test mode that take their settings from a local SettingsServer stub,
 * whose URL is given through the "settingsServer" mediation extra. The stub answers only the ids
 * in its map. The known id initializes, its values reach the manager, CAS.settings, SdkCore
 * privacy and the device info, and they are cached for RemoteConfig.restore. An unknown id, or any
 * id once the server is stopped, gives the completion listener an error.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdRequest2
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.waitUntil
import com.cleversolutions.internal.impl.ManagerImpl
import com.cleversolutions.internal.services.SdkCore
import com.cleversolutions.stubs.SettingsServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RemoteSettingsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Only "com.example.app" has settings, so other ids get no settings from this server.
     */
    private val server = SettingsServer(
        mapOf(
            "com.example.app" to """{"networks":["AdMob"],
                "mediationData":[{"net":"AdMob","settings":{}}],
                "interstitialWeights":[0.5],"bannerWeights":[0.4],"rewardedWeights":[0.3],
                "interstitialInterval":45,"privacyPolicy":"gdpr"}"""
        ), 0
    )

    @After
    fun stopServer() = server.stop()

    /**
     * Test mode is off, so the settings must come from the server.
     */
    private fun start(id: String, results: MutableList<AdRequest2>): AdManager =
        CAS.buildManager()
            .withManagerId(id)
            .withTestAdMode(false)
            .withMediationExtras("settingsServer", server.getUrl())
            .withCompletionListener { results.add(it) }
            .initialize(activity)

    @Test
    fun managerInitializesWithServedSettingsAndCachesThem() {
        val results = CopyOnWriteArrayList<AdRequest2>()
        val manager = start("com.example.app", results) as ManagerImpl
        waitUntil { results.isNotEmpty() }
        assertNull(results[0].error)
        assertFalse(manager.isTestMode())
        assertTrue(manager.isInitialized())
        assertArrayEquals(arrayOf("AdMob"), manager.settings.networks)
        assertArrayEquals(floatArrayOf(0.5f), manager.settings.interstitialWeights, 0f)
        // The served interstitialInterval lands in the global settings.
        assertEquals(45, CAS.settings.interstitialInterval)
        assertEquals("gdpr", SdkCore.privacySettings.privacyPolicy)
        // The device's IPv4 after initialization is expected to be loopback.
        assertEquals("127.0.0.1", SdkCore.deviceInfo.ipv4)

        // The next start finds the settings cached, with the server gone
        server.stop()
        val cached = RemoteConfig.restore(activity, manager)
        assertTrue(cached.cached)
        assertEquals(45, cached.interstitialInterval)
        assertArrayEquals(arrayOf("AdMob"), cached.networks)
    }

    @Test
    fun unknownIdOrStoppedServerGivesListenerTheError() {
        val unknown = CopyOnWriteArrayList<AdRequest2>()
        // This id is not in the server's map.
        val manager = start("com.example.unknown", unknown) as ManagerImpl
        waitUntil { unknown.isNotEmpty() }
        assertNotNull(unknown[0].error)
        assertFalse(manager.isInitialized())
        // After the failure the manager is not initialized, and its initListeners list is still
        // not empty.
        assertNotNull(manager.initListeners.getHead())

        // A new id after stopping makes the request fail.
        server.stop()
        val offline = CopyOnWriteArrayList<AdRequest2>()
        start("com.example.offline", offline)
        waitUntil { offline.isNotEmpty() }
        assertNotNull(offline[0].error)
    }
}
