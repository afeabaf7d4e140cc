/*
 * Checks the security settings screen in both biometric states. open() sets the shadow
 * BiometricManager before building SettingsSecurity, because the screen reads it while it is
 * created. With biometrics available, the screen reports success, and toggling the switch and
 * pressing back stores "useFingerPrint" in the "UserDB" preferences. With no hardware, the screen
 * shows the not-possible text and hides both the switch and its label.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsSecurityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds and fully sets up the screen with the scale and deviceType extras that the other
     * screens pass. The biometric result must be set first, since the screen decides what to show
     * during setup.
     */
    private SettingsSecurity open(boolean canAuthenticate) {
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(canAuthenticate);
        Intent intent = new Intent(context, SettingsSecurity.class).putExtra("scale", 1f).putExtra("deviceType", "phone");
        return Robolectric.buildActivity(SettingsSecurity.class, intent).setup().get();
    }

    @Test
    public void fingerprintSwitchIsSavedOnBack() {
        SettingsSecurity security = open(true);
        View root = security.getWindow().getDecorView();

        assertTrue(ScreenViews.withText(root, security.getString(R.string.authenticateSuccess)).isShown());
        assertFalse(ScreenViews.withText(root, security.getString(R.string.enableFingerprint)).isShown());
        // The click turns the switch on and the back press saves it, so the preference is only
        // true if both steps ran in this order.
        security.fingerprintToggle.performClick();
        security.onBackPressed();

        assertTrue(context.getSharedPreferences("UserDB", Context.MODE_PRIVATE).getBoolean("useFingerPrint", false));
    }

    @Test
    public void withoutBiometricHardwareTheSwitchIsHidden() {
        SettingsSecurity security = open(false);
        View root = security.getWindow().getDecorView();

        assertTrue(ScreenViews.withText(root, security.getString(R.string.notPossible)).isShown());
        // The screen's only SwitchCompat is the fingerprint switch, so index 0 is the same view
        // that the first test toggles.
        assertFalse(ScreenViews.all(root, SwitchCompat.class).get(0).isShown());
        assertFalse(ScreenViews.withText(root, security.getString(R.string.enableFingerprint)).isShown());
    }
}
