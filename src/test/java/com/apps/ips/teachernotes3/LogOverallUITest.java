/*
 * Drives the class log screen, opened through the main screen's log button as a user would. The
 * seed gives Ann an old and a recent student note and one parent note, and gives Bo none. Tests
 * switch tabs, ranges and quick-note menus and read back both the widgets and the stored note
 * strings. In stored notes "#!" stands for a comma and "|" for a line break. Export and PDF tests
 * follow the FileProvider and WebView paths; the WebView shadow records every view so lastWebView
 * can find the one just printed.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The class log, opened from the class grid's log button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LogUITest.ShadowOffscreenWebView.class)
public class LogOverallUITest {
    static final long Y2020 = 1591012800000L; // 1 June 2020, noon UTC
    static final long Y2015 = 1420113600000L; // 1 January 2015, noon UTC

    /** The WebView the class log printed last (kept by LogUITest's WebView shadow), or null. */
    static WebView lastWebView() {
        // The shadow's list is static and keeps growing across tests, which is why setup clears
        // it.
        List<WebView> views = LogUITest.ShadowOffscreenWebView.views;
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    SharedPreferences prefs;
    ActivityController<LogOverallUI> controller;

    @Before
    public void data() {
        // Cleared so lastWebView only ever sees views from the current test.
        LogUITest.ShadowOffscreenWebView.views.clear();
        // FileProvider keeps the folders it resolved in a static map, but each test has its own files folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE);
        // Class 0 is named "Math 7". Ann's student notes hold a 2015 note tagged N and a 2020 note
        // tagged P, and the 2020 text carries an encoded comma.
        prefs.edit().putInt("firstRunDialog", 29)
                .putString("classNames", " ,Math 7,,,,,,,,,,,,,,,,,,,, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ng,8, ")
                .putString("sNotes0AnnLee7", " ," + Y2015 + ",Old,N," + Y2020 + ",Good#! work,P, ")
                .putString("pNotes0AnnLee7", " ," + Y2020 + ",Called mum, ")
                .commit();
    }

    private LogOverallUI open() {
        TeacherNotes main = Robolectric.buildActivity(TeacherNotes.class).setup().get();
        main.logButton.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The controller is kept so a test can stop and restart the screen later.
        controller = Robolectric.buildActivity(LogOverallUI.class, intent).setup();
        return controller.get();
    }

    private LogOverallUI openPaid() {
        // Set before the main screen is built, so premium is on when the log opens.
        Purchases.getSharedInstance().setPaid(true);
        return open();
    }

    private static void pickPopupItem(int id) {
        // Calls the listener directly with the item of that id, skipping the popup's own view.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a dialog's positive button; the dialog hands the tap on through the main looper. */
    private static void clickOk(Dialog dialog) {
        View ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        // The dialog passes the click on through a posted message, so the looper must idle before
        // its effects show.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void classLogShowsEachStudentsNotesInTheStoredRange() {
        prefs.edit().putString("allRangeType", "All").commit();
        LogOverallUI log = open();
        assertEquals("Math 7", log.getSupportActionBar().getTitle().toString());
        assertEquals(2, log.studentCount);
        // Names show with a leading space.
        assertEquals(" Bo Ng", log.nameViews[1].getText().toString());
        assertEquals(View.GONE, log.noteRows[0][0].getVisibility());
        assertEquals(View.VISIBLE, log.noteRows[0][1].getVisibility());
        // The stored "#!" is shown as a comma.
        assertEquals("Good, work", log.noteTextViews[0][1].getText().toString());
    }

    @Test
    @Config(qualifiers = "w700dp-h1000dp")
    public void aWideLogShowsNotesAddedElsewhereOnReturn() {
        prefs.edit().putString("allRangeType", "All").commit();
        LogOverallUI log = open();
        // Bo has no notes, so his first note view has not been created.
        assertNull(log.noteTextViews[1][0]);

        prefs.edit().putString("sNotes0BoNg8", " ," + Y2020 + ",Late,N, ").commit();
        // A full stop and restart makes the screen reload from preferences and build the missing
        // view.
        controller.pause().stop().restart().start().resume();
        assertEquals("Late", log.noteTextViews[1][0].getText().toString());
    }

    @Test
    public void parentTabShowsTheParentLog() {
        prefs.edit().putString("allRangeType", "All").commit();
        LogOverallUI log = open();
        log.bottomNav.findViewById(R.id.bottom_nav_parent).performClick();
        assertEquals("Called mum", log.noteTextViews[0][0].getText().toString());
        assertEquals(View.VISIBLE, log.noteRows[0][0].getVisibility());
        // The parent tab hides the positive-note button.
        assertEquals(View.GONE, log.positiveButtons[0].getVisibility());
    }

    @Test
    public void rangePopupStoresTheRangeAndShowsItsNotes() {
        LogOverallUI log = open();
        assertEquals(View.GONE, log.noteRows[0][1].getVisibility());
        log.rangeView.performClick();
        // Item 4 stores the "All" range, which shows the 2020 note that was hidden under the
        // default range.
        pickPopupItem(4);
        assertEquals("All", prefs.getString("allRangeType", ""));
        assertEquals(View.VISIBLE, log.noteRows[0][1].getVisibility());
    }

    @Test
    public void monthRangeStartsAtMidnightOnTheFirst() {
        prefs.edit().putString("allRangeType", "Month").commit();
        LogOverallUI log = open();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(log.rangeStart);
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        // The hour times 60 plus the minute must be 0: local midnight on day 1.
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE));

        log.rangeView.performClick();
        // The range from item 2 must also start at local midnight on day 1.
        pickPopupItem(2);
        start.setTimeInMillis(log.rangeStart);
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE));
    }

    @Test
    public void customRangeIsPickedWithTheDatePicker() {
        LogOverallUI log = open();
        log.rangeView.performClick();
        // Item 5 opens the custom-range dialog; the dates are picked inside it before OK is
        // pressed.
        pickPopupItem(5);
        AlertDialog rangeDialog = latestAlert();
        // Calendar months are zero-based: 0 is January and 11 is December.
        pickDate(log.startDateView, 2020, 0, 1);
        pickDate(log.endDateView, 2020, 11, 31);
        clickOk(rangeDialog);

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(prefs.getLong("allCustomStartDate", 0));
        assertEquals("Custom", prefs.getString("allRangeType", ""));
        assertEquals(2020, start.get(Calendar.YEAR));
        assertEquals(1, start.get(Calendar.DAY_OF_YEAR));
        assertEquals("1 Jan 2020 - 31 Dec 2020", log.rangeView.getText().toString());
        assertEquals(View.VISIBLE, log.noteRows[0][1].getVisibility());
        // With the range set to 2020, the 2020 note shows and the 2015 note is hidden.
        assertEquals(View.GONE, log.noteRows[0][0].getVisibility());
    }

    private static void pickDate(TextView dateView, int year, int month, int day) {
        dateView.performClick();
        // The date picker is shown through the looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        clickOk(picker);
    }

    @Test
    public void tappingANameOpensTheStudentInLogUI() {
        LogOverallUI log = open();
        log.nameViews[1].performClick();
        Intent intent = shadowOf(log).getNextStartedActivity();
        assertEquals(LogUI.class.getName(), intent.getComponent().getClassName());
        // "i" carries the tapped student's index, 1 for the second name; the screen's own extras
        // go along with it.
        assertEquals(1, intent.getIntExtra("i", -1));
        assertEquals("phone", intent.getStringExtra("deviceType"));
        assertEquals("Google", intent.getStringExtra("market"));
        assertTrue(intent.getFloatExtra("scale", 0) > 0);
    }

    @Test
    public void plusAddsAPositiveQuickNote() {
        LogOverallUI log = open();
        log.positiveButtons[0].performClick();
        pickPopupItem(0);
        // Item 0 of the positive menu saves "Good work" tagged P at the end of the note string.
        assertTrue(prefs.getString("sNotes0AnnLee7", "").endsWith(",Good work,P, "));
    }

    @Test
    public void minusCircleAddsANeedsWorkQuickNote() {
        LogOverallUI log = open();
        log.improvementButtons[0].performClick();
        pickPopupItem(0);
        // Item 0 of the needs-work menu saves the quick_practice text tagged N.
        assertTrue(prefs.getString("sNotes0AnnLee7", "").endsWith("," + log.getString(R.string.quick_practice) + ",N, "));
    }

    @Test
    public void minusAddsANeutralNoteOrAParentNote() {
        prefs.edit().putString("quickNeuNotes", " ,Seen, ").putString("quickParentNotes", " ,Emailed home, ").commit();
        LogOverallUI log = open();
        log.neutralButtons[1].performClick();
        pickPopupItem(0);
        // Neutral notes are stored with an empty tag slot. Parent notes have no tag slot at all.
        assertTrue(prefs.getString("sNotes0BoNg8", "").matches(" ,\\d+,Seen,, "));

        log.bottomNav.findViewById(R.id.bottom_nav_parent).performClick();
        log.neutralButtons[1].performClick();
        pickPopupItem(0);
        assertTrue(prefs.getString("pNotes0BoNg8", "").matches(" ,\\d+,Emailed home, "));
    }

    @Test
    public void pencilAddsATypedNote() {
        LogOverallUI log = open();
        log.customNoteButtons[1].performClick();
        AlertDialog dialog = latestAlert();
        View root = dialog.getWindow().getDecorView();
        ScreenViews.first(root, EditText.class).setText("Met, mum\nagain");
        ScreenViews.withText(root, log.positiveTitle).performClick();
        clickOk(dialog);
        // The comma is encoded as "#!", the line break as "|", and tapping the positive title
        // gives tag P.
        assertTrue(prefs.getString("sNotes0BoNg8", "").matches(" ,\\d+,Met#! mum\\|again,P, "));
    }

    @Test
    public void parentNotesAreCappedByTheirOwnCount() {
        StringBuilder full = new StringBuilder(" ,");
        // 100 parent notes with distinct times, enough to reach the limit for parent notes.
        for (int n = 0; n < 100; n++) full.append(Y2020 + n).append(",Call,");
        prefs.edit().putString("quickParentNotes", " ,Emailed home, ").putString("pNotes0BoNg8", full + " ").commit();
        LogOverallUI log = open();
        log.bottomNav.findViewById(R.id.bottom_nav_parent).performClick();
        String max = log.getString(R.string.max_notes_message);

        log.neutralButtons[1].performClick();
        // At the limit, both the quick-note button and the typed-note button show the limit
        // message instead of a menu or editor.
        assertEquals(max, message(latestAlert()));
        latestAlert().dismiss();
        log.customNoteButtons[1].performClick();
        assertEquals(max, message(latestAlert()));
    }

    @Test
    public void csvExportIsHandedToAMailAppThroughTheFileProvider() throws Exception {
        prefs.edit().putString("allRangeType", "All").commit();
        LogOverallUI log = open();
        shadowOf(log).clickMenuItem(R.id.action_settings);
        // The settings menu item asks first; only after OK does it write the CSV and start the
        // mail intent.
        clickOk(latestAlert());

        Intent mail = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.apps.ips.teachernotes3.provider", stream.getAuthority());
        File csv = new File(log.getExternalFilesDir(null), "TeacherNotes/ArchiveCSV/TeacherNotes-StudentCSV_Math 7.csv");
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // The file opens with the class name and blank lines, then each student's name. Dates and
        // texts are quoted, so the decoded comma stays inside its cell.
        assertTrue(text.startsWith("Math 7\n\n\n Ann Lee,\n"));
        assertTrue(text.contains("\"Jun 1, 2020\",\"Good, work\"\n"));
        // The provider exposes ArchiveCSV under the /csv/ path, and the file name follows it.
        assertEquals("/csv/" + csv.getName(), stream.getPath());
    }

    @Test
    public void pdfNeedsPremium() {
        LogOverallUI log = open();
        shadowOf(log).clickMenuItem(R.id.action_create_pdf);
        assertEquals(log.getString(R.string.pdf_not_allowed_free), message(latestAlert()));
        // A free user gets the refusal message, and no WebView is created.
        assertNull(lastWebView());
    }

    @Test
    public void classPdfIsWrittenAndOpened() {
        prefs.edit().putString("allRangeType", "All").commit();
        LogOverallUI log = openPaid();
        shadowOf(log).clickMenuItem(R.id.action_create_pdf);
        clickOk(latestAlert());

        Intent view = finishPage(log);
        // The page separates first and last names with "&nbsp", and the PDF is named after the
        // class.
        assertTrue(shadowOf(lastWebView()).getLastLoadDataWithBaseURL().data.contains("Ann&nbspLee</TD>"));
        assertTrue(view.getData().getPath().endsWith("/Math 7_Student_Notes.pdf"));
        assertTrue(new File(log.getExternalFilesDir(null), "PDF/Math 7_Student_Notes.pdf").length() > 0);
    }

    @Test
    public void perStudentPdfIsWrittenWhenItsSwitchIsOn() {
        LogOverallUI log = openPaid();
        shadowOf(log).clickMenuItem(R.id.action_create_pdf);
        AlertDialog options = latestAlert();
        // The first switch in the options dialog turns on per-student output, which puts each
        // student on a new page.
        ScreenViews.first(options.getWindow().getDecorView(), SwitchCompat.class).setChecked(true);
        clickOk(options);

        Intent view = finishPage(log);
        assertTrue(shadowOf(lastWebView()).getLastLoadDataWithBaseURL().data.contains("page-break-before"));
        assertTrue(view.getData().getPath().endsWith("/Math 7_All_Student_Notes.pdf"));
        assertTrue(new File(log.getExternalFilesDir(null), "PDF/Math 7_All_Student_Notes.pdf").length() > 0);
    }

    /** Does what a real WebView does once the page is laid out, and returns the viewer intent. */
    private static Intent finishPage(LogOverallUI log) {
        WebView webView = lastWebView();
        // The PDF is written and the viewer started only from onPageFinished, which a WebView
        // under test never calls on its own.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        Intent view = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.apps.ips.teachernotes3.provider", view.getData().getAuthority());
        return view;
    }
}
