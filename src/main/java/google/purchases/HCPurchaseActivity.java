/*
 * Callbacks a purchase component receives when resumed and destroyed.
 */
package google.purchases;

public interface HCPurchaseActivity {
    void onResume();
    void onDestroy();
}
