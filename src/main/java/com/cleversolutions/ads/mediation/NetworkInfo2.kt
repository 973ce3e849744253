package com.cleversolutions.ads.mediation

import org.json.JSONException

/**
 * Interface providing basic information about an ad network.
 */
interface NetworkInfo2 {

    /** Returns the name of the ad network. */
    fun getNetworkName(): String

    /** Returns the network key. */
    fun getNetworkKey(): String

    /** Returns the priority. */
    fun getNetworkPriority(): Int

    /**
     * Returns the network settings.
     */
    @Throws(JSONException::class)
    fun getNetworkSettings(): MediationInfo

}
