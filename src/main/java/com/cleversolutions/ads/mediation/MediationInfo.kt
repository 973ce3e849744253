package com.cleversolutions.ads.mediation

import org.json.JSONObject

/**
 * Identifiers of a network for one mediation unit, read by the network adapters.
 */
class MediationInfo(private val data: JSONObject) {

    /**
     * @throws KeyNotFoundException when the network settings have no value for [key].
     */
    fun getString(key: String): String {
        val value = data.optString(key)
        if (value.isEmpty()) throw KeyNotFoundException(key)
        return value
    }

    /**
     * The id of the format of a bid type (1 "banner", 2 "interstitial", 4 "rewarded"), or null
     * for another type.
     * @throws KeyNotFoundException when the network settings have no id for the format.
     */
    fun getFormatId(type: Int): String? = when (type) {
        1 -> "banner"
        2 -> "interstitial"
        4 -> "rewarded"
        else -> null
    }?.let { getString(it) }

    fun optString(key: String, fallback: String): String = data.optString(key, fallback)
}
