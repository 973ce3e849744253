// Stand-in for the Vungle SDK, written for this library's tests and example.
package com.vungle.warren;

import android.app.ActivityThread;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/** A loaded banner view; a click on it is reported as an ad click. */
public class VungleBanner extends RelativeLayout {
    private final String placementId;
    private PlayAdCallback callback;
    private boolean rendered;

    VungleBanner(String placementId, AdConfig.AdSize size, PlayAdCallback callback) {
        super(ActivityThread.currentApplication());
        this.placementId = placementId;
        this.callback = callback;
        float d = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * d), (int) (size.height * d)));
        setOnClickListener(v -> {
            if (this.callback != null) this.callback.onAdClick(placementId);
        });
    }

    public void setAdVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void disableLifeCycleManagement(boolean disable) {
    }

    /** Renders the banner: reports its start and impression once. */
    public void a() {
        if (rendered || callback == null) return;
        rendered = true;
        PlayAdCallback cb = callback;
        Vungle.post(() -> {
            cb.creativeId("creative-" + placementId);
            cb.onAdStart(placementId);
            cb.onAdViewed(placementId);
        });
    }

    /** Finishes the banner: detaches it and reports its end; later calls do nothing. */
    public void b() {
        PlayAdCallback cb = callback;
        callback = null;
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (cb != null) Vungle.post(() -> cb.onAdEnd(placementId));
    }
}
