// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/** Posts onAdFailedToLoad, or onNativeAdLoaded then the ad's paid event. */
public class AdLoader {
  private final String adUnit;
  private final NativeAd.OnNativeAdLoadedListener onLoaded;
  private final AdListener listener;

  AdLoader(Builder b) {
    adUnit = b.adUnit;
    onLoaded = b.onLoaded;
    listener = b.listener;
  }

  /**
   * Ignores the request, so the outcome depends only on the ad unit id through StandIn.loadError,
   * and a loaded ad reports its paid event right after the loaded callback, while the SDK reports
   * paid events only when the ad earns.
   */
  public void loadAd(AdRequest request) {
    StandIn.post(() -> {
      LoadAdError error = StandIn.loadError(adUnit);
      if (error != null) {
        if (listener != null) listener.onAdFailedToLoad(error);
        return;
      }
      Loaded ad = new Loaded();
      if (onLoaded != null) onLoaded.onNativeAdLoaded(ad);
      if (ad.destroyed) return;
      StandIn.paid(ad.paidListener);
    });
  }

  public static class Builder {
    private final String adUnit;
    private NativeAd.OnNativeAdLoadedListener onLoaded;
    private AdListener listener;
    public Builder(Context context, String adUnitId) { adUnit = adUnitId; }
    public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener l) { onLoaded = l; return this; }
    public Builder withAdListener(AdListener l) { listener = l; return this; }
    /**
     * Drops the options, unlike the SDK builder, whose native ad options shape the ad that is
     * loaded.
     */
    public Builder withNativeAdOptions(NativeAdOptions options) { return this; }
    public AdLoader build() { return new AdLoader(this); }
  }

  private static final class Loaded extends NativeAd {
    final ResponseInfo info = StandIn.newResponse();
    OnPaidEventListener paidListener;
    boolean destroyed;

    @Override public String getHeadline() { return "Stand-in headline"; }
    @Override public String getBody() { return "Stand-in body text"; }
    @Override public String getCallToAction() { return "Install"; }
    @Override public Double getStarRating() { return 4.5; }
    @Override public String getStore() { return "Stand-in store"; }
    @Override public String getPrice() { return "Free"; }
    @Override public String getAdvertiser() { return "Stand-in advertiser"; }
    @Override public ResponseInfo getResponseInfo() { return info; }
    @Override public void setOnPaidEventListener(OnPaidEventListener l) { paidListener = l; }
    @Override public void destroy() { destroyed = true; }

    @Override
    public Image getIcon() {
      return new Image() {
        @Override public Drawable getDrawable() { return new ColorDrawable(Color.BLUE); }
        @Override public Uri getUri() { return Uri.parse("https://example.com/stand-in-icon.png"); }
      };
    }

    @Override
    public MediaContent getMediaContent() {
      return new MediaContent() {
        @Override public float getAspectRatio() { return 16f / 9f; }
        @Override public boolean hasVideoContent() { return false; }
        @Override public Drawable getMainImage() { return new ColorDrawable(Color.GRAY); }
      };
    }
  }
}
