// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads.appopen;

import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandIn;

public abstract class AppOpenAd extends StandIn.FullScreenAd {
  AppOpenAd() {}

  public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
    StandIn.load(adUnitId, callback, () -> new AppOpenAd() {});
  }

  public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}
}
