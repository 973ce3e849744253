package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.RemoteConfig
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.impl.BannerInternal

/**
 * Banner mediation of one size.
 */
class BannerMediation(
    type: AdType,
    settings: RemoteConfig,
    weights: FloatArray,
    size: AdSize2
) : MediationController(type, settings, weights, size) {

    internal fun bindView(container: BannerInternal, content: BannerContent?) {
    }

    fun withBannerSettings(settings: RemoteConfig, weights: FloatArray): BannerMediation =
        inherit(BannerMediation(adType, settings, weights, getAdSize()!!))

    fun updateSize(size: AdSize2) {
    }
}
