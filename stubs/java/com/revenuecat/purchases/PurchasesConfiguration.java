/* Stand-in for the RevenueCat billing SDK (billing services are not rebuilt here): answers unpaid unless a test sets it paid. */
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
    public final Context context;
    public final String apiKey;

    protected PurchasesConfiguration(Builder builder) {
        context = builder.context;
        apiKey = builder.apiKey;
    }

    public static class Builder {
        final Context context;
        final String apiKey;

        public Builder(Context context, String apiKey) {
            this.context = context;
            this.apiKey = apiKey;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(this);
        }
    }
}
