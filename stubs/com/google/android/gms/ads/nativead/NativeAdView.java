// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** Asset-view registration is a no-op in the stand-in. */
public class NativeAdView extends FrameLayout {
  public NativeAdView(Context context) {
    super(context);
  }

  public void setNativeAd(NativeAd ad) {}
  public void setHeadlineView(View view) {}
  public void setBodyView(View view) {}
  public void setCallToActionView(View view) {}
  public void setIconView(View view) {}
  public void setMediaView(MediaView view) {}
}
