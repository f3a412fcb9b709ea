/*
 * Ties the app's activity lifecycle to a native core object and a marketing manager, both built
 * lazily when the first activity is created. onCreate registers the application as its own
 * lifecycle listener, so every activity's callbacks arrive here and most forward to those two
 * objects. A static weak reference tracks the most recently created or resumed activity for
 * getActivity.
 */
package com.zalvaza.hobbyfarmshow2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.zalvaza.hobbyfarmshow2.managers.MarketingManager;

import core.HCCore;

import java.lang.ref.WeakReference;

import marketing.common.core.HCCoreApplication;
import marketing.common.core.HCCoreNative;

public abstract class ClientApplication extends Application implements HCCoreApplication, Application.ActivityLifecycleCallbacks {

    public static final String TAG = "Client Application";

    /**
     * Static and weak so the last-seen activity can be read from anywhere without this field
     * holding it in memory.
     */
    private static WeakReference<Activity> currentActivityReference;
    private HCCoreNative coreNative;
    protected MarketingManager marketingManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering itself is what makes the onActivity methods below fire for every activity in
        // the process.
        this.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTerminate() {
        marketingManager.onDestroy();
        coreNative.onDestroy();

        super.onTerminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated: " + activity.getClass().getCanonicalName());
        currentActivityReference = new WeakReference<>(activity);

        // The null checks make setup happen once: a second or recreated activity reuses the
        // existing core and manager.
        if (coreNative == null) {
            coreNative = new HCCore(this);
            coreNative.onCreate();
        }

        if (marketingManager == null) {
            marketingManager = new MarketingManager(this);
            marketingManager.onCreate();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted: " + activity.getClass().getCanonicalName());
        // Relies on onActivityCreated having already built both objects, so start and resume must
        // follow a create.
        coreNative.onStart();
        marketingManager.onStart();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed: " + activity.getClass().getCanonicalName());
        currentActivityReference = new WeakReference<>(activity);

        coreNative.onResume();
        marketingManager.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause and stop reach only the marketing manager; the core is told only of create, start,
        // resume and terminate.
        Log.d(TAG, "onActivityPaused: " + activity.getClass().getCanonicalName());
        marketingManager.onPaused();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped: " + activity.getClass().getCanonicalName());
        marketingManager.onStop();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "onActivitySaveInstanceState: " + activity.getClass().getCanonicalName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed: " + activity.getClass().getCanonicalName());
    }

    @Override
    public Activity getActivity() {
        // Requires that some activity was created or resumed first, since the reference is only
        // assigned there; returns null once that activity has been garbage collected.
        return currentActivityReference.get();
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public HCCoreNative getCore() {
        return coreNative;
    }

    @Override
    public void registerNotificationPublisher(Class publisher, String appName, String channelName, String channelDescription) {
        marketingManager.registerNotificationPublisher(publisher, appName, channelName, channelDescription);
    }
}
