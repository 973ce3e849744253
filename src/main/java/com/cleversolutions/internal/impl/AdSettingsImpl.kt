/*
 * Holds the SDK's ad settings, most with -1 or null meaning the app never set them. The getters
 * then report defaults: load mode 2, banner refresh 30, interstitial interval 0, analytics off and
 * interstitial-for-rewarded on. The privacy setters keep no field here; they write into
 * SdkCore.privacySettings and persist each value under its own key. applyRemoteSettings chooses
 * each interval, load mode and flag from remote config, the app-set value or stored preferences.
 * It saves app-set values and applies every preference edit in one commit at the end.
 */
package com.cleversolutions.internal.impl

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessage
import com.cleversolutions.internal.RemoteConfig
import com.cleversolutions.internal.content.InterstitialContent
import com.cleversolutions.internal.services.MediationManager
import com.cleversolutions.internal.services.SdkCore
import com.cleversolutions.internal.services.checkPrefsVersion
import com.cleversolutions.internal.services.getPrefs
import com.cleversolutions.internal.services.putBooleanOrGet

class AdSettingsImpl : AdSettings {

    /**
     * Starts false; setMuted forwards only real changes to MediationManager.
     */
    private var muted = false
    /**
     * -1 is the "unset" marker. Both interval setters clamp to zero or above, so after any setter
     * call the field can no longer hold -1.
     */
    private var bannerRefreshInterval = -1
    private var interstitialInterval = -1
    private var loadMode = -1
    /**
     * Replaced only while CAS.manager is null; see setTestDeviceIds.
     */
    private var testDeviceIds: Set<String> = HashSet()
    /**
     * Null means the app never chose; isCollectAnalytics reports null as false.
     */
    private var collectAnalytics: Boolean? = null
    /**
     * Null means the app never chose; isAllowInterForRewarded reports null as true.
     */
    private var allowInterForRewarded: Boolean? = null

    override fun updateLastSessionTime() {
        // Records the current wall-clock time in milliseconds as the interstitial last-shown time.
        InterstitialContent.getLastShownTime().set(System.currentTimeMillis())
    }

    override fun setLoggingEnabled(value: Boolean) {
        SdkCore.setDebugMode(value)
    }

    override fun getGdprConsent(): Int {
        return SdkCore.privacySettings.gdprStatus
    }

    override fun setGdprConsent(value: Int) {
        // The log maps 1 to accepted, 2 to denied and anything else to undefined. The value itself
        // is stored unchanged, so numbers outside 1..2 still reach privacySettings.
        if (SdkCore.isDebugMode) Log.d(
            "CAS", "GDPR User consent ${
                when (value) {
                    1 -> "accepted"
                    2 -> "denied"
                    else -> "undefined"
                }
            }"
        )

        SdkCore.privacySettings.gdprStatus = value

        // The in-memory status changes first and is then persisted under "privacy_gdpr".
        SdkCore.privacySettings.saveIntPref("privacy_gdpr", value)
    }

    override fun getCcpaConsent(): Int {
        return SdkCore.privacySettings.ccpaStatus
    }

    override fun setCcpaConsent(value: Int) {
        // In this log, 1 means opted out of sale and 2 means opted in; any other value is stored
        // as given.
        if (SdkCore.isDebugMode) Log.d(
            "CAS", "CCPA User opt ${
                when (value) {
                    1 -> "OUT sale"
                    2 -> "IN sale"
                    else -> "undefined"
                }
            }"
        )

        SdkCore.privacySettings.ccpaStatus = value

        SdkCore.privacySettings.saveIntPref("privacy_ccpa", value)
    }

    override fun getChildrenTag(): Int {
        return SdkCore.privacySettings.coppaStatus
    }

    override fun setChildrenTag(value: Int) {
        // In this log, 1 tags the audience as children and 2 as not children; other values log as
        // undefined.
        if (SdkCore.isDebugMode) Log.d(
            "CAS", "User data privacy set tagged for ${
                when (value) {
                    1 -> "Children"
                    2 -> "NOT Children"
                    else -> "Undefined"
                }
            } audience"
        )
        SdkCore.privacySettings.coppaStatus = value

        SdkCore.privacySettings.saveIntPref("privacy_coppa", value)
    }

    override fun setLoadMode(value: Int) {
        // Stored without clamping; getLoadMode turns any negative value into 2.
        loadMode = value
    }

    override fun isCollectAnalytics(): Boolean {
        // Null (unset) and false both give false.
        return collectAnalytics == true
    }

    override fun setCollectAnalytics(value: Boolean) {
        collectAnalytics = value
    }

    override fun setMuted(value: Boolean) {
        // The equality check skips the log and the MediationManager call when the value is
        // unchanged.
        if (muted != value) {
            muted = value
            if (SdkCore.isDebugMode) Log.d("CAS", "Mute ad changed to $value")
            MediationManager.updateMuteSounds(value)
        }
    }

    override fun isMuted(): Boolean {
        return muted
    }

    override fun getLoadMode(): Int {
        // Unset -1 gives 2, and 0 stays 0.
        return if (loadMode < 0) 2 else loadMode
    }

    override fun setBannerRefreshInterval(value: Int) {
        // Zero and negatives clamp to 0, so -5 gives 0 and 45 stays 45. Either way the field
        // leaves -1, and the getter stops substituting 30.
        bannerRefreshInterval = if (value <= 0) 0 else value
    }

    override fun getBannerRefreshInterval(): Int {
        // Only a negative field, either never set or restored as -1 from prefs, gives 30. An
        // explicit 0 is returned as 0.
        return if (bannerRefreshInterval < 0) 30 else bannerRefreshInterval
    }

    override fun getInterstitialInterval(): Int {
        return if (interstitialInterval < 0) 0 else interstitialInterval
    }

    override fun setInterstitialInterval(value: Int) {
        // Clamps like the banner setter: -3 becomes 0 and 60 stays 60.
        interstitialInterval = if (value <= 0) 0 else value
    }

    override fun isLogEnabled(): Boolean {
        return SdkCore.isDebugMode
    }

    override fun setTestDeviceIds(value: Set<String>) {
        // Once a manager exists the IDs are frozen. The call only logs an error, and the earlier
        // set stays.
        if (CAS.manager == null) {
            testDeviceIds = value
        } else {
            Log.e("CAS", "Test device IDs cannot be applied after initialization MediationManager!")
        }
    }

    override fun getTestDeviceIds(): Set<String> {
        return testDeviceIds
    }

    override fun setAllowInterForRewarded(value: Boolean) {
        allowInterForRewarded = value
    }

    override fun isAllowInterForRewarded(): Boolean {
        // Only an explicit false disables it; null and true both return true.
        return allowInterForRewarded != false
    }

    /**
     * Runs once remote config is available. Each branch either takes the remote value, saves the
     * app-set value or restores a stored one. A Throwable is caught and logged, never rethrown.
     * Fields changed before the failure stay changed, but the pending preference edits are never
     * applied.
     */
    internal fun applyRemoteSettings(context: Context, data: RemoteConfig) {
        try {
            val srcPrefs = context.getPrefs()
            val dstPrefs = srcPrefs.edit()
            // Restoring from stored prefs happens only when this is true. Otherwise unset fields
            // keep -1 or null.
            val prefsUpToDate = dstPrefs.checkPrefsVersion(srcPrefs)

            // Priority order: a remote value wins, then an app-set value (which is persisted),
            // then the stored value, restored only when prefsUpToDate is true.
            if (data.bannerInterval > -1) {
                // Goes through the setter, so a remote value is clamped to zero or above. It is
                // not written to prefs in this branch.
                setBannerRefreshInterval(data.bannerInterval)
                if (SdkCore.isDebugMode) {
                    Log.d(
                        "CAS", "The interval display Banner between load next Ad " +
                                "changed to ${data.bannerInterval} seconds by Remote Settings"
                    )
                }
            } else if (bannerRefreshInterval > -1) {
                // Saved so that a later launch with no remote value can restore it.
                dstPrefs.putInt("pref_banner_refresh", bannerRefreshInterval)
            } else if (prefsUpToDate) {
                // This is assigned directly, so a missing key keeps -1, which the getter still
                // reports as 30.
                bannerRefreshInterval = srcPrefs.getInt("pref_banner_refresh", -1)
            }

            if (data.interstitialInterval > -1) {
                setInterstitialInterval(data.interstitialInterval)
                if (SdkCore.isDebugMode) {
                    Log.d(
                        "CAS", "The interval between impressions Interstitial Ad " +
                                "changed to ${data.interstitialInterval} seconds by Remote Settings"
                    )
                }
            } else if (interstitialInterval > -1) {
                dstPrefs.putInt("pref_inter_interval", interstitialInterval)
            } else if (prefsUpToDate) {
                // As with the banner, a missing key restores -1, and the getter then reports 0.
                interstitialInterval = srcPrefs.getInt("pref_inter_interval", -1)
            }

            // Load mode has no remote source: an app-set value is saved, otherwise the stored one
            // is restored.
            if (loadMode > -1) {
                dstPrefs.putInt("pref_load_mode", loadMode)
            } else if (prefsUpToDate) {
                loadMode = srcPrefs.getInt("pref_load_mode", -1)
            }

            // A non-null result is the stored value to restore
            dstPrefs.putBooleanOrGet(
                srcPrefs, "pref_collect_analytics",
                collectAnalytics
            )?.let {
                if (prefsUpToDate) collectAnalytics = it
            }

            dstPrefs.putBooleanOrGet(
                srcPrefs, "pref_allow_inter_for_rew",
                allowInterForRewarded
            )?.let {
                if (prefsUpToDate) allowInterForRewarded = it
            }

            // None of the puts above reach the stored prefs until this single call.
            dstPrefs.apply()
        } catch (e: Throwable) {
            ErrorLogger.log(e, LogMessage.build("Edit CAS Prefs failed", ": "), "CAS", e)
        }
    }
}
