package com.cleversolutions.ads

/**
 * Result of a manager initialization.
 *
 * @property error null on success, otherwise the reason of the failure.
 * @property manager the manager that was initialized.
 * @property loadTime time of the settings of the manager, if known.
 * @property isConsentRequired true when the settings ask for a consent flow.
 */
class AdRequest2(
    val error: String?,
    val manager: AdManager,
    val loadTime: String?,
    val isConsentRequired: Boolean
)
