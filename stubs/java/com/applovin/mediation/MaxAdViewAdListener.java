package com.applovin.mediation;

/** Stand-in for the AppLovin MAX ad SDK, which no registry here serves: a banner's callbacks. */
public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
