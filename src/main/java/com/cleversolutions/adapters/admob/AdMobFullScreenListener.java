/*
 * Translates full-screen ad callbacks into calls on one mediation agent. Clicks and impressions
 * are forwarded, dismissal ends the content, a show failure reports the error's text, and paid
 * events go through AdMobEvents. A single instance serves as both the content callback and the
 * paid listener.
 */
package com.cleversolutions.adapters.admob;

import com.cleversolutions.ads.mediation.AdAgent;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;

public final class AdMobFullScreenListener extends FullScreenContentCallback implements OnPaidEventListener {
    
    private final AdAgent agent;
    
    public AdMobFullScreenListener(AdAgent agent) {
        super();
        this.agent = agent;
    }
    
    @Override
    public void onAdClicked() {
        agent.onAdClicked();
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        agent.postContentFinished();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError error) {
        agent.notifyShowFailed(error.toString());
    }

    @Override
    public void onAdImpression() {
        agent.onAdShown();
    }

    @Override
    public void onPaidEvent(AdValue value) {
        AdMobEvents.dispatchPaidEvent(agent, value);
    }
}
