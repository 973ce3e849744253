// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads.interstitial;

import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandIn;

public abstract class InterstitialAd extends StandIn.FullScreenAd {
  InterstitialAd() {}

  public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
    StandIn.load(adUnitId, callback, () -> new InterstitialAd() {});
  }
}
