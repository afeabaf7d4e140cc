/* Stand-in for the RevenueCat billing SDK (billing services are not rebuilt here): answers unpaid unless a test sets it paid. */
package com.revenuecat.purchases;

public class PurchasesError {
    private final String message;

    /**
     * Message only; RevenueCat's error also carries a code.
     */
    public PurchasesError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "PurchasesError(" + message + ")";
    }
}
