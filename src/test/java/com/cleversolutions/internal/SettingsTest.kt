/*
 * Checks that privacy values and global options set on CAS.settings reach the SDK and the
 * adapters. Two Adapter stubs, registered in MediationManager.adapters before init, record the
 * last mute and debug values they are told. Consents are set both before and after the manager
 * exists. The "vungle_gdpr" extra gives Vungle a GDPR answer of its own. A fresh PrivacySettings
 * reads the stored values back from shared preferences, and test device ids set after init do not
 * change.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.NetworkAgent
import com.cleversolutions.ads.waitUntil
import com.cleversolutions.internal.services.MediationManager
import com.cleversolutions.internal.services.PrivacySettings
import com.cleversolutions.internal.services.SdkCore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private class Adapter(net: String) : NetworkAgent(net) {
        /**
         * Volatile because the calls may come from another thread than the test's. Null means the
         * adapter was never told.
         */
        @Volatile var muted: Boolean? = null
        @Volatile var debug: Boolean? = null
        override fun initMain() {}
        override fun getVersionAndVerify() = ""
        override fun getRequiredVersion() = ""
        override fun onMuteAdSoundsChanged(mute: Boolean) { muted = mute }
        override fun onDebugModeChanged(enabled: Boolean) { debug = enabled }
    }

    @Test
    fun privacyPersistsAndChangesReachAdapters() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapters = listOf(Adapter("AdMob"), Adapter("Vungle"))
        // Adapters are looked up by their network name, so each is registered under its net.
        for (adapter in adapters) MediationManager.adapters[adapter.net] = adapter
        val settings = CAS.settings
        settings.gdprConsent = 1
        settings.ccpaConsent = 1
        // Test device ids are set before the manager exists. The check at the end expects a later
        // change not to apply.
        settings.testDeviceIds = setOf("before")
        var ready = false
        CAS.buildManager().withManagerId("settings").withTestAdMode(true)
            .withMediationExtras("vungle_gdpr", "false")
            .withCompletionListener { ready = true }
            .initialize(activity)
        waitUntil { ready }

        // Set after the manager exists: stored at once
        settings.ccpaConsent = 2
        settings.childrenTag = 1
        val privacy = SdkCore.privacySettings
        assertEquals(true, privacy.getGdprConsent("AdMob"))
        // The extra overrides the GDPR consent of 1 for Vungle only.
        assertEquals(false, privacy.getGdprConsent("Vungle"))
        assertEquals(false, privacy.getCcpaConsent("AdMob"))
        // childrenTag 1 makes the COPPA consent true.
        assertEquals(true, privacy.getCoppaConsent("AdMob"))

        val prefs = activity.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
        // A fresh PrivacySettings reads the values stored by the changes above.
        val restarted = PrivacySettings().apply { syncPrivacyPrefs(prefs, prefs.edit()) }
        assertEquals(listOf(1, 2, 1), listOf(restarted.gdprStatus, restarted.ccpaStatus, restarted.coppaStatus))

        settings.isMuted = true
        settings.setLoggingEnabled(true)
        // The changes reach every registered adapter, so the wait checks both of them.
        waitUntil { adapters.all { it.muted == true && it.debug == true } }

        settings.testDeviceIds = setOf("after")
        // After init the set value is ignored, and the earlier set is still returned.
        assertEquals(setOf("before"), settings.testDeviceIds)
    }
}
