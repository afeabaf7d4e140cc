/* Stand-in for the RevenueCat billing SDK (billing services are not rebuilt here): answers unpaid unless a test sets it paid. */
package com.revenuecat.purchases.models;

public class StoreProduct {
    private final String id;
    private final Price price;

    public StoreProduct(String id, String formattedPrice) {
        this.id = id;
        this.price = new Price(formattedPrice);
    }

    public String getId() {
        return id;
    }

    public Price getPrice() {
        return price;
    }

    /**
     * Formatted text only; RevenueCat's Price also gives the amount in micros and the currency
     * code.
     */
    public static class Price {
        private final String formatted;

        Price(String formatted) {
            this.formatted = formatted;
        }

        public String getFormatted() {
            return formatted;
        }
    }
}
