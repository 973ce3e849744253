package com.cleversolutions.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

/**
 * Assets of a native ad.
 */
abstract class NativeAdBase {

    private var mainImage: Drawable? = null

    abstract fun getTitle(): String?
    abstract fun getBody(): String?
    abstract fun getCallToAction(): String?
    abstract fun getIcon(): Drawable?
    abstract fun getIconUri(): Uri?
    abstract fun getStarRating(): Double?
    abstract fun getStore(): String?
    abstract fun getPrice(): String?
    abstract fun getAdvertiser(): String?
    abstract fun getMediaView(): View?
    abstract fun isVideo(): Boolean

    /** Aspect ratio of the media content. */
    abstract fun getMediaAspectRatio(): Float
    abstract fun getAdLabel(): String
    abstract fun getDisclaimer(): String?

    fun getMainImage(): Drawable? = mainImage

    open fun setMainImage(value: Drawable?) {
        mainImage = value
    }

    /**
     * Creates the view of the network for this ad, or null if the network has none.
     */
    open fun createView(context: Context): View? = null
}
