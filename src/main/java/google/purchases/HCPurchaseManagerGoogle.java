/*
 * Adds platform-creation and boolean subscription-check hooks to the purchase manager.
 */
package google.purchases;

import marketing.common.purchases.HCPurchaseManager;

public interface HCPurchaseManagerGoogle extends HCPurchaseManager {
    void OnPlatformCreated();
    boolean TryCheckSubscriptions();
}
