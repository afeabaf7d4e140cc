package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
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

/** TeacherNotes' automatic backup: on pause (more than an hour after the last) it uploads to the linked Dropbox or Drive. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("UserDB", Context.MODE_PRIVATE);
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudServer.start();
        prefs.edit().putString("classStudentNames0", " ,Ada,Lovelace,1, ").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app is opened and left: the day's backup file it wrote. */
    private File openAndLeave() {
        Robolectric.buildActivity(TeacherNotes.class).setup().pause();
        File[] backups = new File(app.getExternalFilesDir(null), "AutoBackup").listFiles();
        assertEquals(1, backups.length);
        return backups[0];
    }

    @Test
    public void leavingUploadsTheBackupToDropbox() throws Exception {
        prefs.edit().putString("dropboxCredential", server.dropboxCredential()).commit();
        File backup = openAndLeave();

        CloudServer.waitFor(() -> server.dropboxFiles.containsKey("/AutoBackup/" + backup.getName()));
        assertArrayEquals(Files.readAllBytes(backup.toPath()), server.dropboxFiles.get("/AutoBackup/" + backup.getName()));
    }

    @Test
    public void leavingUploadsTheBackupToDrive() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("teacher@gmail.com", "com.google"));
        prefs.edit().putString("driveAccountName", "teacher@gmail.com").commit();
        File backup = openAndLeave();

        CloudServer.waitFor(() -> server.driveFile(backup.getName()) != null);
        JsonObject uploaded = server.driveFile(backup.getName());
        JsonObject autoBackup = server.driveFile("AutoBackup");
        JsonObject root = server.driveFile("TeacherNotes");
        assertEquals(new String(Files.readAllBytes(backup.toPath()), "UTF-8"), uploaded.get("content").getAsString());
        assertEquals(autoBackup.get("id"), uploaded.get("parents").getAsJsonArray().get(0));
        assertEquals(root.get("id"), autoBackup.get("parents").getAsJsonArray().get(0));
        assertEquals("appDataFolder", root.get("parents").getAsJsonArray().get(0).getAsString());
    }
}
