package com.applovin.mediation;

/** Stand-in for the AppLovin MAX ad service (not available here): events of a banner. */
public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);
    void onAdCollapsed(MaxAd ad);
}
