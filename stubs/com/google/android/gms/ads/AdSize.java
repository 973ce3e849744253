// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size; the stand-in's views do not read it. */
public final class AdSize {
  public static final AdSize BANNER = new AdSize();
  public static final AdSize LEADERBOARD = new AdSize();
  public static final AdSize MEDIUM_RECTANGLE = new AdSize();

  private AdSize() {}

  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
    return new AdSize();
  }

  public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
    return new AdSize();
  }
}
