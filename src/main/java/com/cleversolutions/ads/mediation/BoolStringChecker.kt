/*
 * Per-network GDPR, CCPA and COPPA consent lookups, each returning a nullable Boolean.
 */
package com.cleversolutions.ads.mediation

interface BoolStringChecker {

    fun getGdprConsent(net: String): Boolean?

    fun getCcpaConsent(net: String): Boolean?

    fun getCoppaConsent(net: String): Boolean?

}
