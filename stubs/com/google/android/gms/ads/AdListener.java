// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void onAdClicked() {}
  public void onAdFailedToLoad(LoadAdError error) {}
  public void onAdLoaded() {}
}
