// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
// Not SDK API: helpers shared by the stand-in loads and shows.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class StandIn {
  private static final AtomicInteger COUNTER = new AtomicInteger();
  private static final String DOMAIN = "com.google.android.gms.ads";

  private StandIn() {}

  /** Runs r later on the main looper (under Robolectric: when the main looper idles). */
  public static void post(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }

  /** Null when the unit fills; an error when its id contains "nofill" or "neterror". */
  public static LoadAdError loadError(String adUnit) {
    String unit = String.valueOf(adUnit);
    if (unit.contains("nofill")) return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill", DOMAIN);
    if (unit.contains("neterror")) return new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error", DOMAIN);
    return null;
  }

  public static ResponseInfo newResponse() {
    return new ResponseInfo("stand-in-response-" + COUNTER.incrementAndGet());
  }

  /** One impression's paid event: 1500 micros (USD 1.50 CPM). */
  public static void paid(OnPaidEventListener listener) {
    if (listener != null) listener.onPaidEvent(new AdValue(1500L));
  }

  /** Posts the load result of a full-screen ad. */
  public static <T> void load(String adUnit, AdLoadCallback<T> callback, Supplier<T> make) {
    post(() -> {
      LoadAdError error = loadError(adUnit);
      if (error != null) callback.onAdFailedToLoad(error);
      else callback.onAdLoaded(make.get());
    });
  }

  /** Base of the full-screen ads. show() acts as if the user closed the ad at once; a second show fails. */
  public abstract static class FullScreenAd {
    private final ResponseInfo info = newResponse();
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    public ResponseInfo getResponseInfo() { return info; }
    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { paidListener = listener; }

    public void show(Activity activity) {
      final boolean again = shown;
      shown = true;
      post(() -> {
        FullScreenContentCallback c = callback;
        if (again) {
          if (c != null) c.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown", DOMAIN));
          return;
        }
        if (c != null) c.onAdImpression();
        paid(paidListener);
        if (c != null) c.onAdDismissedFullScreenContent();
      });
    }
  }
}
