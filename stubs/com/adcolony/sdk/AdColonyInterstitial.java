// Stand-in for the AdColony SDK, written for this library's tests and example.
package com.adcolony.sdk;

/** A filled full-screen ad, shown once. */
public class AdColonyInterstitial {
    private final String zoneId;
    private AdColonyInterstitialListener listener;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    /**
     * Shows the ad as if watched and closed: opened, then the reward to the listener set by
     * {@link AdColony#setRewardListener}, then closed. False when already shown or destroyed.
     */
    public boolean show() {
        AdColonyInterstitialListener l = listener;
        if (l == null) return false;
        listener = null;
        AdColony.post(() -> {
            l.onOpened(this);
            AdColonyRewardListener r = AdColony.rewardListener;
            if (r != null) r.onReward(new AdColonyReward(zoneId));
            l.onClosed(this);
        });
        return true;
    }

    public boolean destroy() {
        boolean had = listener != null;
        listener = null;
        return had;
    }
}
