/* Stand-in for the RevenueCat billing SDK (billing services are not rebuilt here): answers unpaid unless a test sets it paid. */
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.StoreProduct;

public class PurchaseParams {
    final StoreProduct product;

    PurchaseParams(StoreProduct product) {
        this.product = product;
    }

    public static class Builder {
        private final StoreProduct product;

        public Builder(Activity activity, StoreProduct product) {
            // Activity ignored here; RevenueCat uses it to show the store's purchase screen.
            this.product = product;
        }

        public PurchaseParams build() {
            return new PurchaseParams(product);
        }
    }
}
