// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
  private MobileAds() {}

  /** Completes on the main looper. */
  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    StandIn.post(() -> {
      if (listener != null) listener.onInitializationComplete(new InitializationStatus() {});
    });
  }

  public static String getVersion() {
    return "22.1.0";
  }
}
