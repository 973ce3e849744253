// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.google.android.gms.ads.MediaContent;

/** Shows the main image of the media content. */
public class MediaView extends FrameLayout {
  public MediaView(Context context) {
    super(context);
  }

  public void setMediaContent(MediaContent content) {
    removeAllViews();
    if (content != null && content.getMainImage() != null) {
      ImageView image = new ImageView(getContext());
      image.setImageDrawable(content.getMainImage());
      addView(image);
    }
  }
}
