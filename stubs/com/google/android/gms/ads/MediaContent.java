// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {
  float getAspectRatio();
  boolean hasVideoContent();
  Drawable getMainImage();
}
