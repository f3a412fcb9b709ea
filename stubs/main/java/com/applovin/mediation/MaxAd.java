package com.applovin.mediation;

/** Stand-in for the AppLovin MAX ad service (not available here): an ad, as the listeners get it. */
public interface MaxAd {
}
