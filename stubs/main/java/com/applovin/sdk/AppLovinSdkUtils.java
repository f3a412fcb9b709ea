package com.applovin.sdk;

import android.content.Context;

/** Stand-in for the AppLovin MAX ad service (not available here): screen helpers. */
public final class AppLovinSdkUtils {
    private AppLovinSdkUtils() {
    }

    /** A screen whose shorter side is at least 600 dp. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
