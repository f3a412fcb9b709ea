package com.applovin.sdk;

import android.content.Context;

/** Stand-in for the AppLovin MAX ad service (not available here): keeps the privacy choices. */
public final class AppLovinPrivacySettings {
    private static boolean hasUserConsent = false;
    private static boolean doNotSell = false;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }
}
