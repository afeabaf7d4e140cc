/*
 * Tests the purchase screen against the shared Purchases instance. An unpaid buy leaves the button
 * and the premium flag alone, and a paid buy marks premium and locks the button. Restore reports
 * either that no purchase exists or that one was found. Premium state is held on the GlobalVar
 * application, so the tests read it there and reset it afterwards.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsInAppPurchaseTest {

    /**
     * The application under test is GlobalVar, and the cast gives access to its premium flag.
     */
    private final GlobalVar app = (GlobalVar) RuntimeEnvironment.getApplication();

    @After
    public void premiumFlagBackToUnpaid() {
        // The flag is static and would outlive this test.
        app.setPremiumEnabled(false);
    }

    private SettingsInAppPurchase open() {
        Intent intent = new Intent(app, SettingsInAppPurchase.class)
                .putExtra("scale", 1f).putExtra("deviceType", "phone").putExtra("market", "Google");
        return Robolectric.buildActivity(SettingsInAppPurchase.class, intent).setup().get();
    }

    /**
     * Idles first so an alert queued by the click is showing before its standard message view is
     * read.
     */
    private static String latestAlertMessage() {
        ScreenViews.idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void priceIsShownAndAnUnpaidBuyChangesNothing() {
        SettingsInAppPurchase screen = open();
        // The price and the one-time-payment line share one view, separated by a newline.
        assertEquals("$4.99\n" + screen.getString(R.string.oneTimePayment), screen.priceView.getText().toString());

        screen.purchaseButton.performClick();

        assertEquals(screen.getString(R.string.purchaseButton), screen.purchaseButton.getText().toString());
        assertTrue(screen.purchaseButton.isEnabled());
        assertFalse(app.isPremiumEnabled());
    }

    @Test
    public void aCompletedBuyMarksPremium() {
        SettingsInAppPurchase screen = open();
        // Marking the store as paid before the click makes the buy complete.
        Purchases.getSharedInstance().setPaid(true);

        screen.purchaseButton.performClick();

        assertEquals(screen.getString(R.string.purchased), screen.purchaseButton.getText().toString());
        assertFalse(screen.purchaseButton.isEnabled());
        // Once bought, the restore link is made invisible rather than gone.
        assertEquals(View.INVISIBLE, screen.restoreView.getVisibility());
        assertTrue(app.isPremiumEnabled());
    }

    @Test
    public void restoreReportsWhatTheStoreHolds() {
        SettingsInAppPurchase screen = open();
        screen.restoreView.performClick();
        // With nothing paid, restore shows noPremium and grants nothing.
        assertEquals(screen.getString(R.string.noPremium), latestAlertMessage());
        assertFalse(app.isPremiumEnabled());

        // The same screen is reused, and a second restore after paying finds the purchase.
        Purchases.getSharedInstance().setPaid(true);
        screen.restoreView.performClick();
        assertEquals(screen.getString(R.string.enjoy), latestAlertMessage());
        assertTrue(app.isPremiumEnabled());
    }
}
