package com.chartboost.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the Chartboost ad service (not available here): records in-app purchase events. */
public final class Analytics {
    private static final List<List<String>> purchaseEvents = new ArrayList<>();

    private Analytics() {
    }

    public static void trackInAppGooglePlayPurchaseEvent(String title, String description, String price, String currency,
                                                         String productId, String purchaseData, String purchaseSignature) {
        purchaseEvents.add(Arrays.asList(title, description, price, currency, productId, purchaseData, purchaseSignature));
    }

    /** The events tracked so far, each as its seven values in the order given. */
    public static List<List<String>> getPurchaseEvents() {
        return purchaseEvents;
    }
}
