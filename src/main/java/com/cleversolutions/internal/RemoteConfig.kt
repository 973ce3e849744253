package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.internal.impl.ManagerImpl
import com.cleversolutions.internal.mediation.NetworkSettings
import com.cleversolutions.internal.services.getPrefs
import com.cleversolutions.internal.services.isExpired
import com.google.gson.Gson

/**
 * Settings of a manager from the settings server. Intervals are in seconds, -1 when not set.
 */
class RemoteConfig {
    /** Network names of the waterfall units, in order. */
    var networks: Array<String> = emptyArray()
    /** Identifiers of the units, by network name: the n-th entry of a network is its n-th unit. */
    var mediationData: Array<NetworkSettings>? = null
    var networkExtras: Map<String, String>? = null
    var interstitialWeights = FloatArray(0)
    var bannerWeights = FloatArray(0)
    var rewardedWeights = FloatArray(0)

    var loadTimeout = 0
    var analyticsMask = 4
    var hiddenImpressionPercent = -1
    var privacyPolicy: String? = null
    var privacyFlags = 0
    var adsAllowedFlag = 0
    var ip: String? = null
    var countryCode: String? = null
    var countryCode2: String? = null
    var appName: String? = null
    var bannerInterval = -1
    var interstitialInterval = -1
    var loadTime: String? = null
    var loadMode = 0
    var flags = 0
    var testFlags = 0
    var versionCode = 0
    var adSizes = 0
    var cacheMode = 0
    var rewardDelay = 0
    var trackingKey: String? = null

    @Transient
    var cached = false

    companion object {
        private const val CACHE_HOURS = 24L

        /**
         * The settings stored for the manager by [save] with [cached] set, or new settings when
         * none are stored or they are older than a day.
         */
        internal fun restore(context: Context, manager: ManagerImpl): RemoteConfig {
            val prefs = context.getPrefs()
            val key = "rs_" + manager.managerId
            if (!prefs.isExpired(key + "_time", CACHE_HOURS)) {
                try {
                    val json = prefs.getString(key, null)
                    if (json != null) {
                        return Gson().fromJson(json, RemoteConfig::class.java).apply { cached = true }
                    }
                } catch (_: Throwable) {
                }
            }
            return RemoteConfig()
        }

        internal fun save(context: Context, managerId: String, json: String) {
            context.getPrefs().edit()
                .putString("rs_$managerId", json)
                .putString("rs_${managerId}_time", System.currentTimeMillis().toString())
                .apply()
        }
    }
}
