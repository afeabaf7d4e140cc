/* Stand-in for the RevenueCat billing SDK (billing services are not rebuilt here): answers unpaid unless a test sets it paid. */
package com.revenuecat.purchases.models;

/**
 * Only SUBSCRIPTIONS; RevenueCat's lists more features.
 */
public enum BillingFeature { SUBSCRIPTIONS }
