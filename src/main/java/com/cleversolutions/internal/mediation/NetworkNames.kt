package com.cleversolutions.internal.mediation

/**
 * Keys of the network names in the mediation extras.
 */
object NetworkNames {
    fun toKey(net: String): String = net.lowercase()
}
