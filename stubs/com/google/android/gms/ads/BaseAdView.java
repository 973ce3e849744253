// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

/** Loads post onAdLoaded (or onAdFailedToLoad); a click on the view is an ad click. */
public class BaseAdView extends ViewGroup {
  private AdSize adSize;
  private String adUnitId;
  private AdListener listener;
  private OnPaidEventListener paidListener;
  private ResponseInfo responseInfo;
  boolean destroyed;

  public BaseAdView(Context context) {
    super(context);
    setOnClickListener(v -> {
      if (listener != null) listener.onAdClicked();
    });
  }

  /**
   * Checks neither the ad size nor the unit id, unlike the SDK, which throws IllegalStateException
   * when either is unset before loading.
   */
  public void loadAd(AdRequest request) {
    final String unit = adUnitId;
    StandIn.post(() -> {
      if (destroyed) return;
      AdListener l = listener;
      LoadAdError error = StandIn.loadError(unit);
      responseInfo = error == null ? StandIn.newResponse() : null;
      if (error != null) {
        if (l != null) l.onAdFailedToLoad(error);
        return;
      }
      if (l != null) l.onAdLoaded();
      StandIn.paid(paidListener);
    });
  }

  public ResponseInfo getResponseInfo() { return responseInfo; }
  public AdSize getAdSize() { return adSize; }
  public void setAdSize(AdSize adSize) { this.adSize = adSize; }
  public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
  public void setAdListener(AdListener listener) { this.listener = listener; }
  public void setOnPaidEventListener(OnPaidEventListener listener) { this.paidListener = listener; }
  public void pause() {}
  public void resume() {}

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(0, 0, r - l, b - t);
  }
}
