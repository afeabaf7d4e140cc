/*
 * Tests backing up and restoring the "UserDB" preferences through SettingsBackup. A backup written
 * by the screen is restored, a plain text file is refused, and hand-written backups in the older
 * Version 1 and Version 2 layouts are restored into the current keys. Backup files live in
 * UserBackup and AutoBackup under the external files directory, and the screen lists files from
 * both by name. Restoring means tapping a file name and confirming the dialog.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("UserDB", Context.MODE_PRIVATE);

    /**
     * Both backup folders sit directly under the external files directory.
     */
    private File folder(String name) {
        return new File(context.getExternalFilesDir(null), name);
    }

    @Before
    public void foldersAsTeacherNotesMakesThem() {
        folder("UserBackup").mkdirs();
        folder("AutoBackup").mkdirs();
    }

    private SettingsBackup open() {
        Intent intent = new Intent(context, SettingsBackup.class).putExtra("scale", 1f).putExtra("deviceType", "phone");
        return Robolectric.buildActivity(SettingsBackup.class, intent).setup().get();
    }

    private static void restoreFromList(SettingsBackup screen, String fileName) {
        ((View) ScreenViews.withText(screen.getWindow().getDecorView(), fileName)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed restore finish on the main looper before the assertions run.
        ScreenViews.idle();
    }

    @Test
    public void backUpNowThenRestoreBringsTheDataBack() throws Exception {
        // commit() keeps these writes synchronous, so the backup made below contains them.
        prefs.edit().putString("allStudentsList", " ,Ada,Lovelace,1, ").putString("sInfoAdaLovelace1", " ,Ada,Lovelace,1,,,, ")
                .putString("classStudentNames0", " ,Ada,Lovelace,1, ").putString("sNotes0AdaLovelace1", " ,1700000000000,Kind,P, ").commit();
        SettingsBackup screen = open();

        ScreenViews.withText(screen.getWindow().getDecorView(), screen.getString(R.string.backup_now)).performClick();
        // Backup now writes exactly one file into UserBackup.
        File[] backups = folder("UserBackup").listFiles();
        assertEquals(1, backups.length);
        // The second line names the layout version, as the heads of the old-backup tests also do.
        assertEquals("Version 6", Files.readAllLines(backups[0].toPath()).get(1));

        // After the backup, a note is blanked and a key the backup never held is added.
        prefs.edit().putString("sNotes0AdaLovelace1", " , ").putString("improvementTitle", "Changed").commit();
        restoreFromList(screen, backups[0].getName());

        // Restore puts the note back and removes improvementTitle, so it replaces the stored keys
        // rather than merging with them.
        assertEquals(" ,1700000000000,Kind,P, ", prefs.getString("sNotes0AdaLovelace1", null));
        assertFalse(prefs.contains("improvementTitle"));
    }

    @Test
    public void aFileThatIsNoBackupIsRefused() throws Exception {
        // Two plain lines in AutoBackup. The screen still lists the file, but restoring it must be
        // rejected.
        Files.write(new File(folder("AutoBackup"), "notes.txt").toPath(), "hello\nworld\n".getBytes(StandardCharsets.UTF_8));
        prefs.edit().putString("classStudentNames0", " ,Ada,Lovelace,1, ").commit();

        restoreFromList(open(), "notes.txt");

        // Refusal shows a toast and leaves the existing data as it was.
        assertEquals("Not a valid backup file.", ShadowToast.getTextOfLatestToast());
        assertEquals(" ,Ada,Lovelace,1, ", prefs.getString("classStudentNames0", null));
    }

    /** Restores an old backup whose quick notes are ten positive and ten negative lines after the given head. */
    private void restoreOldBackup(String... head) throws Exception {
        // The file starts with the caller's header, version line and any title lines.
        List<String> lines = new ArrayList<>(Arrays.asList(head));
        // Twenty quick-note lines: slots 0 to 9 are positive and 10 to 19 negative. Blank slots
        // must not turn into empty list items.
        List<String> quickNotes = new ArrayList<>(Collections.nCopies(20, ""));
        quickNotes.set(0, "Kind");
        quickNotes.set(1, "Focused");
        quickNotes.set(10, "Late");
        lines.addAll(quickNotes);
        // Next come a "1" line, one info record, a blank line, and then class 1 with its name, its
        // student list and one note, followed by blank lines.
        lines.addAll(Arrays.asList("1", " ,Ada,Lovelace,1,,,, ", "", "Class 1", " ,Ada,Lovelace,1, ", " ,1700000000000,Kind,P, ", "", ""));
        // Classes 2 to 20 follow, each with a name, an empty list " , " and a blank line, making
        // twenty classes in all.
        for (int i = 1; i < 20; i++) {
            lines.addAll(Arrays.asList("Class " + (i + 1), " , ", ""));
        }
        Files.write(new File(folder("UserBackup"), "old.txt").toPath(), lines);

        restoreFromList(open(), "old.txt");

        // Only the filled slots come through: Kind and Focused as positive notes, Late as
        // negative.
        assertEquals(" ,Kind,Focused, ", prefs.getString("quickPNotes", null));
        assertEquals(" ,Late, ", prefs.getString("quickNNotes", null));
        // The student appears in the list of all students, and the class 1 note is stored under
        // class index 0.
        assertEquals(" ,Ada,Lovelace,1, ", prefs.getString("allStudentsList", null));
        assertEquals(" ,1700000000000,Kind,P, ", prefs.getString("sNotes0AdaLovelace1", null));
    }

    @Test
    public void aVersion2BackupRebuildsItsQuickNoteLists() throws Exception {
        // Version 2: titles, then the quick notes one per line.
        restoreOldBackup("Teacher Notes", "Version 2", " ,Math, ", "Good", "Improve");
    }

    @Test
    public void aVersion1BackupRebuildsItsQuickNoteLists() throws Exception {
        // Version 1 has no titles.
        restoreOldBackup("Teacher Notes", "Version 1", " ,Math, ");
    }
}
