/* Stand-in for the RevenueCat billing SDK (billing services are not rebuilt here): answers unpaid unless a test sets it paid. */
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

public class Offerings {
    private final Offering current;

    Offerings(StoreProduct lifetime) {
        current = new Offering(lifetime);
    }

    public Offering getCurrent() {
        // Never null here; RevenueCat returns null when no current offering is set.
        return current;
    }

    public static class Offering {
        private final Package lifetime;

        Offering(StoreProduct product) {
            lifetime = new Package(product);
        }

        public Package getLifetime() {
            return lifetime;
        }
    }

    public static class Package {
        private final StoreProduct product;

        Package(StoreProduct product) {
            this.product = product;
        }

        public StoreProduct getProduct() {
            return product;
        }
    }
}
