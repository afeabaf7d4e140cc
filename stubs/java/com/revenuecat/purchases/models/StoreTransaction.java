/* Stand-in for the RevenueCat billing SDK (billing services are not rebuilt here): answers unpaid unless a test sets it paid. */
package com.revenuecat.purchases.models;

public class StoreTransaction {
    private final String productId;

    public StoreTransaction(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
