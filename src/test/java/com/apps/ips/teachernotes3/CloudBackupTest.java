/*
 * Checks that backup files reach a local CloudServer stub standing in for Dropbox and Drive, both
 * from the main screen's pause and from the settings screen's manual button. Each test links a
 * service by writing its key to the UserDB preferences before any activity reads them, then
 * triggers a backup. Uploads finish off the test thread, so the test polls the stub with
 * CloudServer.waitFor before comparing the uploaded bytes with the local file. The stub is started
 * before and stopped after every test, so no uploads carry over.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.CloudServer;

/** Backups reach the linked cloud: TeacherNotes' automatic one on pause (more than an hour after the last), to Dropbox
    or Drive, and SettingsBackup's "back up now". */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * Kept as fields so every test and the setup write to the same store the app reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app reads all its data from this one preferences file, so seeding it here is how each
     * test sets up state.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("UserDB", Context.MODE_PRIVATE);
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudServer.start();
        // One class with one student, so the main screen has data to put in its backup. Records
        // sit between a leading " ," and a trailing ", ".
        prefs.edit().putString("classStudentNames0", " ,Ada,Lovelace,1, ").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app is opened and left: the day's backup file it wrote. */
    private File openAndLeave() {
        // setup runs create, start and resume; the pause afterwards is what starts the automatic
        // backup.
        Robolectric.buildActivity(TeacherNotes.class).setup().pause();
        File[] backups = new File(app.getExternalFilesDir(null), "AutoBackup").listFiles();
        // Exactly one file shows the pause wrote a single backup and nothing else wrote one.
        assertEquals(1, backups.length);
        return backups[0];
    }

    @Test
    public void leavingUploadsTheBackupToDropbox() throws Exception {
        // Dropbox counts as linked once the stub's credential is stored, and it must be stored
        // before the activity starts.
        prefs.edit().putString("dropboxCredential", server.dropboxCredential()).commit();
        File backup = openAndLeave();

        // The remote path mirrors the local one: the folder name, then the same file name.
        CloudServer.waitFor(() -> server.dropboxFiles.containsKey("/AutoBackup/" + backup.getName()));
        assertArrayEquals(Files.readAllBytes(backup.toPath()), server.dropboxFiles.get("/AutoBackup/" + backup.getName()));
    }

    @Test
    public void leavingUploadsTheBackupToDrive() throws Exception {
        // Drive needs the account to exist in AccountManager as well as in the preferences.
        shadowOf(AccountManager.get(app)).addAccount(new Account("teacher@gmail.com", "com.google"));
        prefs.edit().putString("driveAccountName", "teacher@gmail.com").commit();
        File backup = openAndLeave();

        // Polling on the file itself; its folders are created before it, so they exist once it
        // does.
        CloudServer.waitFor(() -> server.driveFile(backup.getName()) != null);
        JsonObject uploaded = server.driveFile(backup.getName());
        // The expected chain is file, then AutoBackup, then TeacherNotes, then the app-data
        // folder, each checked through the parent's id.
        JsonObject autoBackup = server.driveFile("AutoBackup");
        JsonObject root = server.driveFile("TeacherNotes");
        // The stub keeps Drive content as text, so the local bytes are compared as a UTF-8 string.
        assertEquals(new String(Files.readAllBytes(backup.toPath()), "UTF-8"), uploaded.get("content").getAsString());
        assertEquals(autoBackup.get("id"), uploaded.get("parents").getAsJsonArray().get(0));
        assertEquals(root.get("id"), autoBackup.get("parents").getAsJsonArray().get(0));
        assertEquals("appDataFolder", root.get("parents").getAsJsonArray().get(0).getAsString());
    }

    @Test
    public void backingUpNowUploadsTheBackupToDropbox() throws Exception {
        prefs.edit().putString("dropboxCredential", server.dropboxCredential()).commit();
        // A manual backup goes to UserBackup, not AutoBackup, and that decides the remote folder.
        File folder = new File(app.getExternalFilesDir(null), "UserBackup");
        folder.mkdirs();
        new File(app.getExternalFilesDir(null), "AutoBackup").mkdirs(); // both made by TeacherNotes
        // The same scale and deviceType extras the settings screens receive when opened from the
        // app.
        Intent intent = new Intent(app, SettingsBackup.class).putExtra("scale", 1f).putExtra("deviceType", "phone");
        SettingsBackup screen = Robolectric.buildActivity(SettingsBackup.class, intent).setup().get();

        // The button is found by its visible label rather than by an id.
        ScreenViews.withText(screen.getWindow().getDecorView(), screen.getString(R.string.backup_now)).performClick();
        // The folder was empty before the click, so its first entry is the new backup.
        File backup = folder.listFiles()[0];
        CloudServer.waitFor(() -> server.dropboxFiles.containsKey("/UserBackup/" + backup.getName()));
        assertArrayEquals(Files.readAllBytes(backup.toPath()), server.dropboxFiles.get("/UserBackup/" + backup.getName()));
    }
}
