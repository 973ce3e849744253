package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.internal.impl.AdSettingsImpl
import com.cleversolutions.internal.services.PrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivacyRulesTest {

    private fun privacy(gdpr: Int, ccpa: Int, coppa: Int = 0, policy: String? = null, flags: Int = 0, allowed: Int = 0) =
        PrivacySettings().apply {
            gdprStatus = gdpr
            ccpaStatus = ccpa
            coppaStatus = coppa
            applyRemoteData(RemoteConfig().apply { privacyPolicy = policy; privacyFlags = flags; adsAllowedFlag = allowed })
        }

    @Test
    fun statusRules() {
        // Pairs of (GDPR, CCPA) status
        fun statuses(p: PrivacySettings) = p.computeGdprStatus() to p.computeCcpaStatus()
        // The "force" policy wins over a refusal
        assertEquals(1 to 2, statuses(privacy(2, 1, policy = "force")))
        // A policy of the other law gives 0; this law keeps the stored choice
        assertEquals(0 to 1, statuses(privacy(2, 1, policy = "ccpa")))
        assertEquals(2 to 0, statuses(privacy(2, 1, policy = "gdpr")))
        // A child refuses both
        assertEquals(2 to 1, statuses(privacy(0, 0, coppa = 1)))
        // Nothing loaded yet
        assertEquals(0 to 0, statuses(privacy(-1, -1)))
        // Server flags fill in only unknown values: CCPA opt-out, the app's children tag kept
        val server = privacy(0, 0, coppa = 2, flags = 1 or 2 or 4 or 8)
        assertEquals(1 to 2, server.computeCcpaStatus() to server.coppaStatus)
        // Ads the server allows are allowed after a GDPR consent, not after a refusal
        assertEquals(true to false, privacy(1, 0, allowed = 1).isAdsAllowed to privacy(2, 0, allowed = 1).isAdsAllowed)
    }

    @Test
    fun remoteSettingsOverridePersistOrRestore() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
        // Another app version: the stored values are dropped, not restored
        prefs.edit().putInt("prefs_version", 99).putInt("pref_banner_refresh", 50).commit()
        val updated = AdSettingsImpl().apply { applyRemoteSettings(context, RemoteConfig()) }
        assertEquals(30, updated.bannerRefreshInterval)
        assertFalse(prefs.contains("pref_banner_refresh"))

        // A remote value wins over the app's; the app's other values are persisted
        val app = AdSettingsImpl().apply {
            bannerRefreshInterval = 45
            interstitialInterval = 10
            loadMode = 3
            isCollectAnalytics = true
        }
        app.applyRemoteSettings(context, RemoteConfig().apply { bannerInterval = 15 })
        assertEquals(15, app.bannerRefreshInterval)

        // Same version: stored values come back, a missing one stays unset
        val restarted = AdSettingsImpl().apply { applyRemoteSettings(context, RemoteConfig()) }
        assertEquals(listOf(30, 10, 3), restarted.run { listOf(bannerRefreshInterval, interstitialInterval, loadMode) })
        assertEquals(true, restarted.isCollectAnalytics)
    }
}
