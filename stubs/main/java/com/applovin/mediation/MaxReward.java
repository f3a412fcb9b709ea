package com.applovin.mediation;

/** Stand-in for the AppLovin MAX ad service (not available here): the reward of a rewarded ad. */
public interface MaxReward {
}
