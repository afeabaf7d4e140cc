/*
 * Robolectric tests of SettingsBulkEmailOptions against the local CloudServer stub, which records
 * every mail the screen sends. They cover linking a Gmail account through the dialog and the
 * account chooser, the test-mail button with an account already stored, and forgetting the account
 * by long press. The outcome is read from the stub's mail list and from "GmailAccountName" in the
 * shared "UserDB" store.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import stubs.CloudServer;

/** SettingsBulkEmailOptions: linking a Gmail account (which sends a test mail), the test mail button, forgetting. */
@RunWith(RobolectricTestRunner.class)
public class BulkEmailTest {
    /**
     * The same store the screen reads, used to seed and check the linked account.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("UserDB", Context.MODE_PRIVATE);
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test, stopped in @After, so captured mail never carries over between
        // tests.
        server = CloudServer.start();
        // Gives Robolectric's AccountManager a com.google account for the chooser to offer.
        shadowOf(AccountManager.get(app)).addAccount(new Account("teacher@gmail.com", "com.google"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** As SettingsMain and LogUI open it. */
    private SettingsBulkEmailOptions open() {
        Intent intent = new Intent(app, SettingsBulkEmailOptions.class).putExtra("scale", 1f).putExtra("deviceType", "phone");
        return Robolectric.buildActivity(SettingsBulkEmailOptions.class, intent).setup().get();
    }

    private void assertTestMailFromAndToTheAccount() throws Exception {
        // Waits until exactly one mail has arrived and the latest dialog is no longer showing.
        CloudServer.waitFor(() -> server.mail.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        // ISO-8859-1 maps each char to one byte, so the recorded text round-trips to the raw bytes
        // for MIME parsing.
        MimeMessage sent = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(server.mail.get(0).getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(app.getString(R.string.email_test), sent.getSubject());
        assertEquals("teacher@gmail.com", sent.getFrom()[0].toString());
        // Sender and first recipient are the same account, so the test mail goes to the teacher.
        assertEquals("teacher@gmail.com", sent.getAllRecipients()[0].toString());
    }

    @Test
    public void linkingAnAccountSendsATestMail() throws Exception {
        SettingsBulkEmailOptions screen = open();
        ((View) screen.accountLabel.getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the chooser start is recorded before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Stands for the user picking the account; the name travels under KEY_ACCOUNT_NAME.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "teacher@gmail.com"));

        assertTestMailFromAndToTheAccount();
        assertEquals("teacher@gmail.com", prefs.getString("GmailAccountName", null));
        // Actions become visible only once an account is linked.
        assertEquals(View.VISIBLE, screen.accountActions.getVisibility());
    }

    @Test
    public void theTestMailButtonSendsFromTheLinkedAccount() throws Exception {
        // commit writes synchronously, so the account is stored before the screen is created.
        prefs.edit().putString("GmailAccountName", "teacher@gmail.com").commit();
        SettingsBulkEmailOptions screen = open();
        // The first child of accountActions is the test-mail button.
        screen.accountActions.getChildAt(0).performClick();

        assertTestMailFromAndToTheAccount();
    }

    @Test
    public void longPressForgetsTheAccount() {
        prefs.edit().putString("GmailAccountName", "teacher@gmail.com").commit();
        SettingsBulkEmailOptions screen = open();
        View section = (View) screen.accountLabel.getParent();

        // A long press must both clear the preference and hide the actions.
        section.performLongClick();
        assertNull(prefs.getString("GmailAccountName", null));
        assertEquals(View.GONE, screen.accountActions.getVisibility());
        // With the account forgotten, a tap opens the linking dialog again.
        section.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
