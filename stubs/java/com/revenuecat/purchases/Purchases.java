/* Stand-in for the RevenueCat billing SDK (billing services are not rebuilt here): answers unpaid unless a test sets it paid. */
package com.revenuecat.purchases;

import android.content.Context;

import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.BillingFeature;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Purchases {
    private static Purchases sharedInstance;
    private static LogLevel logLevel;

    private final PurchasesConfiguration configuration;
    private final Map<String, String> attributes = new HashMap<>();
    private boolean paid;

    private Purchases(PurchasesConfiguration configuration) {
        this.configuration = configuration;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases(configuration);
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        return sharedInstance;
    }

    public static void canMakePayments(Context context, List<BillingFeature> features, Callback<Boolean> callback) {
        // Always true at once, unlike RevenueCat's, which asks the device's billing service.
        callback.onReceived(true);
    }

    /** Only a test calls this: the store then reports the "Premium" entitlement as bought. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes.putAll(attributes);
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(new CustomerInfo(paid));
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(new CustomerInfo(paid));
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        // Always one fixed lifetime product; RevenueCat returns the offerings configured for the
        // app.
        callback.onReceived(new Offerings(new StoreProduct("premium_lifetime", "$4.99")));
    }

    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        // No store screen: it completes only after setPaid(true), and otherwise fails with
        // userCancelled false.
        if (paid) {
            callback.onCompleted(new StoreTransaction(params.product.getId()), new CustomerInfo(true));
        } else {
            callback.onError(new PurchasesError("The purchase was not completed."), false);
        }
    }
}
