/*
 * No method here checks ready, whereas the library's client answers SERVICE_DISCONNECTED when it
 * is not connected.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service (not on this host). It answers unpaid: a purchase
 * flow is cancelled unless a test's own call has paid for that product, and it knows only the
 * products that a test's own call has listed. Nothing else registers or pays. As from Google Play,
 * answers come later, on the main thread.
 */
public class StandInBillingClient extends BillingClient {
    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final List<String> paid = new ArrayList<>();
    /** Owned purchases by token: the purchase's JSON with its product type. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static int tokens = 0;
    private static int nextQueryResponse = BillingResponseCode.OK;

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready = false;

    StandInBillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** A test's call: the store offers this product. */
    public static void listProduct(String sku, String type, String title, String description, String price,
                                   long priceMicros, String currency) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("description", description).put("price", price).put("price_amount_micros", priceMicros)
                .put("price_currency_code", currency));
    }

    /** A test's call: the next purchase flow of this product is paid. */
    public static void pay(String sku) {
        paid.add(sku);
    }

    /** A test's call: the next purchases query answers this code, with no purchases. */
    public static void answerNextQueryWith(int responseCode) {
        nextQueryResponse = responseCode;
    }

    /** A test's call: forget every product, payment and purchase. */
    public static void reset() {
        products.clear();
        paid.clear();
        owned.clear();
        nextQueryResponse = BillingResponseCode.OK;
    }

    private static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static Purchase purchase(JSONObject json) {
        try {
            // The signature is derived from the token, not signed by Google Play, so a real
            // signature check fails on it.
            return new Purchase(json.toString(), "signature-" + json.getString("purchaseToken"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Purchase> ownedOfType(String type) {
        List<Purchase> list = new ArrayList<>();
        for (JSONObject json : owned.values()) {
            if (type.equals(json.optString("type"))) {
                list.add(purchase(json));
            }
        }
        return list;
    }

    @Override
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Ready is set before setup is answered, while the library's client becomes ready only
        // once setup finishes.
        ready = true;
        answer(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported unsupported here, whatever the device.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                if (products.containsKey(sku)) {
                    details.add(new SkuDetails(products.get(sku).toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // zzj() is the flow's product list in this library version.
        SkuDetails skuDetails = params.zzj().get(0);
        // A cancelled flow returns USER_CANCELED at once here, whereas the library returns OK from
        // the launch and reports the cancel only to the purchases listener.
        if (!paid.remove(skuDetails.getSku())) {
            answer(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.USER_CANCELED);
        }
        // A product already owned can be bought again here, where Google Play answers
        // ITEM_ALREADY_OWNED.
        String token = "token-" + (++tokens);
        try {
            JSONObject json = new JSONObject().put("orderId", "order-" + tokens).put("productId", skuDetails.getSku())
                    .put("type", skuDetails.getType()).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("purchaseToken", token).put("acknowledged", false);
            owned.put(token, json);
            List<Purchase> list = new ArrayList<>();
            list.add(purchase(json));
            answer(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK), list));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        int code = nextQueryResponse;
        nextQueryResponse = BillingResponseCode.OK;
        List<Purchase> purchases = code == BillingResponseCode.OK ? ownedOfType(skuType) : null;
        answer(() -> listener.onQueryPurchasesResponse(result(code), purchases));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), ownedOfType(skuType));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        int code = owned.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        answer(() -> listener.onConsumeResponse(result(code), token));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        JSONObject json = owned.get(params.getPurchaseToken());
        if (json == null) {
            answer(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED)));
            return;
        }
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        // History always comes back empty here, while Google Play also lists purchases that have
        // since been consumed.
        answer(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>()));
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  PriceChangeConfirmationListener listener) {
        answer(() -> listener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED)));
    }
}
