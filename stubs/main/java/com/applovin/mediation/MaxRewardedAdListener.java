package com.applovin.mediation;

/** Stand-in for the AppLovin MAX ad service (not available here): events of a rewarded ad. */
public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
