/*
 * Holds the assets of a native ad: a subclass fills them through the open setters, and the getter
 * overrides required by NativeAdBase hand back exactly what was stored. The setters do no
 * validation, so a null or empty value passes straight through. Any asset never set reads as null,
 * false or its field's default. prepareView is an empty hook for subclasses.
 */
package com.cleversolutions.ads.mediation

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import com.cleversolutions.ads.nativead.NativeAdBase
import com.cleversolutions.ads.nativead.NativeAdView2

abstract class NativeAd2 : NativeAdBase() {

    private var title: String? = null
    private var body: String? = null
    private var callToAction: String? = null
    private var icon: Drawable? = null
    private var iconUri: Uri? = null
    private var adChoicesIcon: Drawable? = null
    private var adChoicesUri: Uri? = null
    private var starRating: Double? = null
    private var store: String? = null
    private var price: String? = null
    private var advertiser: String? = null
    private var mediaView: View? = null
    private var video = false
    /**
     * No setter exists in this class, so getDisclaimer returns null unless a subclass overrides
     * it.
     */
    private var disclaimer: String? = null
    /**
     * The default media aspect ratio is 16:9, about 1.78, until setMediaAspectRatio replaces it.
     */
    private var mediaAspectRatio = 16f / 9
    /**
     * Label returned by getAdLabel; nothing in this class changes it from "Ad".
     */
    private var adLabel = "Ad"

    /**
     * Receives the NativeAdView2 layout; the default does nothing, so a subclass overrides it to
     * act on that layout.
     */
    open fun prepareView(layout: NativeAdView2) {}

    open fun setTitle(value: String?) {
        title = value
    }
    open fun setBody(value: String?) {
        body = value
    }
    open fun setCallToAction(value: String?) {
        callToAction = value
    }
    open fun setIcon(value: Drawable?) {
        icon = value
    }
    open fun setIconUri(value: Uri?) {
        iconUri = value
    }
    /**
     * The value is stored without a range check, and passing null clears it.
     */
    open fun setStarRating(value: Double?) {
        starRating = value
    }
    open fun setStore(value: String?) {
        store = value
    }
    open fun setPrice(value: String?) {
        price = value
    }
    open fun setAdvertiser(value: String?) {
        advertiser = value
    }
    open fun setMediaView(value: View?) {
        mediaView = value
    }
    open fun setVideo(value: Boolean) {
        video = value
    }
    /**
     * Stored as given with no check, so a zero or negative ratio reaches getMediaAspectRatio
     * unchanged.
     */
    open fun setMediaAspectRatio(value: Float) {
        mediaAspectRatio = value
    }
    open fun setAdChoicesIcon(value: Drawable?) {
        adChoicesIcon = value
    }
    open fun setAdChoicesUri(value: Uri?) {
        adChoicesUri = value
    }

    override fun getTitle(): String? = title
    override fun getBody(): String? = body
    override fun getCallToAction(): String? = callToAction
    override fun getIcon(): Drawable? = icon
    override fun getIconUri(): Uri? = iconUri
    override fun getStarRating(): Double? = starRating
    override fun getStore(): String? = store
    override fun getPrice(): String? = price
    override fun getAdvertiser(): String? = advertiser
    override fun getMediaView(): View? = mediaView
    /**
     * Returns false until setVideo(true) is called.
     */
    override fun isVideo(): Boolean = video
    override fun getMediaAspectRatio(): Float = mediaAspectRatio
    override fun getAdLabel(): String = adLabel
    override fun getDisclaimer(): String? = disclaimer

}
