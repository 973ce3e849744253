// Stand-in for the AdColony SDK, written for this library's tests and example.
package com.adcolony.sdk;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A filled banner. It reports a click when clicked. */
public class AdColonyAdView extends FrameLayout {
    private AdColonyAdViewListener listener;

    AdColonyAdView(Context context, AdColonyAdSize size, AdColonyAdViewListener listener) {
        super(context);
        this.listener = listener;
        float d = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * d), (int) (size.height * d)));
        setOnClickListener(v -> {
            if (this.listener != null) this.listener.onClicked(this);
        });
    }

    /** Detaches the view and stops its callbacks; false when already destroyed. */
    public boolean destroy() {
        if (listener == null) return false;
        listener = null;
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        return true;
    }
}
