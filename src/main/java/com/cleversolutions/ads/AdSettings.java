package com.cleversolutions.ads;

import java.util.Set;

/**
 * Settings shared by all managers: {@code CAS.settings}.
 * Privacy values: GDPR 1 accepted, 2 denied; CCPA 1 opt-out, 2 opt-in; children 1 child, 2 not.
 * Intervals are in seconds.
 */
public interface AdSettings {
    void updateLastSessionTime();

    void setLoggingEnabled(boolean value);

    boolean isLogEnabled();

    int getGdprConsent();

    void setGdprConsent(int value);

    int getCcpaConsent();

    void setCcpaConsent(int value);

    int getChildrenTag();

    void setChildrenTag(int value);

    int getLoadMode();

    void setLoadMode(int value);

    boolean isCollectAnalytics();

    void setCollectAnalytics(boolean value);

    boolean isMuted();

    void setMuted(boolean value);

    int getBannerRefreshInterval();

    void setBannerRefreshInterval(int value);

    int getInterstitialInterval();

    void setInterstitialInterval(int value);

    Set<String> getTestDeviceIds();

    void setTestDeviceIds(Set<String> value);

    boolean isAllowInterForRewarded();

    void setAllowInterForRewarded(boolean value);
}
