package com.applovin.sdk;

/** Stand-in for the AppLovin MAX ad service (not available here): mediation provider names. */
public final class AppLovinMediationProvider {
    public static final String MAX = "max";

    private AppLovinMediationProvider() {
    }
}
