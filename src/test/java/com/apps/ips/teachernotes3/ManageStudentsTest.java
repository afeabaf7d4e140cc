/*
 * Drives the student-management flow in Robolectric. Each test seeds the "UserDB" preferences with
 * two students in class 0 and starts the main screen. It then reaches ManageStudents from either
 * the add-student button or the menu. Adding, removing, renaming the class and importing are
 * checked against the stored comma lists and against what the screens show. Student keys join
 * given name, family name and number, and note keys put the class index first, so one student's
 * class 0 and class 1 notes live under separate keys.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ManageStudentsTest {

    SharedPreferences prefs;
    ActivityController<TeacherNotes> main;

    @Before
    public void seed() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE);
        // Lists start with " ," and end with " ", and each item is followed by a comma. Students
        // are stored as given, family, number triples. The first student has notes in both class 0
        // and class 1 so the remove test can tell the two apart. commit() writes synchronously, so
        // the main screen sees this data during its setup below.
        prefs.edit().putString("allStudentsList", " ,Ada,Lovelace,1,Alan,Turing,2, ")
                .putString("classStudentNames0", " ,Ada,Lovelace,1,Alan,Turing,2, ")
                .putString("sInfoAdaLovelace1", " ,Ada,Lovelace,1,,,, ")
                .putString("sInfoAlanTuring2", " ,Alan,Turing,2,,,, ")
                .putString("sNotes0AdaLovelace1", " ,1519200000000,Good work,P, ")
                .putString("pNotes0AdaLovelace1", " ,1519200000000,Called home, ")
                .putString("sNotes1AdaLovelace1", " ,1519200000000,Good work,P, ")
                .commit();
        main = Robolectric.buildActivity(TeacherNotes.class).setup();
    }

    private ActivityController<ManageStudents> openFromMenu() {
        // Builds ManageStudents from the exact intent the main screen started, so it gets the
        // extras the main menu really sends.
        shadowOf(main.get()).clickMenuItem(R.id.memory_manage_main);
        return Robolectric.buildActivity(ManageStudents.class, shadowOf(main.get()).getNextStartedActivity()).setup();
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button queued on the main looper, so saves and redraws finish
        // before the assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addStudentFromMainScreenJoinsClassAndGrid() {
        main.get().addStudentFab.performClick();
        ActivityController<ManageStudents> manage = Robolectric.buildActivity(ManageStudents.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        // Two rows, one for each seeded student in class 0.
        assertEquals(2, manage.get().studentLayout.getChildCount());

        manage.get().addButton.performClick();
        Intent add = shadowOf(manage.get()).getNextStartedActivity();
        assertTrue(add.getBooleanExtra("newStudent", false));
        EditStudent edit = Robolectric.buildActivity(EditStudent.class, add).setup().get();
        edit.fields[0].setText("Grace");
        edit.fields[1].setText("Hopper");
        edit.fields[2].setText("3");
        edit.fields[3].setText("grace@school.example");
        edit.saveButton.performClick();

        assertTrue(edit.isFinishing());
        // The new triple is appended to both the class list and the list of all students. Its info
        // record holds the typed address in the first of four extra fields.
        assertEquals(" ,Ada,Lovelace,1,Alan,Turing,2,Grace,Hopper,3, ", prefs.getString("classStudentNames0", null));
        assertEquals(" ,Ada,Lovelace,1,Alan,Turing,2,Grace,Hopper,3, ", prefs.getString("allStudentsList", null));
        assertEquals(" ,Grace,Hopper,3,grace@school.example,,,, ", prefs.getString("sInfoGraceHopper3", null));
        // The row count is checked only after a pause and resume, so the list is expected to
        // refresh on resume.
        manage.pause().resume();
        assertEquals(3, manage.get().studentLayout.getChildCount());
        main.pause().resume();
        // The third grid label shows the family name first, because nameOrder is unset here.
        assertEquals("Hopper, Grace", main.get().nameLabels[2].getText().toString());
    }

    @Test
    public void removeDropsStudentAndItsNotesOfThisClassOnly() {
        ActivityController<ManageStudents> manage = openFromMenu();
        manage.get().removeButtons[0].performClick();
        clickPositive();

        // Confirming removal of the first row takes that student out of class 0 and deletes their
        // class 0 student and parent notes. Their class 1 notes and their entry in the list of all
        // students stay.
        assertEquals(" ,Alan,Turing,2, ", prefs.getString("classStudentNames0", null));
        assertFalse(prefs.contains("sNotes0AdaLovelace1"));
        assertFalse(prefs.contains("pNotes0AdaLovelace1"));
        assertTrue(prefs.contains("sNotes1AdaLovelace1"));
        assertEquals(" ,Ada,Lovelace,1,Alan,Turing,2, ", prefs.getString("allStudentsList", null));
        assertEquals(1, manage.get().studentLayout.getChildCount());
    }

    @Test
    public void classNameIsStoredWithItsCommaEscapedAndShownOnMainScreen() {
        ActivityController<ManageStudents> manage = openFromMenu();
        manage.get().classNameButton.performClick();
        ScreenViews.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Math, Period 5");
        clickPositive();

        // The comma in the name is stored as "*!" so it cannot split the list. The twenty trailing
        // commas show twenty class slots, with only the first filled.
        assertEquals(" ,Math*! Period 5" + ",".repeat(20) + " ", prefs.getString("classNames", null));
        assertEquals("Math, Period 5", manage.get().getSupportActionBar().getTitle().toString());
        // The full stop-restart cycle runs before the main screen's class label is read.
        main.pause().stop().restart().start().resume();
        assertEquals("Math, Period 5", main.get().classSpinner.getText().toString());
    }

    @Test
    public void importOpensImportCSVViewWithItsExtras() {
        ActivityController<ManageStudents> manage = openFromMenu();
        manage.get().importButton.performClick();
        Intent intent = shadowOf(manage.get()).getNextStartedActivity();

        assertEquals(ImportCSVView.class.getName(), intent.getComponent().getClassName());
        ImportCSVView importView = Robolectric.buildActivity(ImportCSVView.class, intent).setup().get();
        // The scale the import screen receives must equal the main screen's density, passed along
        // through ManageStudents.
        assertEquals(main.get().density, importView.screenScale, 0f);
        assertEquals("phone", importView.deviceType);
        assertEquals("Google", importView.marketName);
    }
}
