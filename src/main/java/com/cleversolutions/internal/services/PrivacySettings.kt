/*
 * Holds the GDPR, CCPA and COPPA statuses and answers per-network consent queries from them. Each
 * status is an int: -1 means not yet set (GDPR and CCPA only) and 0 means unknown. The getters map
 * 1 to true and 2 to false; for CCPA, setConsent stores 1 on rejection. Statuses come from the
 * app, from SharedPreferences via syncPrivacyPrefs, and from RemoteConfig via applyRemoteData. The
 * compute functions merge them with the server policy, and a per-network metadata value overrides
 * the result.
 */
package com.cleversolutions.internal.services

import android.content.SharedPreferences
import android.util.Log
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessage
import com.cleversolutions.ads.mediation.BoolStringChecker
import com.cleversolutions.internal.RemoteConfig
import com.cleversolutions.internal.mediation.NetworkNames

class PrivacySettings : BoolStringChecker {

    /**
     * 1 blocks ads in applyRemoteData and pushes the computed GDPR status to 2 and CCPA status to
     * 1 when nothing earlier in those checks decides.
     */
    var coppaStatus = 0

    // Server privacy policy: "force", "none", "gdpr" or "ccpa"
    var privacyPolicy: String? = null
        private set

    /**
     * Metadata under the network key plus "_gdpr" wins. Otherwise the computed status maps 1 to
     * true, 2 to false and 0 to null.
     */
    override fun getGdprConsent(net: String): Boolean? {
        return readBoolMetadata(NetworkNames.toKey(net) + "_gdpr")
            ?: when (computeGdprStatus()) {
                1 -> true
                2 -> false
                else -> null
            }
    }

    override fun getCcpaConsent(net: String): Boolean? {
        return readBoolMetadata(NetworkNames.toKey(net) + "_ccpa")
            ?: when (computeCcpaStatus()) {
                1 -> true
                2 -> false
                else -> null
            }
    }

    override fun getCoppaConsent(net: String): Boolean? {
        when (coppaStatus) {
            1 -> return true
            2 -> return false
        }
        return null
    }

    /**
     * -1 means not set yet, so syncPrivacyPrefs loads the stored value; any other value gets
     * written back.
     */
    var gdprStatus = -1

    var ccpaStatus = -1

    val isAdsAllowed get() = adsAllowed

    private var adsAllowed = true

    /**
     * Checks run in order. Explicit consent or the "force" policy gives 1. The "none" or "ccpa"
     * policy gives 0. COPPA 1 gives 2. Otherwise the stored status is used, with -1 read as 0. For
     * example, gdprStatus 2 gives 2 under policy "gdpr" but 0 under "ccpa".
     */
    fun computeGdprStatus(): Int {
        if (gdprStatus == 1 || privacyPolicy == "force") return 1
        if (privacyPolicy == "none" || privacyPolicy == "ccpa") return 0
        if (coppaStatus == 1) return 2 // Disable tracking if coppa know
        return if (gdprStatus != -1) gdprStatus else 0
    }

    /**
     * Same order as computeGdprStatus, except the forced value is 2. For example, ccpaStatus 1
     * under policy "force" still returns 2.
     */
    fun computeCcpaStatus(): Int {
        if (ccpaStatus == 2 || privacyPolicy == "force") return 2
        if (privacyPolicy == "none" || privacyPolicy == "gdpr") return 0
        if (coppaStatus == 1) return 1
        return if (ccpaStatus != -1) ccpaStatus else 0
    }

    /**
     * The caller must apply editPref. COPPA uses 0 rather than -1 as its unset value, so a COPPA
     * status of 0 is never written back.
     */
    fun syncPrivacyPrefs(pref: SharedPreferences, editPref: SharedPreferences.Editor) {
        if (gdprStatus == -1) {
            gdprStatus = pref.getInt("privacy_gdpr", 0)
        } else {
            editPref.putInt("privacy_gdpr", gdprStatus)
        }
        if (ccpaStatus == -1) {
            ccpaStatus = pref.getInt("privacy_ccpa", 0)
        } else {
            editPref.putInt("privacy_ccpa", ccpaStatus)
        }
        if (coppaStatus == 0) {
            coppaStatus = pref.getInt("privacy_coppa", 0)
        } else {
            editPref.putInt("privacy_coppa", coppaStatus)
        }
    }

    /*---------------------------------INTERNAL CALLBACKS-------------------------------*/

    fun saveIntPref(key: String, value: Int) {
        // Does nothing when no context is available.
        SdkCore.service.contextOrNull?.let { context ->
            try {
                with(context.getPrefs().edit()) {
                    putInt(key, value)
                    apply()
                }
            } catch (t: Throwable) {
                ErrorLogger.log(t, LogMessage.build("Edit CAS Prefs failed", ": "), "CAS", t)
            }
        }
    }

    /**
     * Updates both statuses in memory and persists them in a separate editor.
     */
    fun setConsent(authorized: Boolean) {
        gdprStatus = if (authorized) 1 else 2           /* 2 = rejected */
        ccpaStatus = if (authorized) 2 else 1           /* 1 = rejected */
        SdkCore.service.contextOrNull?.let { context ->
            try {
                with(context.getPrefs().edit()) {
                    putInt("privacy_gdpr", gdprStatus)
                    putInt("privacy_ccpa", ccpaStatus)
                    apply()
                }
            } catch (t: Throwable) {
                ErrorLogger.log(t, LogMessage.build("Edit CAS Prefs failed", ": "), "CAS", t)
            }
        }
    }

    fun applyRemoteData(data: RemoteConfig) {
        // Privacy policy & server COPPA flags
        data.privacyPolicy?.let {
            if (SdkCore.isDebugMode) {
                Log.d("CAS", "Server apply privacy policy: $it")
            }
            privacyPolicy = it
        }
        // Bit 1 says the server sends a COPPA value and bit 2 gives it, so flags 3 give 1 and
        // flags 1 give 2. Bits 4 and 8 work the same for CCPA, so flags 12 give 1. Server values
        // only fill statuses that are still 0, so statuses set locally are kept.
        val flags = data.privacyFlags
        if (coppaStatus == 0 && (flags and 1) == 1) {
            coppaStatus = if ((flags and 2) == 2) 1 else 2 // 2 = rejected
        }

        if (ccpaStatus == 0 && (flags and 4) == 4) {
            ccpaStatus = if ((flags and 8) == 8) 1 else 2 // 1 = rejected
        }

        // Ads are allowed only when the server flag is exactly 1, COPPA is not 1, and GDPR status
        // is not 2 (rejected).
        adsAllowed = data.adsAllowedFlag == 1 && coppaStatus != 1 && gdprStatus != 2
    }

    /**
     * "1" or "true" in any case gives true. Any other present value gives false, and an absent key
     * gives null.
     */
    private fun readBoolMetadata(key: String): Boolean? {
        return SdkCore.getMetadataValue(key)?.let { objValue ->
            objValue == "1" || objValue.toBoolean()
        }
    }
}
