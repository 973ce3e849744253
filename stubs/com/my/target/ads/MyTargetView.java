// Stand-in for the myTarget SDK, written for this library's tests and example.
package com.my.target.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** The view of a loaded banner; it runs the attach action once when first attached. */
public class MyTargetView extends FrameLayout {
    public static final class AdSize {
        public static final AdSize ADSIZE_320x50 = new AdSize(320, 50);
        public static final AdSize ADSIZE_300x250 = new AdSize(300, 250);
        public static final AdSize ADSIZE_728x90 = new AdSize(728, 90);

        private final int width, height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private Runnable onAttach;

    public MyTargetView(Context context, AdSize size, Runnable onAttach) {
        super(context);
        this.onAttach = onAttach;
        if (size != null) {
            float d = getResources().getDisplayMetrics().density;
            setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * d), (int) (size.height * d)));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Runnable r = onAttach;
        onAttach = null;
        if (r != null) r.run();
    }
}
