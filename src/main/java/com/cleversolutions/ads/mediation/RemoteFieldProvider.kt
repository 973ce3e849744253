package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdSize2
import com.cleversolutions.internal.services.SdkCore

/**
 * Reads a field for a network adapter from the mediation extras: the key is "field_" and the id,
 * with the size in dp and "_port" or "_land" appended when they are given. A more specific key
 * wins; "" when none is set.
 */
class RemoteFieldProvider {
    fun read(fieldId: Int, adSize: AdSize2?, portrait: Boolean, initial: Boolean): String {
        val base = "field_$fieldId"
        val orientation = if (portrait) "_port" else "_land"
        val keys = mutableListOf<String>()
        if (adSize != null) keys.add(base + "_" + adSize.width + "x" + adSize.height + orientation)
        keys.add(base + orientation)
        if (initial) keys.add(base)
        for (key in keys) {
            val value = SdkCore.getMetadataValue(key)
            if (!value.isNullOrEmpty()) return value
        }
        return ""
    }
}
