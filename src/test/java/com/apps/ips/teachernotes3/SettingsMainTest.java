/*
 * Clicks each row of SettingsMain in turn and checks which screen it starts and which extras it
 * forwards. Every row passes deviceType, while only some rows pass market and scale. Rows marked
 * in the table are also started with the intent they received, to show they open with those extras
 * without finishing at once.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {

    @Test
    public void eachRowOpensItsScreenWithItsExtras() {
        // TeacherNotes makes the backup folders when it starts; its settings menu item sends these extras.
        for (String folder : new String[]{"UserBackup", "AutoBackup"}) {
            new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), folder).mkdirs();
        }
        // These extras match what the main screen sends, and both purchase flags are false, so
        // premium is off.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsMain.class)
                .putExtra("scale", 1f).putExtra("fontSize", 14).putExtra("deviceType", "phone")
                .putExtra("market", "Google").putExtra("byPassIAP", false).putExtra("hasPremium", false);
        SettingsMain main = Robolectric.buildActivity(SettingsMain.class, intent).setup().get();
        View root = main.getWindow().getDecorView();

        // label, screen, gets market, gets scale, opened here (the cloud issue's screens are not)
        Object[][] rows = {
                {main.getString(R.string.title_activity_settings_inapp), SettingsInAppPurchase.class, true, true, true},
                {main.getString(R.string.title_activity_settings_backup), SettingsBackup.class, false, true, true},
                {main.getString(R.string.settings_display_options), SettingsDisplay.class, true, true, true},
                {main.getString(R.string.settings_quick_notes_main), SettingsQuickNotes.class, false, true, true},
                {main.getString(R.string.settings_security_main), SettingsSecurity.class, false, true, true},
                {main.getString(R.string.settings_main_option_gacct), SettingsCloudAccount.class, true, true, false},
                {"Google Classroom", SettingsGoogleClassroom.class, false, true, false},
                {main.getString(R.string.settings_bulk_email_main), SettingsBulkEmailOptions.class, false, true, false},
                {main.getString(R.string.settings_another_app_main), OtherApps.class, true, false, true},
        };
        // Each label sits two levels below its clickable row, so the grandparent view gets the
        // click.
        for (Object[] row : rows) {
            ((View) ScreenViews.withText(root, (String) row[0]).getParent().getParent()).performClick();
            // Each click starts one activity, and getNextStartedActivity takes it off the queue so
            // the next row reads only its own.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
            assertEquals("phone", started.getStringExtra("deviceType"));
            // row[2] and row[3] are Booleans, so assertEquals compares them with the boxed result
            // of hasExtra.
            assertEquals(row[2], started.hasExtra("market"));
            assertEquals(row[3], started.hasExtra("scale"));
            if ((Boolean) row[4]) {
                // The screen is built with the exact intent its row sent, so a screen that
                // finishes on missing extras fails here.
                Activity screen = Robolectric.buildActivity(((Class<?>) row[1]).asSubclass(Activity.class), started).setup().get();
                assertFalse(screen.isFinishing());
            }
        }
    }
}
