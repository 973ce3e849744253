// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
  private NativeAdOptions() {}

  public static final class Builder {
    public Builder() {}
    public Builder setVideoOptions(VideoOptions options) { return this; }
    public Builder setAdChoicesPlacement(int placement) { return this; }
    public Builder setRequestMultipleImages(boolean multiple) { return this; }
    public NativeAdOptions build() { return new NativeAdOptions(); }
  }
}
