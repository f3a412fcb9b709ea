/*
 * Connects the Google Play Billing Library to a native layer. On the first resume it builds and
 * connects a BillingClient, and the class passes itself as the listener for every asynchronous
 * call. Once the connection succeeds and OnPlatformCreated has run, it reloads saved consume
 * tokens, retries consuming them and queries in-app purchases. Purchased items from queries and
 * purchase updates are cached by signature and token and reported through native PurchaseComplete.
 * The native side later calls FinishPurchase with a signature, which starts consumption or
 * acknowledgement, and the response callbacks clear the cache or report a fault. GetProductsInfo
 * fills the SkuDetails cache that StartPurchase and analytics reporting read.
 */
package google.purchases;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.chartboost.sdk.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import marketing.common.core.HCCoreApplication;

/**
 * Every asynchronous billing call receives this object as its callback, so each response arrives
 * in one of the listener methods below and shares the fields declared here.
 */
public class RBPurchaseActivity implements HCPurchaseActivity, HCPurchaseManagerGoogle, PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener, ConsumeResponseListener {
	private static final String TAG = "RBPurchaseActivity";
    private HCCoreApplication application;
    private BillingClient billingClient;
    /**
     * Set from the caller's argument in restorePurchasesPowerfully, so a restore can ask for a "no
     * items restored" alert; it is consumed on a non-OK response and cleared on an OK one.
     */
    private boolean needShowNoRestore;
    /**
     * Keyed by the undecorated sku; filled by onSkuDetailsResponse and read by StartPurchase and
     * reportChartboostInApp, each under a lock on this map.
     */
    private Map<String, SkuDetails> skusDetailList;
    /**
     * Tokens of consumable purchases still waiting to be consumed, mirrored to the "to_consume"
     * string set in the "gpb" preferences so they survive a restart.
     */
    private Set<String> consumingPurchases;
    /**
     * Tokens sent for acknowledgement; the acknowledge callback carries no token, so its result is
     * applied to this whole set.
     */
    private Set<String> purchasesForAcknowledging;
    /**
     * Subscription ids supplied by the native side through InitSubscriptionList; GetProductsInfo
     * compares them with decorated ids.
     */
    private List<String> subscriptionSkus;
    /**
     * Cache of purchased items keyed by signature; FinishPurchase looks purchases up here using
     * the signature it was given in PurchaseComplete.
     */
    private Map<String, PurchaseData> signatureToData;
    /**
     * Maps each purchase token to its signature so callbacks that only receive a token can find
     * the cached PurchaseData; entries are added together with signatureToData.
     */
    private Map<String, String> tokenToSignature;
    /**
     * Guards against overlapping purchase and restore flows; it is set before an async query or
     * billing flow and reset at the end of parsePurchasesListOnResponse.
     */
    private boolean operationInProgress;
    /**
     * Set only by OnPlatformCreated; isBillingReady also requires it, so no billing work starts
     * before the native side is ready.
     */
    private boolean areNativePartsInitialized;
    /**
     * Set by TryCheckSubscriptions when a subscription query starts; the next processPurchases
     * call then reports every listed subscription missing from the result as not purchased.
     */
    private Boolean needActualizeSubscriptions;

	public RBPurchaseActivity(HCCoreApplication application){
        this.application = application;
        billingClient = null;
        needShowNoRestore = false;
        skusDetailList = new HashMap<String, SkuDetails>();
        consumingPurchases = new TreeSet<String>();
        purchasesForAcknowledging = new TreeSet<String>();
        subscriptionSkus = new ArrayList<String>();
        signatureToData = new TreeMap<String, PurchaseData>();
        tokenToSignature = new TreeMap<String, String>();
        operationInProgress = false;
        areNativePartsInitialized = false;
        needActualizeSubscriptions = false;
	}

    @Override
    public void onResume() {
        // The billing client is created and connected on the first resume.
        if (billingClient == null) {
            // The native side is initialised with this class before the client exists, so it is
            // ready before any callback can reach the native methods.
            PurchaseInit(getClass(), "google");
            SubscriptionInit(getClass());

            // Create new billing client
            billingClient = BillingClient.newBuilder(application.getActivity().getApplication()).setListener(this)
                    .enablePendingPurchases() // Log: This method must be called when creating a BillingClient,
                    .build();                 // Log: or pending purchases will not work.

            Log.d(TAG, "BillingClient: Start connection...");
            // The connection is asynchronous; its outcome arrives in onBillingSetupFinished.
            billingClient.startConnection(this);
        }

        // On the first resume the client is still connecting, so this is skipped; on later resumes
        // with a ready client the native side is asked to check subscriptions again.
        if (isBillingReady()) {
            SetFlagNeedCheckSubscription();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ON_DESTROY");
        // BillingClient can only be used once.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    // --------------------------------------------- BillingClientStateListener interface ---------------------------------------------------------
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);

        // Connecting process was finished successfully.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // All preparations are complete for using billingClient functionality safely...
            onBillingInitializedFlow();
        }
        else {
            // Problem with connection to billing server has occurred.
            Toast.makeText(application.getContext(), "onBillingSetupFinished: " + responseCode + " " + debugMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");

        Log.d(TAG, "BillingClient: Start connection...");
        // Reconnects at once; a successful reconnection calls onBillingSetupFinished again, which
        // reruns the initialisation flow.
        billingClient.startConnection(this);
    }

    // -------------------------------------------- AcknowledgePurchaseResponseListener interface ------------------------------------------------------
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, "onConsumeResponse: responseCode - " + responseCode + ", debugMessage - " + debugMessage);
        // Because the response names no token, success clears every pending token together with
        // its cached signature and data.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Acknowledging has finished with success.");
            // Remove appropriate tokens, signatures and corresponding data from cache.
            for (String purchaseToken: purchasesForAcknowledging) {
                String purchaseSignature = tokenToSignature.remove(purchaseToken);
                if (purchaseSignature != null) {
                    signatureToData.remove(purchaseSignature);
                }
            }
            purchasesForAcknowledging.clear();
        }
        else {
            // Acknowledging failed: report the fault to the native side.
            for (String purchaseToken: purchasesForAcknowledging) {
                String purchaseSignature = tokenToSignature.get(purchaseToken);
                if (signatureToData.containsKey(purchaseSignature)) {
                    ProcessPurchaseWithAcknowledgingFault(signatureToData.get(purchaseSignature).sku, purchaseToken);
                    signatureToData.remove(purchaseSignature);
                    tokenToSignature.remove(purchaseToken);
                }
            }
        }
    }

    // ------------------------------------------ PurchasesResponseListener interface ------------------------------------------------------
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult,
                                         List<Purchase> listPurchases) {
        parsePurchasesListOnResponse(billingResult, listPurchases, "onQueryPurchasesResponse");
    }

    // -------------------------------------------- ConsumeResponseListener interface ------------------------------------------------------
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onConsumeResponse: responseCode - " + responseCode + ", debugMessage - " + debugMessage);
        // Finds the signature so the cached PurchaseData, and with it the sku, can be reached from
        // the token alone.
        String purchaseSignature = tokenToSignature.get(purchaseToken);

        switch (responseCode) {
            // Consuming flow has finished successfully.
            case BillingClient.BillingResponseCode.OK:
                // Remove this purchase token from the record for consuming it later if necessary.
                synchronized(consumingPurchases) {
                    // Removing the token and persisting the set under the same lock keeps the
                    // stored "to_consume" set equal to the in-memory one, so the purchase is not
                    // consumed again on the next start.
                    consumingPurchases.remove(purchaseToken);
                    saveConsumingState();
                }
                // This purchase hasn't more used when consuming was done, so remove it from cache.
                signatureToData.remove(purchaseSignature);
                tokenToSignature.remove(purchaseToken);
                break;
            // On disconnection the token stays both in consumingPurchases and in storage;
            // startConsumerization retries it when a reconnection reruns the initialisation flow.
            case -1: // BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                break;
            // Such purchase has already been acknowledged or consumed.
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                // The native side learns that this purchase could not be finished, but the token
                // stays in the consume set.
                if (signatureToData.containsKey(purchaseSignature)) {
                    ProcessPurchaseWithAcknowledgingFault(signatureToData.get(purchaseSignature).sku, purchaseToken);
                }
                break;
            // The consuming process will not perform and this purchasing token will remain in
            // storage 'to_consume' for the next start of consuming flow.
            default:
                Log.d(TAG, "onConsumeResponse: some errors. Nothing to process. All future activities will be blocked while resolving issue.");
                // As with a disconnection, the token stays in "to_consume" and is retried on a
                // later start.
                if (signatureToData.containsKey(purchaseSignature)) {
                    ProcessPurchaseWithAcknowledgingFault(signatureToData.get(purchaseSignature).sku, purchaseToken);
                }
        }
    }

    // -------------------------------------------- PurchasesUpdatedListener interface ------------------------------------------------------
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> listPurchases) {
        parsePurchasesListOnResponse(billingResult, listPurchases, "onPurchasesUpdated");
    }

    // ------------------------------- Native initialization functions ----------------------------------------------
    // Initializes purchase manager with Activity type to interact with from native side.
    //
    private native void PurchaseInit(Class < ? > purchaseActivity, String platformName);
    // Initializes subscription id lists which belong this app.
    //
    private native void SubscriptionInit(Class < ? > purchaseActivity);

    /**
     * The order matters: saved tokens are loaded into consumingPurchases before
     * startConsumerization iterates over that set.
     */
    private void onBillingInitializedFlow() {
        if (isBillingReady()) {
            // Restore all saved tokens of purchases which have not consumed yet
            getNotConsumedPurchases();
            // Starting consuming purchases process which were earlier but have not consumed before,
            // for example, because of lose an internet connection
            startConsumerization();
            // Notify cpp side that billing client has initialized and
            // then need to check for problems of previous billing attempts
            SetFlagNeedCheckSubscription();
            // Ask Google about possible not acknowledged purchases
            queryPurchases(BillingClient.SkuType.INAPP);
        }
    }

    /**
     * All three must hold: the client exists, it is connected, and OnPlatformCreated has run.
     */
    private boolean isBillingReady() {
        return ((billingClient != null) && (billingClient.isReady()) && areNativePartsInitialized);
    }

    // Queries for purchases and returns them via onQueryPurchasesResponse.
    // expected: BillingClient.SkuType.INAPP or BillingClient.SkuType.SUBS
    private void queryPurchases(String expected) {
        // When billing is not ready the query is skipped without any callback.
        if (isBillingReady()) {
            Log.d(TAG, "queryPurchases: " + expected);
            // Sdk will call onQueryPurchasesResponse callback.
            billingClient.queryPurchasesAsync(expected, this);
        }
    }

    /**
     * Shared handler for query results and purchase flow updates; callback is only the name used
     * in log lines.
     */
    private void parsePurchasesListOnResponse(BillingResult billingResult,
                                              List<Purchase> listPurchases,
                                              String callback) {
        // To be safe - check all fields
        if (billingResult == null) {
            Log.wtf(TAG, callback + ": null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, callback + ": responseCode - " + responseCode + ", debugMessage - " + debugMessage);

        // Any non-OK response shows the alert if a caller asked for one, and clears the request.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            // Shows the alert only if it was requested.
            tryShowNoItemRestoredAlert(false);
        }

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // An OK response clears the alert request without showing the alert, even when the
                // list is empty.
                needShowNoRestore = false;
                if (listPurchases == null) {
                    Log.d(TAG, callback + ": null purchase list");
                    // processPurchases is still called with null so that any pending subscription
                    // check is completed.
                    processPurchases(null);
                } else {
                    processPurchases(listPurchases);
                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, callback + ": User canceled the purchase");
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, callback + ": Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys.");
                break;

            // For each sku of each returned purchase, restoreOnly asks for a fresh query of the
            // matching type; that request goes through restorePurchasesPowerfully and its
            // operationInProgress check.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, callback + ": The user already owns this item");
                if (listPurchases != null) {
                    Log.d(TAG, callback + ": " + listPurchases.size() + " purchase(s)");
                    for (Purchase pch : listPurchases) {
                        for (String decoratedSku : pch.getSkus()) {
                            String sku = undecorate(decoratedSku);
                            restoreOnly(sku);
                        }
                    }
                }
                break;

            // A general error while acknowledgements are pending reports each pending purchase as
            // faulted and removes its cache entries.
            case BillingClient.BillingResponseCode.ERROR:
                // Report purchases waiting for acknowledgement as faulted.
                if (!purchasesForAcknowledging.isEmpty()) {
                    for (String purchaseToken : purchasesForAcknowledging) {
                        String purchaseSignature = tokenToSignature.get(purchaseToken);
                        if (signatureToData.containsKey(purchaseSignature)) {
                            ProcessPurchaseWithAcknowledgingFault(signatureToData.get(purchaseSignature).sku, purchaseToken);
                            signatureToData.remove(purchaseSignature);
                            tokenToSignature.remove(purchaseToken);
                        }
                    }
                }
                break;

            default:
                break;
        }

        // Reached after every non-null result, so the next StartPurchase or restore can proceed.
        operationInProgress = false;
    }

    /**
     * type must match the kind of ids in skuList; the response arrives in onSkuDetailsResponse.
     */
    private void querySkuDetails(String type, List<String> skuList) {
        if (isBillingReady()) {
            Log.d(TAG, "querySkuDetails: request of skus");
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder().setType(type).setSkusList(skuList);
            Log.i(TAG, "querySkuDetailsAsync");
            billingClient.querySkuDetailsAsync(builder.build(), this);
        }
        else {
            Log.d(TAG, "querySkuDetails: : billing system has not initialized yet");
        }
    }

    // ----------------------------------------- SkuDetailsResponseListener interface --------------------------------------------------
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        // To be safe - check all fields
        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        // Every branch ends with GetInfoComplete, so the native side gets one completion signal
        // per response; GetProductsInfo may start two queries and so produce two signals.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                if (list == null) {
                    GetInfoComplete();
                    Log.e(TAG, "onSkuDetailsResponse: Found null SkuDetails. "
                            + "Check to see if the SKUs you requested are correctly published "
                            + "in the Google Play Console.");
                } else {
                    for (SkuDetails skuDetails : list) {
                        // The cache key is the undecorated sku, matching the ids the native side
                        // passes to StartPurchase.
                        String sku = undecorate(skuDetails.getSku());
                        skusDetailList.put(sku, skuDetails);
                        // Micros are converted to a decimal amount, for example 1990000 micros /
                        // 1000000.0 gives 1.99.
                        GetInfoData(sku, skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getPrice(), skuDetails.getPriceAmountMicros()/1000000.0, skuDetails.getPriceCurrencyCode());
                    }
                    GetInfoComplete();
                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                GetInfoComplete();
                break;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
            case -1: // BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                GetInfoComplete();
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                GetInfoComplete();
        }
    }

    // Handles purchases returned by a query or an update.
    private void processPurchases(List<Purchase> listPurchases) {
        // Collects the decorated ids of purchased subscriptions, to be compared with
        // subscriptionSkus further down.
        ArrayList<String> activeSubscriptions = new ArrayList<>();
        if (null != listPurchases) {
            Log.d(TAG, "processPurchases: " + listPurchases.size() + " purchase(s)");
            for (Purchase pch : listPurchases) {
                // Upload information about processed purchases
                if (pch.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    String signature = pch.getSignature();
                    String purchaseToken = pch.getPurchaseToken();
                    // A purchase can list several skus; all of them share one signature and token,
                    // so each loop pass overwrites the same map entries and the last sku's data
                    // remains. For example, skus [x, y] leave y's PurchaseData under the
                    // signature.
                    for (String decorated_sku : pch.getSkus()) {
                        String sku = undecorate(decorated_sku);
                        PurchaseData purchaseData = new PurchaseData(sku, purchaseToken, signature,
                                                                     pch.getOriginalJson(), pch.isAcknowledged());
                        signatureToData.put(signature, purchaseData);
                        tokenToSignature.put(purchaseToken, signature);

                        // Send purchase data to Chartboost
                        reportChartboostInApp(sku, pch.getOriginalJson(), signature);
                        // The purchase token is passed as the orderId argument, and the original
                        // JSON as the receipt.
                        PurchaseComplete(sku, signature, purchaseToken, pch.getOriginalJson(), true, "OK");

                        // Purchases has being processed. Fill activeSubscriptions vector for
                        // identifying subscriptions which has been expired or canceled for another reasons.
                        for (String subSku : subscriptionSkus) {
                            if (subSku.contains(decorated_sku)) {
                                activeSubscriptions.add(decorated_sku);
                            }
                        }
                    }
                }
            }
        }
        else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        // Actualize current data of subscriptions if it is first restore process after initializing.
        synchronized (needActualizeSubscriptions) {
            if (needActualizeSubscriptions) {
                Log.d(TAG, "Actualize all subscriptions");
                for (String decorated_subscription_sku : subscriptionSkus) {
                    if (!activeSubscriptions.contains(decorated_subscription_sku)) {
                        Log.d(TAG, "Bring to a stop " +decorated_subscription_sku);
                        String sku = undecorate(decorated_subscription_sku);
                        PurchaseComplete(sku, null, null, null, false, "Subscription with sku '" +
                                sku + "' had not been found in a list of the active subscriptions.");
                    }
                }
                needActualizeSubscriptions = false;
            }
        }
        // Logging only; the counts include purchases in every state, not just the purchased ones
        // handled above.
        if (listPurchases != null) {
            logAcknowledgementStatus(listPurchases);
        }
    }

    /**
     * With restored false, as in parsePurchasesListOnResponse, the alert shows whenever a caller
     * requested one; the flag is cleared in every case, so each request shows the alert at most
     * once.
     */
    private void tryShowNoItemRestoredAlert(boolean restored)
    {
        if (needShowNoRestore && !restored)
        {
            showNoItemsRestored();
        }
        needShowNoRestore = false;
    }


    /**
     * Tallies acknowledged and unacknowledged purchases for the debug log.
     */
    private void logAcknowledgementStatus(List<Purchase> listPurchases) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : listPurchases) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes + " unacknowledged=" + ack_no);
    }

    // Get all not yet processed purchases. These should be consumed
    private void getNotConsumedPurchases() {
        // Uses the same "gpb" file and "to_consume" key that saveConsumingState writes.
        SharedPreferences sp = application.getContext().getSharedPreferences("gpb", Context.MODE_PRIVATE);
        if (sp.contains("to_consume")) {
            // addAll merges the saved tokens with any already in memory instead of replacing them.
            consumingPurchases.addAll(sp.getStringSet("to_consume", consumingPurchases));
        }
    }

    // Use acknowledgePurchase in non-consumable purchases processing
    private void acknowledgePurchase(String purchaseToken) {
        // The result arrives in onAcknowledgePurchaseResponse; FinishPurchase adds the token to
        // purchasesForAcknowledging right after this call.
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
    }

    /**
     * Returns true only when a query was started; it returns false when billing is not ready or
     * another operation holds operationInProgress.
     */
    private boolean restorePurchasesPowerfully(boolean _need_show_no_purchases, boolean completeCheck, String sku, String skuType) {
        if (isBillingReady()) {
            if (operationInProgress) {
                Log.w(TAG, "restorePurchasesPowerfully: operation in progress");
                return false;
            }
            // The flag is set before the asynchronous query, and parsePurchasesListOnResponse
            // resets it when the result arrives.
            operationInProgress = true;
            needShowNoRestore = _need_show_no_purchases;
            queryPurchases(skuType);
            return true;
        }
        return false;
    }

    /**
     * Strips the package name and the following dot. For example, with package "a.b" (length 3) it
     * takes substring(4), so "a.b.gold" becomes "gold"; an id shorter than the prefix throws
     * StringIndexOutOfBoundsException.
     */
    private String undecorate(String decorated_sku) {
        return decorated_sku.substring(application.getContext().getPackageName().length() + 1);
    }

    /**
     * Inverse of undecorate: "gold" becomes "a.b.gold" under package "a.b".
     */
    private String decorate(String sku) {
        return application.getContext().getPackageName() + "." + sku;
    }

    // Process all not yet consumed purchases. For consumables only
    private void startConsumerization() {
        // Starts one consumeAsync per stored token; each result comes back separately to
        // onConsumeResponse, which removes the token on success.
        synchronized (consumingPurchases) {
            for (String consumingPurchase : consumingPurchases) {
                consumePurchase(consumingPurchase);
            }
        }
    }

    /**
     * The token stays in consumingPurchases until onConsumeResponse receives OK for it.
     */
    private void consumePurchase(String purchaseToken) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(consumeParams, this);
    }

    // Save list of not yet consumed purchases to preferences
    private void saveConsumingState() {
        // commit writes synchronously before returning, unlike apply.
        synchronized (consumingPurchases) {
            SharedPreferences.Editor sharedPreferencesEditor = application.getContext()
                    .getSharedPreferences("gpb", Context.MODE_PRIVATE)
                    .edit();
            sharedPreferencesEditor.putStringSet("to_consume", consumingPurchases);
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Reports a purchase to Chartboost only when its SkuDetails were fetched earlier through
     * GetProductsInfo; exceptions are caught so that PurchaseComplete still runs after this call.
     */
    private void reportChartboostInApp(String sku, String json_purchase, String signature) {
        SkuDetails skuDetails = null;
        synchronized (skusDetailList) {
            skuDetails = skusDetailList.get(sku);
        }
        if (skuDetails != null) {
            try {
                Analytics.trackInAppGooglePlayPurchaseEvent(
                        skuDetails.getTitle(),
                        skuDetails.getDescription(),
                        skuDetails.getPrice(),
                        skuDetails.getPriceCurrencyCode(),
                        skuDetails.getSku(),
                        json_purchase,
                        signature);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //Restore only this purchase, because it was not restored
    private void restoreOnly(String sku) {
        // Checks the undecorated sku for exact equality against the entries in subscriptionSkus.
        boolean bSubscription = false;
        if (subscriptionSkus != null) {
            bSubscription = subscriptionSkus.contains(sku);
        }
        // The query type, SUBS or INAPP, follows from the check above; no alert is requested.
        restorePurchasesPowerfully(false, false, sku, bSubscription ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
        if (!bSubscription) {
            //There should be checking for incomplete both types of purchases
            SetFlagNeedCheckSubscription();
        }
    }

    private native String getNoItemsRestored();

    /**
     * The native message is fetched and the dialog built inside runOnUiThread, because dialogs
     * must be created on the UI thread.
     */
    private void showNoItemsRestored() {
        application.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                String noItemsRestored = getNoItemsRestored();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(application.getContext());
                // show alert_dialog_message
                alertDialogBuilder.setMessage(noItemsRestored).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });
    }

    /**
     * One purchased sku as cached in signatureToData; the token is what consume and acknowledge
     * calls need.
     */
    private class PurchaseData {

        public PurchaseData(final String sku, final String token, final String signature, final String data, final boolean isAknowledged) {
            this.sku = sku;
            this.token = token;
            this.signature = signature;
            this.data = data;
            // The native side decides by undecorated sku whether the item is consumable;
            // FinishPurchase uses this value to choose between consuming and acknowledging.
            this.isConsumable = IsConsumable(sku);
            this.isAknowledged = isAknowledged;
        }

        // Product identifier
        public String sku;
        // Identifies purchase product. This field is an opaque string. Subscriptions, and purchases are not acknowledged can be restored service by using purchase product token.
        public String token;
        // Signature using to verify purchase using Google server rsa key.
        public String signature;
        // Json line contains purchase info
        public String data;
        // True if purchase product is consumable
        public boolean isConsumable;
        // True if purchase has acknowledged
        public boolean isAknowledged;
    };

    @Override
    public void CheckIncompletedPurchases() {
        // Queries in-app purchases without an alert, then flags the native side to check
        // subscriptions as well.
        restorePurchasesPowerfully(false, true, null, BillingClient.SkuType.INAPP);
        SetFlagNeedCheckSubscription();
    }

    @Override
    public void StartPurchase(String sku) {
        // Refuses while another flow runs and reports failure at once, so the native caller is not
        // left waiting for a result.
        if (operationInProgress) {
            Log.w(TAG, "StartPurchase: Another operation in progress");
            PurchaseComplete(sku, null, null, null, false, "");
            return;
        }
        SkuDetails skuDetails = null;
        synchronized (skusDetailList) {
            skuDetails = skusDetailList.get(sku);
        }
        // Details must already be cached by GetProductsInfo for this sku; otherwise
        // launchBillingFlow is not called.
        if (skuDetails != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
            // The result of the billing flow arrives in onPurchasesUpdated, which resets this flag
            // through parsePurchasesListOnResponse.
            operationInProgress = true;
            billingClient.launchBillingFlow(application.getActivity(), billingFlowParams);
        }
    }

    @Override
    public void RestorePurchases() {
        // Passing true requests the "no items restored" alert if the query does not return OK.
        restorePurchasesPowerfully(true, false, null, BillingClient.SkuType.INAPP);
        SetFlagNeedCheckSubscription();
    }

    @Override
    public void InitSubscriptionList(Object obj) {
        // Unchecked cast: obj must be an ArrayList of decorated id strings, or a
        // ClassCastException follows.
        subscriptionSkus = (ArrayList<String>) obj;
        for (String subscriptionSku : subscriptionSkus) {
            Log.d(TAG, "InitSubscriptionList: " + subscriptionSku);
        }
    }

    @Override
    public void FinishPurchase(String signature) {
        Log.d(TAG, "FinishPurchase");
        // The signature is the one handed to the native side in PurchaseComplete; unknown
        // signatures are ignored.
        if (signatureToData.containsKey(signature)) {
            final RBPurchaseActivity.PurchaseData purchaseData = signatureToData.get(signature);
            if (purchaseData.isConsumable) {
                Log.d(TAG, "FinishPurchase: isConsumable");
                // Add token into 'consuming' preferences for to be consumed and
                // start consuming process. Purchases in 'to_consume' storage
                // will be processed later while starting application.
                synchronized (consumingPurchases) {
                    // The token is persisted before consumeAsync, so if the process stops before
                    // the result arrives it is consumed on the next start.
                    consumingPurchases.add(purchaseData.token);
                    saveConsumingState();
                }
                // Launch purchase consuming immediately.
                consumePurchase(purchaseData.token);
            } else if (!purchaseData.isAknowledged) {
                // Tokens in purchasesForAcknowledging are resolved as a group when the acknowledge
                // response arrives.
                acknowledgePurchase(purchaseData.token);
                purchasesForAcknowledging.add(purchaseData.token);
            } else {
                // Unused purchased token for non consumable items
                String purchaseToken = purchaseData.token;
                // An already acknowledged non-consumable needs no further call, so only its cache
                // entries are dropped.
                signatureToData.remove(signature);
                tokenToSignature.remove(purchaseToken);
            }
        }
    }

    @Override
    public boolean TryCheckSubscriptions() {
        // Checks the same conditions as isBillingReady except the null check, so billingClient
        // must exist before this is called.
        if (!billingClient.isReady() || !areNativePartsInitialized) {
            Log.e(TAG, "checkSubscriptions: BillingClient is not ready");
            return false;
        }
        if (operationInProgress) {
            return false;
        }
        Log.d(TAG, "checkSubscriptions: restoring of subscriptions");
        // needActualizeSubscriptions is set only when the SUBS query actually started, so the
        // check in processPurchases follows this query.
        boolean ret = restorePurchasesPowerfully(false, false, null, BillingClient.SkuType.SUBS);
        if (ret) {
            needActualizeSubscriptions = true;
        }
        return ret;
    }

    @Override
    public void GetProductsInfo(String[] ids) {
        // Without subscription ids, every id below is queried as an in-app product.
        if (subscriptionSkus.isEmpty()) {
            Log.w(TAG, "GetProductsInfo: subscription ids have not initialized yet");
        }
        List <String> inapp_sku_list = new ArrayList<>();
        List <String> subs_sku_list = new ArrayList<>();
        try {
          for (String sku : ids) {
              // Ids are decorated to match the stored subscription ids and the product ids known
              // to Play.
              sku = decorate(sku);
              boolean subscription = false;
              for (String subscriptionId : subscriptionSkus) {
                  // compareTo returning 0 means the strings are equal.
                  if (subscriptionId.compareTo(sku) == 0) {
                      subs_sku_list.add(sku);
                      subscription = true;
                      break;
                  }
              }
              if (!subscription) {
                  inapp_sku_list.add(sku);
              }
          }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Up to two queries are sent, one per type, and each produces its own GetInfoComplete.
        if (!inapp_sku_list.isEmpty()) {
            querySkuDetails(BillingClient.SkuType.INAPP, inapp_sku_list);
        }
        if (!subs_sku_list.isEmpty()) {
            querySkuDetails(BillingClient.SkuType.SUBS, subs_sku_list);
        }
    }

    @Override
    public void OnPlatformCreated() {
        // Second trigger for the initialisation flow; it proceeds only if the billing connection
        // is already ready.
        areNativePartsInitialized = true;
        onBillingInitializedFlow();
    }

    // ------------------------------- Native parts for Google Billing Client ----------------------------------------------
    public native boolean IsConsumable(String sku);
    private native void SetFlagNeedCheckSubscription();
    private native void GetInfoComplete();
    private native void GetInfoData(String sku, String localizedTitle, String localizedDescription, String formattedPrice, double price, String currencyCode);
    /**
     * is_purchased false with null data reports a failed or stopped purchase; debugMessage carries
     * the reason.
     */
    private native void PurchaseComplete(String sku, String signature, String orderId, String receipt, boolean is_purchased, String debugMessage);
    private native void ProcessPurchaseWithAcknowledgingFault(String sku, String token);
}
