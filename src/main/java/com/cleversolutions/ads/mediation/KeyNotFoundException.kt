package com.cleversolutions.ads.mediation

/**
 * Thrown when no ID is found for a key.
 */
class KeyNotFoundException(key: String) : Exception("ID not found with key $key")
