/*
 * Copies a loaded AdMob native ad's assets into the mediation's native model at construction, and
 * supplies its media as a view. Text, icon, rating, store and price are set directly, and a
 * missing icon gives a null drawable and uri. The aspect ratio, video flag and main image are set
 * only when media content exists.
 */
package com.cleversolutions.adapters.admob;

import android.content.Context;
import android.view.View;

import com.cleversolutions.ads.mediation.NativeAd2;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;

public final class AdMobNativeAd extends NativeAd2 {

    private final NativeAd nativeAd;

    public AdMobNativeAd(NativeAd nativeAd) {
        super();
        this.nativeAd = nativeAd;
        setTitle(nativeAd.getHeadline());
        setBody(nativeAd.getBody());

        setCallToAction(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();
        setIcon(icon != null ? icon.getDrawable() : null);
        setIconUri(icon != null ? icon.getUri() : null);
        setStarRating(nativeAd.getStarRating());

        setAdvertiser(nativeAd.getAdvertiser());
        setStore(nativeAd.getStore());
        setPrice(nativeAd.getPrice());

        MediaContent mediaContent = nativeAd.getMediaContent();
        if (mediaContent != null) {
            setMediaAspectRatio(mediaContent.getAspectRatio());
            setVideo(mediaContent.hasVideoContent());
            setMainImage(mediaContent.getMainImage());
        }
    }

    @Override
    public View createView(Context context) {
        MediaContent mediaContent = nativeAd.getMediaContent();
        MediaView mediaView = null;
        // Without media content no view is made and null is returned. Otherwise each call makes a
        // new MediaView bound to the same content.
        if (mediaContent != null) {
            mediaView = new MediaView(context);
            mediaView.setMediaContent(mediaContent);
        }
        return mediaView;
    }

}
