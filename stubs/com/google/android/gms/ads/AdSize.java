// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
  public static final AdSize BANNER = new AdSize(320, 50);
  public static final AdSize LEADERBOARD = new AdSize(728, 90);
  public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

  private final int width, height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() { return width; }
  public int getHeight() { return height; }

  /** Stand-in rule: height is 15% of the width (dp), kept within 50..90. */
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
    return new AdSize(width, Math.max(50, Math.min(90, Math.round(width * 0.15f))));
  }

  /** Stand-in rule: the full width and the max height, at least 32. */
  public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
    return new AdSize(width, Math.max(32, maxHeight));
  }
}
