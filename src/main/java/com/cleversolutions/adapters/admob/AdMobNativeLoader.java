package com.cleversolutions.adapters.admob;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cleversolutions.ads.AdSize2;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Loads one AdMob native ad for its agent and builds the banner view of the ad. The agent is told
 * of the load, its failure, clicks and paid events.
 */
public final class AdMobNativeLoader extends AdListener
        implements NativeAd.OnNativeAdLoadedListener, OnPaidEventListener {

    private final AdMobNativeAgent agent;
    private NativeAd nativeAd;

    public AdMobNativeLoader(AdMobNativeAgent agent) {
        this.agent = agent;
    }

    /**
     * Starts the load and returns this loader, which keeps the ad once it is loaded.
     */
    public AdMobNativeLoader load(String adUnit, AdRequest request, NativeAdOptions options) {
        new AdLoader.Builder(agent.getContext(), adUnit)
                .forNativeAd(this)
                .withAdListener(this)
                .withNativeAdOptions(options)
                .build()
                .loadAd(request);
        return this;
    }

    @Override
    public void onNativeAdLoaded(NativeAd ad) {
        nativeAd = ad;
        ad.setOnPaidEventListener(this);
        agent.onAdLoaded();
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        AdMobEvents.dispatchLoadError(agent, error);
    }

    @Override
    public void onAdClicked() {
        agent.onAdClicked();
    }

    @Override
    public void onPaidEvent(AdValue value) {
        AdMobEvents.dispatchPaidEvent(agent, value);
    }

    public String getResponseId() {
        NativeAd ad = nativeAd;
        ResponseInfo info = ad != null ? ad.getResponseInfo() : null;
        return info != null ? info.getResponseId() : null;
    }

    public void destroy() {
        NativeAd ad = nativeAd;
        nativeAd = null;
        if (ad != null) {
            ad.destroy();
        }
    }

    /**
     * Builds the view of the loaded ad in the banner size: a row of the icon, the title with the
     * body and the call to action, and below it the media when the size is 250 dp high or more.
     * Returns null before a load.
     */
    public NativeAdView createView(Context context, AdSize2 size) {
        NativeAd ad = nativeAd;
        if (ad == null) {
            return null;
        }
        AdMobNativeAd data = new AdMobNativeAd(ad);
        NativeAdView view = new NativeAdView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(context);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(data.getIcon());
        TextView title = new TextView(context);
        title.setText(data.getTitle());
        TextView body = new TextView(context);
        body.setText(data.getBody());
        Button action = new Button(context);
        action.setText(data.getCallToAction());

        int iconSize = Math.min(size.heightPixels(context), AdSize2.BANNER.heightPixels(context));
        row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        texts.addView(title);
        texts.addView(body);
        row.addView(texts, new LinearLayout.LayoutParams(0, iconSize, 1f));
        row.addView(action);
        layout.addView(row);
        View media = size.getHeight() >= 250 ? data.createView(context) : null;
        if (media != null) {
            layout.addView(media, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            view.setMediaView((MediaView) media);
        }
        view.addView(layout, new FrameLayout.LayoutParams(size.widthPixels(context), size.heightPixels(context)));
        view.setIconView(icon);
        view.setHeadlineView(title);
        view.setBodyView(body);
        view.setCallToActionView(action);
        view.setNativeAd(ad);
        return view;
    }
}
