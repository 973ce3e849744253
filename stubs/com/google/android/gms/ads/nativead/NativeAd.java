// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/** The loaded stand-in is made by AdLoader. */
public abstract class NativeAd {
  public abstract String getHeadline();
  public abstract String getBody();
  public abstract String getCallToAction();
  public abstract Image getIcon();
  public abstract Double getStarRating();
  public abstract String getStore();
  public abstract String getPrice();
  public abstract String getAdvertiser();
  public abstract MediaContent getMediaContent();
  public abstract ResponseInfo getResponseInfo();
  public abstract void setOnPaidEventListener(OnPaidEventListener listener);
  public abstract void destroy();

  /**
   * Unlike the Image class of the Google Mobile Ads SDK, which also declares getScale(), this stub
   * declares only the drawable and the URI.
   */
  public abstract static class Image {
    public abstract Drawable getDrawable();
    public abstract Uri getUri();
  }

  public interface OnNativeAdLoadedListener {
    void onNativeAdLoaded(NativeAd ad);
  }
}
