package com.cleversolutions.internal.impl;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdManager;
import com.cleversolutions.ads.AdSize2;
import com.cleversolutions.basement.BackgroundExecutor;
import com.cleversolutions.internal.DeviceUtils;
import com.cleversolutions.internal.content.BannerContent;
import com.cleversolutions.internal.content.CallbackRunner;

/**
 * The view container of a banner ad of one size. Placed in a layout, it shows the banner ads of
 * its manager while it is visible, and hides its ad when it is hidden or detached from the window.
 */
public class BannerInternal extends FrameLayout {
    private AdSize2 size;
    private final AdManager manager;
    private AdCallback callback;
    private volatile BannerContent content;

    public BannerInternal(Context context, AdSize2 size, AdManager manager) {
        super(context);
        this.size = size;
        this.manager = manager;
    }

    public AdSize2 getSize() {
        return size;
    }

    /**
     * Changes the size of the ads: the banner mediation of the old size moves to the new one. The
     * shown ad of the old size is replaced at the next refresh or show.
     */
    public void setSize(AdSize2 size) {
        AdSize2 old = this.size;
        this.size = size;
        if (manager instanceof ManagerImpl && !size.equals(old)) {
            ((ManagerImpl) manager).updateBannerSize(old, size);
        }
    }

    public AdCallback getCallback() {
        return callback;
    }

    /**
     * Sets the callback of the ads shown from now on.
     */
    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    /**
     * The ad content placed in this container by its mediation.
     */
    public BannerContent getContent() {
        return content;
    }

    public void setContent(BannerContent content) {
        this.content = content;
    }

    /**
     * Called when the visibility of this view or of a parent changes, and on attach: a shown
     * container asks its manager for an ad, a hidden one hides its ad.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isShown()) {
            if (manager instanceof ManagerImpl) {
                ((ManagerImpl) manager).requestBanner(this, content);
            }
        } else {
            hide();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        hide();
        super.onDetachedFromWindow();
    }

    private void hide() {
        BannerContent current = content;
        if (current != null) {
            // Posted, so that on detach the ad view is removed after this view has left the window
            BackgroundExecutor.INSTANCE.postMain(() -> current.hide(this));
        }
    }

    /**
     * Called when the ad view could not be attached to this container: the callback gets the
     * failure.
     */
    public void onAttachFailed() {
        new CallbackRunner(callback).dispatch(3, DeviceUtils.INSTANCE.getErrorMessage(0));
    }
}
