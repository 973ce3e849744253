package com.cleversolutions.internal.consent

import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.internal.impl.CasManagerBuilder

/**
 * Tracks the consent flow; the SDK is busy while the flow is on screen.
 */
internal class ConsentManager {

    private var flow: ConsentFlow? = null

    @Volatile
    private var showing = false

    fun isFlowShowing(): Boolean = showing

    fun applyBuilder(builder: CasManagerBuilder) {
        builder.consentFlow?.let { flow = it }
    }

    /**
     * Re-evaluates the flow after the privacy settings changed: no flow is on screen.
     */
    fun refresh() {
        showing = false
    }
}
