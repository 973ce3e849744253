package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.Ad

/**
 * Agent of an App Open ad.
 */
interface AppOpenAgent : Ad {
    fun isReady(): Boolean
}
