/*
 * Purchase operations: recover incomplete purchases, query products, start, finish and restore
 * purchases, and register an untyped subscription listener; every method returns void.
 */
package marketing.common.purchases;

public interface HCPurchaseManager {
    void CheckIncompletedPurchases();
    void GetProductsInfo(String[] productIds);
    void StartPurchase(String productId);
    void FinishPurchase(String orderId);
    void RestorePurchases();
    void InitSubscriptionList(Object listener);
}
