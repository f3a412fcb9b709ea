/*
 * Holds five marketing and billing helpers built from the same core application and relays
 * lifecycle events to them. Each hook reaches only some helpers: create skips the purchase helper,
 * resume reaches only purchases and notifications, and destroy only purchases. Start, pause, stop
 * and new-intent do nothing. Publisher registration goes straight to the notifications helper.
 */
package com.zalvaza.hobbyfarmshow2.managers;

import android.content.Intent;

import google.notifications.RBNotificationsActivity;
import google.purchases.HCPurchaseActivity;
import google.purchases.RBPurchaseActivity;

import marketing.common.RBAppsFlyerActivity;
import marketing.common.applovin.mediation.RBAppLovinActivity;
import marketing.common.chartboost.mediation.RBChartboostActivity;
import marketing.common.core.HCCoreApplication;
import marketing.common.notifications.HCNotificationsActivity;

public class MarketingManager {
    HCPurchaseActivity purchaseActivity = null;
    HCNotificationsActivity notificationsActivity = null;
    RBAppsFlyerActivity appsFlyerActivity = null;
    RBAppLovinActivity appLovinActivity = null;
    RBChartboostActivity chartboostActivity = null;

    /**
     * All five helpers are built here, before onCreate, so every later call finds them non-null.
     */
    public MarketingManager(HCCoreApplication coreApplication) {
        purchaseActivity = new RBPurchaseActivity(coreApplication);
        notificationsActivity = new RBNotificationsActivity(coreApplication);
        appsFlyerActivity = new RBAppsFlyerActivity(coreApplication);
        appLovinActivity = new RBAppLovinActivity(coreApplication);
        chartboostActivity = new RBChartboostActivity(coreApplication);
    }

    public void onCreate() {
        notificationsActivity.onCreate();
        appsFlyerActivity.onCreate();
        appLovinActivity.onCreate();
        chartboostActivity.onCreate();
    }

    public void onStart() {

    }

    public void onResume() {
        purchaseActivity.onResume();
        notificationsActivity.onResume();
    }

    public void onPaused() {

    }

    public void onStop() {

    }

    public void onDestroy() {
        purchaseActivity.onDestroy();
    }

    public void onNewIntent(Intent intent) {

    }

    public void registerNotificationPublisher(Class publisher, String appName, String channelName, String channelDescription) {
        // Reached through ClientApplication.registerNotificationPublisher, and the four arguments
        // pass through unchanged.
        notificationsActivity.registerNotificationPublisher(publisher, appName, channelName, channelDescription);
    }
}
