/* Stand-in for the RevenueCat billing SDK (billing services are not rebuilt here): answers unpaid unless a test sets it paid. */
package com.revenuecat.purchases.amazon;

import android.content.Context;

import com.revenuecat.purchases.PurchasesConfiguration;

public class AmazonConfiguration extends PurchasesConfiguration {
    AmazonConfiguration(Builder builder) {
        super(builder);
    }

    public static class Builder extends PurchasesConfiguration.Builder {
        public Builder(Context context, String apiKey) {
            super(context, apiKey);
        }

        @Override
        public PurchasesConfiguration build() {
            return new AmazonConfiguration(this);
        }
    }
}
