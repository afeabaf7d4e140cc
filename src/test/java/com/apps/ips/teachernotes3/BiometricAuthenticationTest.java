/*
 * Robolectric tests of the BiometricAuthentication lock screen. A successful prompt must finish
 * the activity, and a cancel or lockout error must show Retry and Exit, with Retry opening a fresh
 * prompt. ShadowBiometricPrompt answers the current session, and waitFor polls because the answer
 * reaches the screen only after a thread hop.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BiometricAuthenticationTest {

    private BiometricAuthentication open() {
        // TeacherNotes starts the lock screen with the scale only.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BiometricAuthentication.class).putExtra("scale", 1f);
        BiometricAuthentication lock = Robolectric.buildActivity(BiometricAuthentication.class, intent).setup().get();
        ScreenViews.idle();
        return lock;
    }

    /** The prompt answers on the screen's own worker thread, which then posts to the main thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 tries of 10 ms, about ten seconds, idling after each sleep so the posted
        // result is handled; the assert then fails if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ScreenViews.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aMatchUnlocks() throws Exception {
        BiometricAuthentication lock = open();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(lock::isFinishing);
    }

    @Test
    public void cancellingShowsRetryAndExitAndRetryPromptsAgain() throws Exception {
        BiometricAuthentication lock = open();
        View root = lock.getWindow().getDecorView();
        // The screen shows these labels in upper case, so the lookup upper-cases them too; both
        // views are found before any error, so they exist hidden from the start.
        View retry = ScreenViews.withText(root, lock.getString(R.string.RETRY).toUpperCase());
        View exit = ScreenViews.withText(root, lock.getString(R.string.MessageBoxNegativeButton).toUpperCase());

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        waitFor(retry::isShown);
        assertTrue(exit.isShown());

        retry.performClick();
        // Lets the retry click's work run, so a new session exists before it is answered.
        ScreenViews.idle();
        // Success on this second session proves Retry started a new prompt.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(lock::isFinishing);
    }

    @Test
    public void aLockoutAlsoShowsRetryAndExit() throws Exception {
        BiometricAuthentication lock = open();
        View root = lock.getWindow().getDecorView();
        View retry = ScreenViews.withText(root, lock.getString(R.string.RETRY).toUpperCase());
        View exit = ScreenViews.withText(root, lock.getString(R.string.MessageBoxNegativeButton).toUpperCase());

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        waitFor(retry::isShown);
        // Only visibility is checked here; Retry is not pressed after a lockout.
        assertTrue(exit.isShown());
    }
}
