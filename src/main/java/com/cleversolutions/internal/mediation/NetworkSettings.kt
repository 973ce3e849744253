/*
 * Exposes one mediation network's name, key, priority and settings through NetworkInfo2; a null
 * key reads as an empty string, and null settings become a MediationInfo over an empty JSON
 * object.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.NetworkInfo2
import org.json.JSONObject

/**
 * A network of the mediation with its identifiers, as read from the settings.
 */
class NetworkSettings(private val net: String = "") : NetworkInfo2 {
    private val key: String? = null
    private val priority = 0
    private val settings: Map<String, String>? = null

    override fun getNetworkName(): String = net

    override fun getNetworkKey(): String = key ?: ""

    override fun getNetworkPriority(): Int = priority

    override fun getNetworkSettings(): MediationInfo =
        MediationInfo(JSONObject(settings ?: emptyMap<String, String>()))
}
