package com.cleversolutions.ads.mediation

/**
 * Thrown by a network adapter when an agent cannot be created with the given settings.
 */
open class MediationException(message: String?) : Exception(message)
