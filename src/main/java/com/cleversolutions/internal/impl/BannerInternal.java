package com.cleversolutions.internal.impl;

import android.content.Context;
import android.widget.FrameLayout;

import com.cleversolutions.ads.AdSize2;

/**
 * The view container of a banner ad of one size.
 */
public class BannerInternal extends FrameLayout {
    private final AdSize2 size;

    public BannerInternal(Context context, AdSize2 size) {
        super(context);
        this.size = size;
    }

    public AdSize2 getSize() {
        return size;
    }

    /**
     * Called when the ad view could not be attached to this container.
     */
    public void onAttachFailed() {
    }
}
