// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
  public AdView(Context context) {
    super(context);
  }

  /** Pending and later load results are dropped. */
  public void destroy() {
    destroyed = true;
  }
}
