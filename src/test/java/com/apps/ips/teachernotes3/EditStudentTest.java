/*
 * Covers the student editor. Renaming a student rewrites every preference key built from first
 * name, last name and ID, and moves the photo file too. A save with no name is refused. Adding a
 * student who is already in the full list only appends them to the class. The seed stores two
 * students in the full list and in class 0, and one in class 1, plus an info record and notes
 * keyed by the first student's name. The main screen is built after seeding, so it loads that
 * data.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Keys follow the patterns sInfo+first+last+ID, and sNotes or pNotes plus the class index, then
 * first+last+ID.
 */
@RunWith(RobolectricTestRunner.class)
public class EditStudentTest {

    SharedPreferences prefs;
    /**
     * The controller is kept so a test can pause and resume the main screen after editing and
     * check that it reloads.
     */
    ActivityController<TeacherNotes> main;

    @Before
    public void seed() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE);
        prefs.edit().putString("allStudentsList", " ,Ada,Lovelace,1,Alan,Turing,2, ")
                .putString("classStudentNames0", " ,Ada,Lovelace,1,Alan,Turing,2, ")
                .putString("classStudentNames1", " ,Ada,Lovelace,1, ")
                .putString("sInfoAdaLovelace1", " ,Ada,Lovelace,1,ada@school.example,mum@home.example,,, ")
                .putString("sNotes0AdaLovelace1", " ,1519200000000,Good work,P, ")
                .putString("pNotes0AdaLovelace1", " ,1519200000000,Called home, ")
                .putString("sNotes1AdaLovelace1", " ,1519200000000,Helped,P, ")
                .commit();
        // Built last so its create step reads the seeded preferences.
        main = Robolectric.buildActivity(TeacherNotes.class).setup();
    }

    /**
     * Follows the real path: the main screen's add button opens ManageStudents, whose add button
     * opens a blank EditStudent. Each screen is built from the intent the previous one started.
     */
    private EditStudent openNewStudent() {
        main.get().addStudentFab.performClick();
        ManageStudents manage = Robolectric.buildActivity(ManageStudents.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        manage.addButton.performClick();
        return Robolectric.buildActivity(EditStudent.class, shadowOf(manage).getNextStartedActivity()).setup().get();
    }

    @Test
    public void renameFromMainScreenMovesEveryKeyAndThePhoto() throws Exception {
        // Photos are named first_last_ID.jpg. createNewFile throws if Photos is missing, so this
        // also relies on the main screen having made that folder.
        File photo = new File(main.get().getExternalFilesDir(null), "Photos/Ada_Lovelace_1.jpg");
        assertTrue(photo.createNewFile());
        main.get().nameRows[0].performClick();
        EditStudent edit = Robolectric.buildActivity(EditStudent.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // Field i maps to record slot i+1: field 4 holds slot 5, the second e-mail in the seeded
        // record.
        assertEquals("mum@home.example", edit.fields[4].getText().toString());

        edit.fields[1].setText("King");
        edit.fields[5].setText("dad@home.example");
        edit.saveButton.performClick();

        assertTrue(edit.isFinishing());
        // The record moves to the key for the new name, with field 5's new value in slot 6 and the
        // earlier slots kept.
        assertEquals(" ,Ada,King,1,ada@school.example,mum@home.example,dad@home.example,, ", prefs.getString("sInfoAdaKing1", null));
        assertEquals(" ,Ada,King,1,Alan,Turing,2, ", prefs.getString("allStudentsList", null));
        assertEquals(" ,Ada,King,1, ", prefs.getString("classStudentNames1", null));
        // Notes are re-keyed for every class: the class-0 parent note and the class-1 student note
        // both follow the rename.
        assertEquals(" ,1519200000000,Called home, ", prefs.getString("pNotes0AdaKing1", null));
        assertEquals(" ,1519200000000,Helped,P, ", prefs.getString("sNotes1AdaKing1", null));
        // Old keys are removed rather than copied, so nothing is left under the old name.
        assertFalse(prefs.contains("sInfoAdaLovelace1"));
        assertFalse(prefs.contains("sNotes0AdaLovelace1"));
        assertFalse(photo.exists());
        assertTrue(new File(photo.getParent(), "Ada_King_1.jpg").exists());
        // Pausing and resuming makes the main screen reload its labels, which read as last name,
        // comma, first name.
        main.pause().resume();
        assertEquals("King, Ada", main.get().nameLabels[0].getText().toString());
    }

    @Test
    public void emptyNameIsRefused() {
        EditStudent edit = openNewStudent();
        // Only an e-mail is typed, so first, last and ID are all empty when saving.
        edit.fields[3].setText("someone@school.example");
        edit.saveButton.performClick();

        // The editor stays open with a dialog, and both lists keep their seeded values.
        assertFalse(edit.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(" ,Ada,Lovelace,1,Alan,Turing,2, ", prefs.getString("allStudentsList", null));
        assertEquals(" ,Ada,Lovelace,1,Alan,Turing,2, ", prefs.getString("classStudentNames0", null));
    }

    @Test
    public void studentAlreadyInAllStudentsJoinsTheClassWithoutASecondEntry() {
        // Class 0 now holds only the second student, while the full list still has both.
        prefs.edit().putString("classStudentNames0", " ,Alan,Turing,2, ").commit();
        EditStudent edit = openNewStudent();
        edit.fields[0].setText("Ada");
        edit.fields[1].setText("Lovelace");
        edit.fields[2].setText("1");
        edit.saveButton.performClick();

        assertEquals(" ,Ada,Lovelace,1,Alan,Turing,2, ", prefs.getString("allStudentsList", null));
        // The existing student is appended to the end of the class list, and the full list keeps a
        // single entry.
        assertEquals(" ,Alan,Turing,2,Ada,Lovelace,1, ", prefs.getString("classStudentNames0", null));
    }
}
