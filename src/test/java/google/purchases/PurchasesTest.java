/*
 * Exercises RBPurchaseActivity against StandInBillingClient, whose listed products, payments and
 * query answers each test sets up in start or inline. ShadowRBPurchaseActivity replaces the
 * native-core callbacks and records each call as a string in told. Most assertions therefore
 * compare that call log after idling the main looper, which is where billing results are
 * delivered. A typical path is initialise, then buy, then FinishPurchase. Consumable tokens are
 * kept in the "to_consume" set of the "gpb" preferences until they are consumed. Products are
 * asked for by short sku and listed under PACKAGE plus that sku.
 */
package google.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StandInBillingClient;
import com.chartboost.sdk.Analytics;
import com.zalvaza.hobbyfarmshow2.GoogleLaunchActivity;
import com.zalvaza.hobbyfarmshow2.Helpers;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchasesTest.ShadowRBPurchaseActivity.class)
public class PurchasesTest {
    /**
     * Prefix of the full product ids; the purchase calls take only the part after it, such as
     * "coins".
     */
    private static final String PACKAGE = "com.zalvaza.hobbyfarmshow2.";
    /**
     * Static because Robolectric creates the shadow instances, so the shadow methods and the tests
     * can share only static state. It is cleared before each test.
     */
    static final List<String> told = new ArrayList<>();
    /**
     * Skus that the shadow's IsConsumable reports as consumable; a test adds "coins" to take the
     * consume path instead of acknowledging.
     */
    static final Set<String> consumables = new HashSet<>();

    /** The native core's side of the purchase calls. */
    @Implements(value = RBPurchaseActivity.class, isInAndroidSdk = false)
    public static class ShadowRBPurchaseActivity {
        @Implementation
        public boolean IsConsumable(String sku) {
            return consumables.contains(sku);
        }

        @Implementation
        protected String getNoItemsRestored() {
            return "No items to restore";
        }

        @Implementation
        protected void GetInfoData(String sku, String title, String description, String price, double amount, String currency) {
            told.add("GetInfoData " + sku + " " + title + " " + description + " " + price + " " + amount + " " + currency);
        }

        @Implementation
        protected void GetInfoComplete() {
            told.add("GetInfoComplete");
        }

        @Implementation
        protected void PurchaseComplete(String sku, String signature, String orderId, String receipt, boolean purchased, String message) {
            // The receipt is the purchase JSON. A true "acknowledged" flag adds a word to the log
            // entry, so tests can tell acknowledged purchases apart.
            String acknowledged = receipt != null && receipt.contains("\"acknowledged\":true") ? " acknowledged" : "";
            told.add("PurchaseComplete " + sku + " " + signature + " " + orderId + " " + purchased + " " + message + acknowledged);
        }

        @Implementation
        protected void ProcessPurchaseWithAcknowledgingFault(String sku, String token) {
            told.add("Fault " + sku + " " + token);
        }
    }

    private GoogleLaunchActivity activity;
    private RBPurchaseActivity purchases;

    @Before
    public void start() throws ReflectiveOperationException, JSONException {
        told.clear();
        consumables.clear();
        StandInBillingClient.reset();
        // Prices are given in micros: 1990000 becomes the amount 1.99 that the core receives.
        StandInBillingClient.listProduct(PACKAGE + "coins", BillingClient.SkuType.INAPP, "Coins", "A bag", "$1.99", 1990000, "USD");
        StandInBillingClient.listProduct(PACKAGE + "vip", BillingClient.SkuType.SUBS, "VIP", "Monthly", "$4.99", 4990000, "USD");
        activity = Robolectric.buildActivity(GoogleLaunchActivity.class).setup().get();
        purchases = Helpers.of(activity, "purchaseActivity");
        // Drains work posted to the main looper during activity setup before any test acts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The core's start: billing ready, subscriptions and products known. */
    private void initialise() {
        // Billing answers nothing until OnPlatformCreated. The subscription list names vip, which
        // StandInBillingClient lists as a subscription.
        purchases.OnPlatformCreated();
        purchases.InitSubscriptionList(new ArrayList<>(Arrays.asList(PACKAGE + "vip")));
        purchases.GetProductsInfo(new String[] {"coins", "vip"});
        idle();
        // The product info calls are cleared so each test's log starts empty.
        told.clear();
    }

    /** Buys a paid product and gives its signature. */
    private String buy(String sku) {
        // Marks the product as paid; without this, StartPurchase reports nothing, as the unpaid
        // case shows.
        StandInBillingClient.pay(PACKAGE + sku);
        purchases.StartPurchase(sku);
        idle();
        String complete = told.get(told.size() - 1);
        assertTrue(complete, complete.startsWith("PurchaseComplete " + sku + " signature-token-"));
        // Log fields are space separated: index 0 is the call name, 1 the sku and 2 the signature.
        // The signature starts with "signature-token-", and dropping "signature-" leaves the
        // purchase token.
        return complete.split(" ")[2];
    }

    @Test
    public void billingIsReadyOnlyOnceThePlatformIsCreated() {
        // Before OnPlatformCreated the request is dropped rather than queued: nothing is reported
        // even after idling, and it is not answered later.
        purchases.GetProductsInfo(new String[] {"coins"});
        idle();
        assertTrue(told.isEmpty());

        purchases.OnPlatformCreated();
        purchases.GetProductsInfo(new String[] {"coins"});
        idle();
        assertEquals("[GetInfoData coins Coins A bag $1.99 1.99 USD, GetInfoComplete]", told.toString());
    }

    @Test
    public void productsInfoGivesListedProductsOfBothTypes() {
        purchases.OnPlatformCreated();
        purchases.InitSubscriptionList(new ArrayList<>(Arrays.asList(PACKAGE + "vip")));
        // The unknown sku is left out, and each product type ends with its own GetInfoComplete,
        // giving two in all.
        purchases.GetProductsInfo(new String[] {"coins", "vip", "unknown"});
        idle();
        assertEquals("[GetInfoData coins Coins A bag $1.99 1.99 USD, GetInfoComplete, "
                + "GetInfoData vip VIP Monthly $4.99 4.99 USD, GetInfoComplete]", told.toString());
    }

    @Test
    public void unpaidPurchaseCompletesNothingAndPaidOneIsReportedAndTracked() {
        initialise();
        purchases.StartPurchase("coins");
        idle();
        // A purchase the client was not told to pay produces no callback at all.
        assertTrue(told.isEmpty());

        String signature = buy("coins");
        // The unpaid attempt logged nothing, so the paid completion is the first entry.
        assertTrue(told.get(0).endsWith(" true OK"));
        // Analytics keeps each purchase event as a list: title, description, price, currency and
        // full sku come first, and the signature is at index 6.
        List<String> event = Analytics.getPurchaseEvents().get(Analytics.getPurchaseEvents().size() - 1);
        assertEquals(Arrays.asList("Coins", "A bag", "$1.99", "USD", PACKAGE + "coins"), event.subList(0, 5));
        assertEquals(signature, event.get(6));
    }

    @Test
    public void purchaseIsRefusedWhileAnotherOperationIsInProgress() {
        initialise();
        purchases.StartPurchase("coins");
        purchases.StartPurchase("coins");
        // The second call is made before the first has been idled. It completes at once with
        // purchased false, a null signature and order id, and an empty message, hence the trailing
        // space. The first, unpaid, call adds nothing.
        assertEquals("[PurchaseComplete coins null null false ]", told.toString());
    }

    /** Nothing is left to consume and the purchase is no longer owned. */
    private void assertConsumed(SharedPreferences gpb) {
        // The consumed token leaves the set, and the incomplete check no longer finds the
        // purchase.
        assertTrue(gpb.getStringSet("to_consume", null).isEmpty());
        told.clear();
        purchases.CheckIncompletedPurchases();
        idle();
        assertTrue(told.isEmpty());
    }

    @Test
    public void consumableIsSavedThenConsumedAndDropped() {
        initialise();
        consumables.add("coins");
        String signature = buy("coins");
        SharedPreferences gpb = activity.getSharedPreferences("gpb", Context.MODE_PRIVATE);

        purchases.FinishPurchase(signature);
        // The token is saved before consuming starts, so it remains if the consume never finishes.
        // Idling runs the consume, which removes the token.
        assertEquals(1, gpb.getStringSet("to_consume", null).size());
        idle();
        assertConsumed(gpb);
    }

    @Test
    public void tokenLeftToConsumeIsConsumedAtTheNextInitialisation() {
        initialise();
        consumables.add("coins");
        String token = buy("coins").substring("signature-".length());
        SharedPreferences gpb = activity.getSharedPreferences("gpb", Context.MODE_PRIVATE);
        // Plants the token as if a consume had been cut short; OnPlatformCreated consumes what it
        // finds in this set.
        gpb.edit().putStringSet("to_consume", new HashSet<>(Arrays.asList(token))).commit();

        purchases.OnPlatformCreated();
        idle();
        assertConsumed(gpb);
    }

    @Test
    public void nonConsumableIsAcknowledgedOnceAndThenOnlyDropped() {
        initialise();
        String signature = buy("coins");
        purchases.FinishPurchase(signature);
        idle();
        told.clear();

        // After FinishPurchase a non-consumable is still owned, so the check reports it, now
        // acknowledged.
        purchases.CheckIncompletedPurchases();
        idle();
        assertEquals(1, told.size());
        assertTrue(told.get(0).endsWith(" true OK acknowledged"));
        purchases.FinishPurchase(signature);
        idle();
        purchases.FinishPurchase(signature);
        // Repeated FinishPurchase calls add no callbacks once the purchase is acknowledged.
        assertEquals(1, told.size());
    }

    @Test
    public void consumeOfAnItemNoLongerOwnedReportsTheFault() {
        initialise();
        consumables.add("coins");
        String signature = buy("coins");
        // Resetting the client drops ownership, so the consume fails and the core is told of the
        // fault along with the token.
        StandInBillingClient.reset();

        purchases.FinishPurchase(signature);
        idle();
        assertEquals("Fault coins " + signature.substring("signature-".length()), told.get(told.size() - 1));
    }

    @Test
    public void restoreReportsOwnedPurchasesAndShowsTheDialogOnlyOnError() {
        initialise();
        purchases.RestorePurchases();
        idle();
        // With nothing owned, restoring reports nothing and shows no dialog.
        assertTrue(told.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        buy("coins");
        told.clear();
        purchases.RestorePurchases();
        idle();
        assertEquals(1, told.size());
        assertTrue(told.get(0).startsWith("PurchaseComplete coins signature-token-"));

        // A failing query makes restore show an alert whose message comes from getNoItemsRestored.
        StandInBillingClient.answerNextQueryWith(BillingClient.BillingResponseCode.ERROR);
        purchases.RestorePurchases();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No items to restore", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void incompleteCheckReportsUnfinishedAndSubscriptionCheckReportsMissingOnes() {
        initialise();
        buy("coins");
        told.clear();
        purchases.CheckIncompletedPurchases();
        idle();
        assertEquals(1, told.size());
        assertTrue(told.get(0).startsWith("PurchaseComplete coins "));

        told.clear();
        assertTrue(purchases.TryCheckSubscriptions());
        idle();
        // A listed subscription that the client does not return as active is reported as a failed
        // purchase with this message.
        assertEquals("[PurchaseComplete vip null null false Subscription with sku 'vip' had not been found"
                + " in a list of the active subscriptions.]", told.toString());

        buy("vip");
        told.clear();
        assertTrue(purchases.TryCheckSubscriptions());
        idle();
        assertEquals(1, told.size());
        assertTrue(told.get(0).endsWith(" true OK"));

        assertTrue(purchases.TryCheckSubscriptions());
        // The previous call is made without idling, before the check it started has run, and this
        // following call returns false.
        assertFalse(purchases.TryCheckSubscriptions());
    }
}
