/*
 * Checks that tapping an app row in OtherApps starts a view intent for that app's store page. The
 * link is built for the market named in the intent extras.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

    @Test
    public void tappingAnAppOpensItsStorePageForTheMarket() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherApps.class)
                .putExtra("market", "Amazon").putExtra("deviceType", "phone");
        // The label showing the app name is found by its text, and its parent row is what gets
        // clicked.
        OtherApps otherApps = Robolectric.buildActivity(OtherApps.class, intent).setup().get();

        ((android.view.View) ScreenViews.withText(otherApps.getWindow().getDecorView(),
                otherApps.getString(R.string.app_name)).getParent()).performClick();

        Intent store = shadowOf(otherApps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The link uses the scheme of the market given as an extra, plus this app's package name.
        assertEquals("amzn://apps/android?p=com.apps.ips.teachernotes3", store.getDataString());
    }
}
