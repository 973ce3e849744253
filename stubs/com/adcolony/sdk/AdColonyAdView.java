// Stand-in for the AdColony SDK, written for this library's tests and example.
package com.adcolony.sdk;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A filled banner. It reports its impression when attached and a click when clicked. */
public class AdColonyAdView extends FrameLayout {
    private final String zoneId;
    private final AdColonyAdSize size;
    private AdColonyAdViewListener listener;
    private boolean shown;

    AdColonyAdView(Context context, String zoneId, AdColonyAdSize size, AdColonyAdViewListener listener) {
        super(context);
        this.zoneId = zoneId;
        this.size = size;
        this.listener = listener;
        float d = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.getWidth() * d), (int) (size.getHeight() * d)));
        setOnClickListener(v -> {
            if (this.listener != null) this.listener.onClicked(this);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!shown && listener != null) {
            shown = true;
            listener.onShow(this);
        }
    }

    public String getZoneId() {
        return zoneId;
    }

    public AdColonyAdSize getAdSize() {
        return size;
    }

    /** Detaches the view and stops its callbacks; false when already destroyed. */
    public boolean destroy() {
        if (listener == null) return false;
        listener = null;
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        return true;
    }
}
