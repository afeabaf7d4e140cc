/*
 * Checks two rows of SettingsDisplay. The name-order toggle changes its label on each tap but
 * writes "nameOrder" only when back is pressed. The quick notes entry opens SettingsQuickNotes and
 * passes the device type on.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsDisplayTest {

    @Test
    public void toggleShowsTheOrderThatBackSaves() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, SettingsDisplay.class)
                .putExtra("scale", 1f).putExtra("deviceType", "phone").putExtra("market", "Google");
        SettingsDisplay display = Robolectric.buildActivity(SettingsDisplay.class, intent).setup().get();

        // Unset nameOrder is false: TeacherNotes and LogUI then show "family, given".
        assertEquals("Last name, First name", display.sortToggle.getText().toString());
        display.sortToggle.performClick();
        assertEquals("First name Last name", display.sortToggle.getText().toString());
        // Back is what saves, so the preference is read only after it.
        display.onBackPressed();

        assertTrue(display.isFinishing());
        // Reading with a default of false makes this check fail if the key was never written.
        assertTrue(context.getSharedPreferences("UserDB", Context.MODE_PRIVATE).getBoolean("nameOrder", false));
    }

    @Test
    public void theQuickNotesEntryOpensQuickNotes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsDisplay.class)
                .putExtra("scale", 1f).putExtra("deviceType", "phone").putExtra("market", "Google");
        SettingsDisplay display = Robolectric.buildActivity(SettingsDisplay.class, intent).setup().get();

        // The row is found by its label text from resources.
        ScreenViews.withText(display.getWindow().getDecorView(), display.getString(R.string.quick_notes)).performClick();
        Intent started = shadowOf(display).getNextStartedActivity();
        assertEquals(SettingsQuickNotes.class.getName(), started.getComponent().getClassName());
        // The deviceType this screen received reaches the started screen unchanged.
        assertEquals("phone", started.getStringExtra("deviceType"));
    }
}
