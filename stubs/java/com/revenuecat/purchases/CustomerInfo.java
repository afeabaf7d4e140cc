/* Stand-in for the RevenueCat billing SDK (billing services are not rebuilt here): answers unpaid unless a test sets it paid. */
package com.revenuecat.purchases;

import java.util.HashMap;
import java.util.Map;

public class CustomerInfo {
    private final Map<String, EntitlementInfo> entitlements = new HashMap<>();

    CustomerInfo(boolean premium) {
        if (premium) {
            entitlements.put("Premium", new EntitlementInfo());
        }
    }

    public Map<String, EntitlementInfo> getEntitlements() {
        return entitlements;
    }

    public static class EntitlementInfo {
        public boolean isActive() {
            // Always true; RevenueCat's also lists lapsed entitlements, which answer false.
            return true;
        }
    }
}
