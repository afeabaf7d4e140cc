/*
 * Robolectric tests of SettingsCloudAccount against the CloudServer stub, which answers the
 * Dropbox and Drive HTTP calls and records them. Dropbox sign-in runs through Dropbox's
 * AuthActivity, with the test fetching the authorize page itself and feeding its redirect back.
 * The tests then check the four folders, the saved "dropboxCredential", a credential refresh after
 * revoked tokens, and unlinking. The last test checks that linking Drive creates a TeacherNotes
 * folder in appDataFolder and drops the Dropbox link.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.Arrays;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;

import stubs.CloudServer;

/** SettingsCloudAccount: linking Dropbox (sign-in, folders), unlinking it, and linking Drive (account, folder). */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The screen's own store; tests seed credentials here and read back what it saved.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("UserDB", Context.MODE_PRIVATE);
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** As SettingsMain opens it. */
    private ActivityController<SettingsCloudAccount> open() {
        // Passes the same extras SettingsMain supplies, including market "Google".
        Intent intent = new Intent(app, SettingsCloudAccount.class).putExtra("scale", 1f).putExtra("deviceType", "phone").putExtra("market", "Google");
        return Robolectric.buildActivity(SettingsCloudAccount.class, intent).setup();
    }

    /** The user turns Dropbox on, approves on Dropbox's page in the browser, and the browser hands back to the app. */
    private void signInToDropbox(ActivityController<SettingsCloudAccount> screen) throws Exception {
        // Turning the switch on starts the Dropbox sign-in activity.
        screen.get().dropboxSwitch.performClick();
        Intent signIn = shadowOf(screen.get()).getNextStartedActivity();
        // Moves the screen to the background as a real hand-off would, so restart().resume() later
        // takes the normal return path.
        screen.pause().stop();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        // Lets AuthActivity start its browser intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(auth.get()).getNextStartedActivity();
        HttpsURLConnection page = (HttpsURLConnection) new URL(browser.getDataString()).openConnection();
        // With redirects off, the Location header is the redirect the page would send back to the
        // app.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        // Delivering the redirect as a new intent gives AuthActivity its result, after which it
        // must be finishing.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        assertTrue(auth.get().isFinishing());
    }

    /** A stored link: onResume sets up Dropbox twice (4 folder look-ups each); both are let finish. */
    private void waitForStoredDropboxSetup() throws Exception {
        // Filters the stub's call log by path; 8 is two setups of four look-ups each. Waiting for
        // all of them keeps late calls from landing after the test acts.
        CloudServer.waitFor(() -> server.calls.stream().filter(call -> call.endsWith("/2/files/get_metadata")).count() == 8);
    }

    @Test
    public void linkingDropboxSignsInAndMakesTheFolders() throws Exception {
        ActivityController<SettingsCloudAccount> screen = open();
        signInToDropbox(screen);
        // Returning to the screen lets onResume pick up the sign-in result.
        screen.restart().resume();

        // Setup is done once the status view shows the account email from the stub.
        CloudServer.waitFor(() -> server.dropboxEmail.equals(screen.get().dropboxStatusView.getText().toString()));
        // TreeSet compares the folders regardless of order.
        assertEquals(new TreeSet<>(Arrays.asList("/AutoBackup", "/CSVImport", "/Photos", "/UserBackup")), new TreeSet<>(server.dropboxFolders));
        assertTrue(screen.get().dropboxSwitch.isChecked());
        // A refresh token must be saved, or a refused token could not be renewed.
        assertTrue(DbxCredential.Reader.readFully(prefs.getString("dropboxCredential", null)).getRefreshToken() != null);
    }

    @Test
    public void unlinkingRightAfterSignInForgetsIt() throws Exception {
        ActivityController<SettingsCloudAccount> screen = open();
        signInToDropbox(screen);
        screen.restart().resume();
        CloudServer.waitFor(() -> server.dropboxEmail.equals(screen.get().dropboxStatusView.getText().toString()));

        screen.get().dropboxSwitch.performClick();
        assertNull(prefs.getString("dropboxCredential", null));
        assertEquals(app.getString(R.string.none), screen.get().dropboxStatusView.getText().toString());
    }

    @Test
    public void aRefusedAccountCallAfterSignInRefreshesTheCredential() throws Exception {
        ActivityController<SettingsCloudAccount> screen = open();
        signInToDropbox(screen);
        // Revoked before the screen resumes, so its first account call is refused.
        server.revokeDropboxAccessTokens();
        screen.restart().resume();
        // Captured right after resume, to compare with the credential once the email shows.
        String signedIn = prefs.getString("dropboxCredential", null);

        CloudServer.waitFor(() -> server.dropboxEmail.equals(screen.get().dropboxStatusView.getText().toString()));
        String refreshed = prefs.getString("dropboxCredential", null);
        // A different access token shows the refreshed credential was saved.
        assertNotEquals(DbxCredential.Reader.readFully(signedIn).getAccessToken(), DbxCredential.Reader.readFully(refreshed).getAccessToken());
        // Folder creation still completes after the refresh.
        assertEquals(4, server.dropboxFolders.size());
    }

    @Test
    public void unlinkingDropboxForgetsIt() throws Exception {
        // Seeds a credential from the stub, so the screen opens already linked.
        prefs.edit().putString("dropboxCredential", server.dropboxCredential()).commit();
        ActivityController<SettingsCloudAccount> screen = open();
        waitForStoredDropboxSetup();

        screen.get().dropboxSwitch.performClick();
        // A pause and resume must not relink or start sign-in again.
        screen.pause().resume();
        assertNull(prefs.getString("dropboxCredential", null));
        assertFalse(screen.get().dropboxSwitch.isChecked());
        // Unlinking must start no activity, such as a new sign-in.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertEquals(app.getString(R.string.none), screen.get().dropboxStatusView.getText().toString());
    }

    @Test
    public void linkingDriveInsteadOfDropboxMakesTheFolderInAppData() throws Exception {
        // Gives the Drive chooser an account to offer.
        shadowOf(AccountManager.get(app)).addAccount(new Account("teacher@gmail.com", "com.google"));
        prefs.edit().putString("dropboxCredential", server.dropboxCredential()).commit();
        ActivityController<SettingsCloudAccount> screen = open();
        waitForStoredDropboxSetup();

        screen.get().driveSwitch.performClick();
        Intent chooser = shadowOf(screen.get()).getNextStartedActivity();
        // Paused before the result and resumed after it, as a real return from the chooser would
        // be.
        screen.pause();
        shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "teacher@gmail.com"));
        screen.resume();

        // Polls until the stub holds a file named TeacherNotes.
        CloudServer.waitFor(() -> server.driveFile("TeacherNotes") != null);
        JsonObject folder = server.driveFile("TeacherNotes");
        assertEquals("appDataFolder", folder.get("parents").getAsJsonArray().get(0).getAsString());
        assertEquals("teacher@gmail.com", folder.get("owner").getAsString());
        assertEquals("teacher@gmail.com", prefs.getString("driveAccountName", null));
        // Linking Drive replaces Dropbox: the credential is cleared, the switch is off, and no
        // Dropbox sign-in is started.
        assertNull(prefs.getString("dropboxCredential", null));
        assertFalse(screen.get().dropboxSwitch.isChecked());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }
}
