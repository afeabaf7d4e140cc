/*
 * An Application subclass that holds process-wide feature and premium flags in static fields and,
 * at start-up, configures the RevenueCat Purchases SDK for the store named in storeName. Because
 * the flags are static, every caller using these getters sees the same values for the life of the
 * process.
 */
package com.apps.ips.teachernotes3;

import android.app.Application;

import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.amazon.AmazonConfiguration;

public class GlobalVar extends Application
{
    private static boolean featureEnabled;
    private static boolean premiumEnabled;
    /**
     * Selects which store configuration onCreate uses; it is read only once, at application start.
     */
    static String storeName = "Google";

    public boolean isFeatureEnabled()
    {
        return featureEnabled;
    }

    public boolean isPremiumEnabled()
    {
        return premiumEnabled;
    }

    public String getStoreName()
    {
        return storeName;
    }

    /**
     * The Boolean is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public void setFeatureEnabled(Boolean value)
    {
        featureEnabled = value;
    }

    public void setPremiumEnabled(Boolean value)
    {
        premiumEnabled = value;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before configure, so the SDK's own setup is logged at debug level as well.
        Purchases.setLogLevel(LogLevel.DEBUG);

        // Only "Google" and "Amazon" configure Purchases; any other storeName leaves the SDK
        // unconfigured.
        if (storeName.equals("Google"))
        {
            Purchases.configure(new PurchasesConfiguration.Builder(this, "YOUR_REVENUECAT_GOOGLE_API_KEY").build());
        }
        else
        if (storeName.equals("Amazon"))
        {
            Purchases.configure(new AmazonConfiguration.Builder(this, "YOUR_REVENUECAT_AMAZON_API_KEY").build());
        }
    }
}
