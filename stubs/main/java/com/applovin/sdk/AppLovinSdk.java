package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for the AppLovin MAX ad service (not available here): one SDK per process that
 * answers initialize at once.
 */
public class AppLovinSdk {
    private static AppLovinSdk instance = null;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        listener.onSdkInitialized(new AppLovinSdkConfiguration(configuration));
    }
}
