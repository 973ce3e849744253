package com.cleversolutions.ads

/**
 * Consent flow options passed to [com.cleversolutions.ads.android.CAS.ManagerBuilder.withConsentFlow].
 */
class ConsentFlow
