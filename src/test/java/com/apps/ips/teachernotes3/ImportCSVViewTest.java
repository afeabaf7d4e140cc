/*
 * Drives the student import screen. Rows are pasted from the clipboard or passed in by another
 * app. Each column's header is mapped to a student field or marked blank, then a class is chosen
 * from a list dialog. Saving writes the full list, the class list and each student's info record
 * in UserDB. Premium decides which classes the dialog offers. The helpers work the dialogs through
 * the latest one Robolectric recorded, so each assumes the dialog it needs was shown last.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Student import, started as ManageStudents starts it (or by another app). */
@RunWith(RobolectricTestRunner.class)
public class ImportCSVViewTest {
    SharedPreferences prefs;

    @Before
    public void data() {
        ((GlobalVar) RuntimeEnvironment.getApplication()).setPremiumEnabled(false); // static: a new process starts unpaid
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE);
        prefs.edit().putInt("firstRunDialog", 29).commit();
    }

    /**
     * putExtras goes last, so a test's extras override the defaults with the same keys.
     */
    private static ImportCSVView open(Intent extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportCSVView.class)
                .putExtra("scale", 1f).putExtra("deviceType", "phone").putExtra("market", "Google").putExtras(extra);
        return Robolectric.buildActivity(ImportCSVView.class, intent).setup().get();
    }

    /**
     * Pasting always reads the primary clip, so the clip is set just before the button is clicked.
     */
    private static ImportCSVView openAndPaste(String rows) {
        ImportCSVView view = open(new Intent());
        ClipboardManager clipboard = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("students", rows));
        view.pasteButton.performClick();
        return view;
    }

    /** Picks the item with this label from the list dialog shown last. */
    private static void pick(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(label)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /**
     * A header tap opens the field list, and picking a label names that column.
     */
    private static void map(ImportCSVView view, int column, int label) {
        view.headerViews[column].performClick();
        pick(view.getString(label));
    }

    /**
     * The pasted rows in these tests put first name, last name and ID in columns 0, 1 and 2, in
     * that order.
     */
    private static void mapNames(ImportCSVView view) {
        map(view, 0, R.string.firstName);
        map(view, 1, R.string.lastName);
        map(view, 2, R.string.mStudentID);
    }

    /**
     * Reads the standard message view of the last dialog, which is where the refusal texts appear.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pastedTabSeparatedRowsFillTheTable() {
        // Tab-separated. The quoted cell keeps its line break and its quotes and stays one cell,
        // so this gives 2 rows of 3 columns rather than 3 rows.
        ImportCSVView view = openAndPaste("Ann\tLee\t7\nBo\t\"Ng\nJr\"\t8");
        assertEquals(2, view.dataTable.getChildCount());
        assertEquals(3, view.headerRow.getChildCount());
        assertEquals("\"Ng\nJr\"", view.cellViews[1][1].getText().toString());
        assertEquals(View.VISIBLE, view.assignRow.getVisibility());
    }

    @Test
    public void aSecondPasteWithMoreColumnsReplacesTheTableAndIsSaved() {
        // The first paste has two columns and the second has three; the table is rebuilt to the
        // new width instead of keeping the old one.
        ImportCSVView view = openAndPaste("Ann\tLee");
        ClipboardManager clipboard = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("students", "Bo\tNg\t8\nCy\tOh\t9\nDi\tPu\t5"));
        view.pasteButton.performClick();
        assertEquals(3, view.dataTable.getChildCount());
        assertEquals("8", view.cellViews[0][2].getText().toString());

        mapNames(view);
        view.assignButton.performClick();
        // Class labels count from 1: "Period 1" is class index 0, so the students land in
        // classStudentNames0.
        pick(view.getString(R.string.Period) + " 1");
        assertEquals(" ,Bo,Ng,8,Cy,Oh,9,Di,Pu,5, ", prefs.getString("classStudentNames0", ""));
    }

    @Test
    public void headersAreMappedOnceEachOrMarkedBlank() {
        ImportCSVView view = openAndPaste("Ann\tLee\t7");
        map(view, 0, R.string.firstName);
        assertEquals(view.getString(R.string.firstName), view.headerViews[0].getText().toString());
        view.headerViews[1].performClick();
        // Column 0 already holds first name, and the list for column 1 is pinned at 6 entries.
        assertEquals(6, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        // A long press marks a column blank without opening the list.
        view.headerViews[2].performLongClick();
        assertEquals(view.getString(R.string.blank), view.headerViews[2].getText().toString());
    }

    @Test
    public void importIsRefusedUntilEveryColumnIsSetAndOneNamesTheStudent() {
        ImportCSVView view = openAndPaste("Ann\tLee");
        // Two separate checks run in order: first every column needs a mapping, then, once both
        // are blank, a field that names the student is still required.
        view.assignButton.performClick();
        assertEquals(view.getString(R.string.notAllColumnsSet), message());
        view.headerViews[0].performLongClick();
        view.headerViews[1].performLongClick();
        view.assignButton.performClick();
        assertEquals(view.getString(R.string.enterNascStudentNameInfo), message());
    }

    @Test
    public void withoutPremiumOnlyTheFirstClassIsOffered() {
        ImportCSVView view = openAndPaste("Ann\tLee\t7");
        mapNames(view);
        view.assignButton.performClick();
        // A free user is offered exactly two entries in the class list.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void premiumOffersEveryVisibleClass() {
        // Marks purchases as paid, then runs the main screen first so premium is on before the
        // import screen opens.
        Purchases.getSharedInstance().setPaid(true);
        Robolectric.buildActivity(TeacherNotes.class).setup();
        ImportCSVView view = openAndPaste("Ann\tLee\t7");
        mapNames(view);
        view.assignButton.performClick();
        // "Period 10" is index 9, so it becomes the current class and its list key ends in 9.
        pick(view.getString(R.string.Period) + " 10");
        assertEquals(9, prefs.getInt("currentPeriod", -1));
        assertEquals(" ,Ann,Lee,7, ", prefs.getString("classStudentNames9", ""));
    }

    @Test
    public void studentsAreSavedToTheChosenClass() {
        // The second row's lunch cell is empty, which saves as an empty slot.
        ImportCSVView view = openAndPaste("Ann\tLee\t7\tA1\nBo\tNg\t8\t");
        mapNames(view);
        map(view, 3, R.string.fLunchInfo);
        view.assignButton.performClick();
        pick(view.getString(R.string.Period) + " 1");

        assertTrue(view.isFinishing());
        // The chosen class becomes the current one: index 0 for Period 1.
        assertEquals(0, prefs.getInt("currentPeriod", -1));
        assertEquals(" ,Ann,Lee,7,Bo,Ng,8, ", prefs.getString("allStudentsList", ""));
        assertEquals(" ,Ann,Lee,7,Bo,Ng,8, ", prefs.getString("classStudentNames0", ""));
        // Lunch info goes to slot 5 of the info record. The e-mail slot before it and the slots
        // after it stay empty.
        assertEquals(" ,Ann,Lee,7,,A1,,, ", prefs.getString("sInfoAnnLee7", ""));
    }

    @Test
    public void anExistingStudentsRecordIsMerged() {
        // The existing record has an e-mail in slot 4 and a parent e-mail in slot 6. The import
        // fills only slot 5 and keeps both.
        prefs.edit().putString("allStudentsList", " ,Ann,Lee,7, ")
                .putString("sInfoAnnLee7", " ,Ann,Lee,7,ann@school,,dad@home, ").commit();
        ImportCSVView view = openAndPaste("Ann\tLee\t7\tA1");
        mapNames(view);
        map(view, 3, R.string.fLunchInfo);
        view.assignButton.performClick();
        pick(view.getString(R.string.allStudents));

        String[] record = prefs.getString("sInfoAnnLee7", "").split(",");
        assertEquals("ann@school", record[4]);
        assertEquals("A1", record[5]);
        assertEquals("dad@home", record[6]);
        assertEquals(" ,Ann,Lee,7, ", prefs.getString("allStudentsList", ""));
        // Nothing is written under the bare name without the sInfo prefix.
        assertFalse(prefs.contains("AnnLee7"));
    }

    @Test
    public void anotherAppsImportIsSavedWithPhotosAndOpensTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A real JPEG file, so the import has actual image bytes to copy.
        File photo = new File(context.getCacheDir(), "ann.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        new File(context.getExternalFilesDir(null), "Photos").mkdirs(); // made by TeacherNotes on its start
        // Another app sends comma-separated lines plus one photo Uri per row index; photo0 belongs
        // to the first row.
        ImportCSVView view = open(new Intent().putExtra("fromAnotherApp", true)
                .putExtra("otherAppData", "x,Ann,Lee,7,y\nx,Bo,Ng,8,y").putExtra("photo0", Uri.fromFile(photo)));

        assertEquals(view.getString(R.string.comeFrom3rdParty), view.getSupportActionBar().getTitle().toString());
        // The paste controls are hidden when the data comes from another app.
        assertEquals(View.GONE, view.pasteRow.getVisibility());
        // Each line's outer fields are not shown as columns: row 1, column 0 reads Bo, not x.
        assertEquals("Bo", view.cellViews[1][0].getText().toString());
        mapNames(view);
        view.assignButton.performClick();
        pick(view.getString(R.string.allStudents));

        assertEquals(" ,Ann,Lee,7,Bo,Ng,8, ", prefs.getString("allStudentsList", ""));
        // The photo is stored under the student's first_last_ID name in Photos, which TeacherNotes
        // normally creates.
        assertTrue(new File(context.getExternalFilesDir(null), "Photos/Ann_Lee_7.jpg").length() > 0);
        // After an import from another app, the screen opens the main screen.
        Intent launch = shadowOf(view).getNextStartedActivity();
        assertEquals(TeacherNotes.class.getName(), launch.getComponent().getClassName());
    }
}
