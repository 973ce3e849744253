// Stand-in for the myTarget SDK, written for this library's tests and example.
package com.my.target.nativeads.banners;

import com.my.target.common.images.ImageData;

/** Texts and images of a loaded native ad. */
public class NativeAdBanner {
    public final String title, description, ctaText;
    public final ImageData icon;

    public NativeAdBanner(String title, String description, String ctaText, ImageData icon) {
        this.title = title;
        this.description = description;
        this.ctaText = ctaText;
        this.icon = icon;
    }
}
