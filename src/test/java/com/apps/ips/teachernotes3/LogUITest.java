/*
 * Drives a student's note log through its real screens under Robolectric, starting from the class
 * grid the way a user does. Each test seeds the "UserDB" preferences, opens LogUI through the main
 * screen's log button, acts through clicks, popup picks, dialog buttons and toolbar items, and
 * then checks the views, the stored preference strings, the started intents or the written PDF
 * files. Every action drains the main looper afterwards, so work the app posts has run before
 * anything is asserted. PDF pages are never laid out here, so the tests capture each WebView that
 * gets a client and call its onPageFinished themselves, which is the step that writes the file.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import stubs.CloudServer;

/** A student's log (LogUI), opened from the class grid as a user does, and each of its jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LogUITest.ShadowOffscreenWebView.class)
public class LogUITest {

    /** Robolectric's WebView stand-in that also keeps each WebView given a client: LogUI prints off-screen ones. */
    @Implements(WebView.class)
    public static class ShadowOffscreenWebView extends ShadowWebView {
        /**
         * Static so the test can reach the views after LogUI makes them; it lives across tests,
         * which is why the setup clears it first.
         */
        static final List<WebView> views = new ArrayList<>();
        /**
         * The real WebView behind this shadow; it is what gets recorded, since that is what the
         * tests hand back to finishLoading.
         */
        @RealObject WebView webView;

        /**
         * Recording happens on setWebViewClient rather than on construction, so only views that
         * will load a page and report its end are kept, in the order the app set them up.
         */
        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            views.add(webView);
        }
    }

    /**
     * These fields are rebuilt before every test; zone holds the default time zone so a test that
     * changes it can be undone.
     */
    private Context context;
    private SharedPreferences prefs;
    private TimeZone zone;
    /**
     * Both days are fixed at noon by noonDaysAgo, so notes stamped with them fall clearly inside
     * their calendar day.
     */
    private Calendar twoDaysAgo;
    private Calendar fourDaysAgo;

    @Before
    public void classOfTwoStudents() {
        context = RuntimeEnvironment.getApplication();
        // LogUI reads and writes this same preferences file, so the tests seed it and check it
        // directly.
        prefs = context.getSharedPreferences("UserDB", Context.MODE_PRIVATE);
        // Saved here and put back in restoreZone, because one test replaces the process-wide
        // default zone.
        zone = TimeZone.getDefault();
        ShadowOffscreenWebView.views.clear();
        // FileProvider keeps the folders it found in a static cache; each test has its own files folder
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The notes are set two and four days back, so the Today range matches none of them and
        // every wider range sees its own subset.
        twoDaysAgo = noonDaysAgo(2);
        fourDaysAgo = noonDaysAgo(4);
        // t2 stamps three entries; Ada's third note is one minute later, so she has two notes on
        // one day and can test ordering within a day.
        long t2 = twoDaysAgo.getTimeInMillis();
        // Notes are stored as " ," followed by triples of millis, text and P or N, then a trailing
        // space, with a text comma written as "#!". Students come as first, last and number; the
        // sInfo entry adds the student's address and two parent addresses. The parent log uses
        // pairs of millis and text. With this seed Ada shows 2 positive and 1 negative note.
        prefs.edit()
                .putString("classStudentNames0", " ,Ada,Lovelace,1,Alan,Turing,2, ")
                .putString("sInfoAdaLovelace1", " ,Ada,Lovelace,1,ada@school.org,mum@home.org,dad@home.org, ")
                .putString("sNotes0AdaLovelace1", " ," + fourDaysAgo.getTimeInMillis() + ",Read aloud,P,"
                        + t2 + ",Helped a classmate#! kindly,P," + (t2 + 60000) + ",Forgot homework,N, ")
                .putString("pNotes0AdaLovelace1", " ," + t2 + ",Called mum, ")
                .putString("sNotes0AlanTuring2", " ," + t2 + ",Great question,P, ")
                .commit();
    }

    @After
    public void restoreZone() {
        // Runs even when an assertion fails, so a changed zone never leaks into later tests.
        TimeZone.setDefault(zone);
    }

    @Test
    public void opensTheStudentsLogFromTheClassGrid() {
        LogUI log = open(0);

        assertEquals("Lovelace, Ada", log.studentNameView.getText().toString());
        // Initials come out last name first, matching the "Lovelace, Ada" order of the name.
        assertEquals("LA", log.initialsView.getText().toString());
        assertEquals("2", log.positiveCountText.getText().toString());
        assertEquals("1", log.negativeCountLabel.getText().toString());
        // One list per day card, oldest first: the day four days ago holds one note, the day two
        // days ago holds two, and the stored "#!" comes back as a comma.
        assertEquals(List.of(List.of("Read aloud"), List.of("Helped a classmate, kindly", "Forgot homework")), shownNotes(log));
        // The third child of the notes column is the card for two days ago; its first child is the
        // date header, formatted in the default locale.
        assertEquals(new SimpleDateFormat("E, MMM d", Locale.getDefault()).format(twoDaysAgo.getTime()),
                ((TextView) ((ViewGroup) log.notesColumn.getChildAt(2)).getChildAt(0)).getText().toString());
    }

    @Test
    public void tappingTheNameSwitchesStudent() {
        LogUI log = open(0);

        // Tapping the name row opens a popup of the class; item 1 is the second student in the
        // class list.
        click(log.studentRow);
        pickPopup(1);

        assertEquals("Turing, Alan", log.studentNameView.getText().toString());
        assertEquals(List.of(List.of("Great question")), shownNotes(log));
        assertEquals("1", log.positiveCountText.getText().toString());
    }

    @Test
    public void bottomBarSwitchesBetweenStudentNotesAndParentLog() {
        LogUI log = open(0);

        // Switching to the parent tab shows the parent log, which has no P/N score, so the score
        // row is hidden but keeps its space.
        click(log.bottomNav.findViewById(R.id.bottom_nav_parent));
        assertEquals(List.of(List.of("Called mum")), shownNotes(log));
        assertEquals(View.INVISIBLE, log.scoreLayout.getVisibility());

        click(log.bottomNav.findViewById(R.id.bottom_nav_student));
        // Back on the student tab the two day cards return.
        assertEquals(2, shownNotes(log).size());
        assertEquals(View.VISIBLE, log.scoreLayout.getVisibility());
    }

    @Test
    public void eachRangeStartsAtMidnightOfItsFirstDay() {
        // a zone where it is now between 20:00 and 21:00, when the hour of day and the 12-hour clock differ
        int hoursUtc = (int) (System.currentTimeMillis() / 3600000L % 24);
        // Hours to add to UTC so local time is in the 20:00 hour. For example UTC hour 9 gives (20
        // - 9 + 24) % 24 = 11, so UTC+11; UTC hour 2 gives 18, which folds below to -6, so UTC-6.
        // Folding keeps offsets between -9 and +14.
        int offset = (20 - hoursUtc + 24) % 24;
        TimeZone.setDefault(new SimpleTimeZone((offset > 14 ? offset - 24 : offset) * 3600000, "Evening"));
        // Taken after the zone is set, so "now" is read in the evening zone the log will also use.
        Calendar now = Calendar.getInstance();
        LogUI log = open(0);

        int[] labels = {R.string.today, R.string._week, R.string._month, R.string.lastMonth, R.string.all};
        String[] types = {"Today", "Week", "Month", "LastMonth", "All"};
        Calendar[] starts = new Calendar[5];
        long[] ends = new long[5];
        int[] cards = new int[5];
        // Popup items 0 to 4 are Today, Week, Month, Last month and All; each pick must relabel
        // the button, save rangeType and reload the cards, which are recorded per range.
        for (int i = 0; i < 5; i++) {
            click(log.rangeButton);
            pickPopup(i);
            assertEquals(context.getString(labels[i]), log.rangeButton.getText().toString());
            assertEquals(types[i], prefs.getString("rangeType", null));
            starts[i] = Calendar.getInstance();
            starts[i].setTimeInMillis(log.rangeStart);
            ends[i] = log.rangeEnd;
            cards[i] = shownNotes(log).size();
        }

        Calendar lastMonth = (Calendar) now.clone();
        lastMonth.add(Calendar.MONTH, -1);
        // Today starts on the current day and Week on a Sunday less than seven days back; Month
        // and Last month start on day 1 of their month.
        assertEquals(now.get(Calendar.DAY_OF_YEAR), starts[0].get(Calendar.DAY_OF_YEAR));
        assertEquals(Calendar.SUNDAY, starts[1].get(Calendar.DAY_OF_WEEK));
        assertTrue(now.getTimeInMillis() - starts[1].getTimeInMillis() < 7 * 24 * 3600000L);
        assertEquals(now.get(Calendar.MONTH), starts[2].get(Calendar.MONTH));
        assertEquals(1, starts[2].get(Calendar.DAY_OF_MONTH));
        assertEquals(lastMonth.get(Calendar.MONTH), starts[3].get(Calendar.MONTH));
        assertEquals(1, starts[3].get(Calendar.DAY_OF_MONTH));
        // All is left out because its start is a fixed instant, not a midnight in this zone; at
        // 20:00 a start built with the 12-hour field would show hour 12 here.
        for (int i = 0; i < 4; i++) {
            assertEquals(types[i], 0, starts[i].get(Calendar.HOUR_OF_DAY));
            assertEquals(types[i], 0, starts[i].get(Calendar.MINUTE));
        }
        // After the loop the last pick was All, so rangeStart is the fixed start that range uses.
        assertEquals(1483171200000L, log.rangeStart);
        // No seeded note is from today, while All shows both day cards.
        assertEquals(0, cards[0]);
        assertEquals(2, cards[4]);
        // Last month ends exactly where the next month starts, at midnight on day 1 of the current
        // month.
        starts[3].add(Calendar.MONTH, 1);
        assertEquals(starts[3].getTimeInMillis(), ends[3]);
    }

    @Test
    public void customRangeIsPickedWithTwoDatePickers() {
        LogUI log = open(0);

        click(log.rangeButton);
        // Item 5 opens the custom range dialog.
        pickPopup(5);
        // Kept now, because the date pickers opened next become the latest dialog.
        AlertDialog rangeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(log.startDateView);
        pickDate(fourDaysAgo);
        click(log.endDateView);
        pickDate(fourDaysAgo);
        click(rangeDialog.getButton(DialogInterface.BUTTON_POSITIVE));

        Calendar day = (Calendar) fourDaysAgo.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals("Custom", prefs.getString("rangeType", null));
        // The stored values are cut to whole seconds, so stray milliseconds left by the pickers
        // don't matter. Picking the same day twice gives a start at that day's midnight and an end
        // 23 hours later.
        assertEquals(day.getTimeInMillis(), prefs.getLong("customStartDate", 0) / 1000 * 1000);
        assertEquals(day.getTimeInMillis() + 23 * 3600000L, prefs.getLong("customEndDate", 0) / 1000 * 1000);
        String shown = new SimpleDateFormat("d MMM", Locale.getDefault()).format(day.getTime());
        // A custom range labels the button "start - end" in "d MMM" form.
        assertEquals(shown + " - " + shown, log.rangeButton.getText().toString());
        // Only the note from four days ago falls inside that one-day range.
        assertEquals(List.of(List.of("Read aloud")), shownNotes(log));
    }

    @Test
    public void addsANoteWithTypeQuickNoteAndText() {
        LogUI log = open(0);

        click(log.mainFab);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the improvement type makes the note N; the quick-note button then offers that
        // type's quick notes, and item 0 puts the first one into the text box.
        click(dialog.findViewById(R.id.note_type_improvement));
        click(dialog.findViewById(R.id.quick_improvement_button));
        pickPopup(0);
        EditText text = dialog.findViewById(R.id.note_text);
        assertEquals(context.getString(R.string.quickNNotes1), text.getText().toString());
        text.setText("Talked in class, twice\nagain");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // On save a comma in the text is written as "#!" and a newline as "|", so neither can
        // split the comma-separated triples; the new triple is appended at the end.
        assertTrue(prefs.getString("sNotes0AdaLovelace1", "").endsWith(",Talked in class#! twice|again,N, "));
        assertEquals("2", log.negativeCountLabel.getText().toString());
        List<List<String>> cards = shownNotes(log);
        // The newest note appears last, with comma and newline restored in the card.
        assertEquals(List.of("Talked in class, twice\nagain"), cards.get(cards.size() - 1));
    }

    @Test
    public void editsANoteFromItsMenu() {
        LogUI log = open(0);

        // noteAddRows counts notes across all cards in display order, so index 2 is "Forgot
        // homework"; popup item 1 edits it.
        click(log.noteAddRows[2]);
        pickPopup(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Editing hides the type toggle, so the note keeps its N type.
        assertEquals(View.GONE, dialog.findViewById(R.id.note_type_toggle).getVisibility());
        EditText text = dialog.findViewById(R.id.note_text);
        assertEquals("Forgot homework", text.getText().toString());
        text.setText("Forgot homework twice");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // The edited note keeps its original timestamp and type; only the text changes.
        assertTrue(prefs.getString("sNotes0AdaLovelace1", "").endsWith("," + (twoDaysAgo.getTimeInMillis() + 60000) + ",Forgot homework twice,N, "));
        assertEquals("Forgot homework twice", shownNotes(log).get(1).get(1));
        // The count stays 1 because the note was replaced, not added.
        assertEquals("1", log.negativeCountLabel.getText().toString());
    }

    @Test
    public void movesANoteDownWithinItsDay() {
        LogUI log = open(0);

        // Row 1 is "Helped a classmate, kindly", the first note of its day, so item 2 is absent
        // from its popup; item 3 swaps it with the next note of that day.
        click(log.noteAddRows[1]);
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2));
        pickPopup(3);

        assertEquals(List.of("Forgot homework", "Helped a classmate, kindly"), shownNotes(log).get(1));
        String stored = prefs.getString("sNotes0AdaLovelace1", "");
        // The swap is written back, so the stored order changes as well as the shown order.
        assertTrue(stored.indexOf("Forgot homework") < stored.indexOf("Helped a classmate"));
    }

    @Test
    public void deletesTheLastNoteOfAFullLog() {
        StringBuilder notes = new StringBuilder(" ,");
        // 400 notes one second apart on the same day; each is a "P" triple, so the seeded string
        // splits into 1202 parts.
        for (int i = 0; i < 400; i++) {
            notes.append(twoDaysAgo.getTimeInMillis() + i * 1000L).append(",note ").append(i).append(",P,");
        }
        prefs.edit().putString("sNotes0AdaLovelace1", notes + " ").commit();
        LogUI log = open(0);

        click(log.mainFab);
        // With 400 notes the add button shows the limit message instead of the add dialog.
        assertEquals(context.getString(R.string.max_notes_message), message(ShadowDialog.getLatestDialog()));
        click(log.noteAddRows[399]);
        // The last note of a day offers item 2 but not item 3; item 4 deletes it.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertNotNull(menu.findItem(2));
        assertNull(menu.findItem(3));
        pickPopup(4);

        String[] stored = prefs.getString("sNotes0AdaLovelace1", "").split(",");
        // Splitting on commas gives the leading " ", three parts per note and the trailing " ":
        // (1199 - 2) / 3 = 399 notes left.
        assertEquals(399, (stored.length - 2) / 3);
        // Counting back from the end, the parts are " ", the type, then the text, so the last
        // remaining note is "note 398".
        assertEquals("note 398", stored[stored.length - 3]);
    }

    @Test
    public void savesANoteAsQuickNoteUpToTheFreeLimit() {
        LogUI log = open(0);
        // The positive quick-note list starts with the four default texts, so one ticked note
        // brings it to five.
        String defaults = " ," + context.getString(R.string.quickPNotes1) + "," + context.getString(R.string.quickPNotes2) + ","
                + context.getString(R.string.quickPNotes3) + "," + context.getString(R.string.quickPNotes4) + ",";

        addTickedNote(log, "Shared snacks");
        assertEquals(defaults + "Shared snacks, ", prefs.getString("quickPNotes", null));

        // the free version keeps five quick notes per list; the note itself is still saved
        addTickedNote(log, "Tidied up");
        // The sixth ticked note is refused with the premium message and the list stays at five.
        assertEquals(context.getString(R.string.msg_premium_feature), message(ShadowDialog.getLatestDialog()));
        assertEquals(defaults + "Shared snacks, ", prefs.getString("quickPNotes", null));
        assertTrue(prefs.getString("sNotes0AdaLovelace1", "").endsWith(",Tidied up,P, "));
    }

    @Test
    public void aFullPremiumQuickNoteListTakesNoMoreButTheNoteIsSaved() {
        // Fifty entries in the premium list; the assertions below show it takes no more.
        String full = " ," + "kind,".repeat(50) + " ";
        prefs.edit().putString("quickPNotes", full).commit();
        // Turns on the paid state that the premium tests rely on.
        Purchases.getSharedInstance().setPaid(true);
        LogUI log = open(0);

        addTickedNote(log, "Tidied up");
        assertEquals(full, prefs.getString("quickPNotes", null));
        assertTrue(prefs.getString("sNotes0AdaLovelace1", "").endsWith(",Tidied up,P, "));
    }

    @Test
    public void viewsTheStudentsPdf() throws Exception {
        LogUI log = open(0);

        tapMenu(log, R.id.action_view_pdf);
        WebView page = onlyWebView();
        // The HTML handed to the off-screen WebView; "&nbsp" joins the two names, and the free
        // watermark is included.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Ada&nbspLovelace"));
        assertTrue(html.contains("Class 1"));
        assertTrue(html.contains("Helped a classmate, kindly"));
        assertTrue(html.contains(context.getString(R.string.free_version_watermark)));
        // Only the page-finished callback makes the PDF file and starts the viewer, so nothing is
        // on disk before this.
        finishLoading(page);

        // The file name keeps the space from "Class 1", while the content URI below encodes it as
        // %20 under the provider's "pdf" path.
        File pdf = new File(context.getExternalFilesDir(null), "PDF/Ada_Lovelace_Class 1_Student_Notes.pdf");
        assertTrue(isPdf(pdf));
        Intent view = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.parse("content://com.apps.ips.teachernotes3.provider/pdf/Ada_Lovelace_Class%201_Student_Notes.pdf"), view.getData());
    }

    @Test
    public void sharesTheStudentsPdfWithAChosenParent() throws Exception {
        LogUI log = open(0);

        tapMenu(log, R.id.action_email_pdf);
        finishLoading(onlyWebView());
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The address chooser lists four entries; position 1 is the first parent's address taken
        // from the sInfo entry.
        assertEquals(4, chooser.getListView().getAdapter().getCount());
        chooser.getListView().performItemClick(null, 1, 1);
        click(chooser.getButton(DialogInterface.BUTTON_POSITIVE));

        Intent send = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chosen address is compared exactly as the send intent carries it, with its trailing
        // comma.
        assertEquals(List.of("mum@home.org,"), List.of(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Class 1 Student Notes", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("content://com.apps.ips.teachernotes3.provider/pdf/Ada_Lovelace_Class%201_Student_Notes.pdf"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(isPdf(new File(context.getExternalFilesDir(null), "PDF/Ada_Lovelace_Class 1_Student_Notes.pdf")));
    }

    @Test
    public void premiumViewsOneStudentsPdfAcrossAllClasses() throws Exception {
        String[] names = new String[20];
        // classNames is written with twenty slots, empty apart from the first two names.
        Arrays.fill(names, "");
        names[0] = "Maths";
        names[1] = "Art";
        prefs.edit().putString("classNames", " ," + String.join(",", names) + ", ")
                .putString("classStudentNames1", " ,Ada,Lovelace,1, ")
                .putString("sNotes1AdaLovelace1", " ," + twoDaysAgo.getTimeInMillis() + ",Painted well,P, ")
                .commit();
        Purchases.getSharedInstance().setPaid(true);
        LogUI log = open(0);

        // The menu title carries the student's full name.
        assertEquals("All classes: Ada Lovelace", menu(log).findItem(R.id.action_all_classes_pdf).getTitle().toString());
        tapMenu(log, R.id.action_all_classes_pdf);
        WebView page = onlyWebView();
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // Each class name appears before that class's notes in the one page, and the paid page has
        // no watermark.
        assertTrue(html.indexOf("Maths") < html.indexOf("Helped a classmate"));
        assertTrue(html.indexOf("Art<BR>") < html.indexOf("Painted well"));
        assertFalse(html.contains(context.getString(R.string.free_version_watermark)));
        finishLoading(page);

        assertTrue(isPdf(new File(context.getExternalFilesDir(null), "PDF/Ada_Lovelace_AllClasses_Student_Notes.pdf")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(log).getNextStartedActivity().getAction());
    }

    @Test
    public void premiumMakesTheClassPdf() throws Exception {
        Purchases.getSharedInstance().setPaid(true);
        LogUI log = open(0);

        tapMenu(log, R.id.action_create_pdf);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.class_pdf_message), message(confirm));
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        WebView page = onlyWebView();
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The class PDF puts each student's section after a page break, so Alan's note comes after
        // Ada's block.
        assertTrue(html.indexOf("Ada&nbspLovelace") < html.indexOf("page-break-before"));
        assertTrue(html.indexOf("page-break-before") < html.indexOf("Great question"));
        finishLoading(page);

        File pdf = new File(context.getExternalFilesDir(null), "PDF/Class 1_All_Student_Notes.pdf");
        assertTrue(isPdf(pdf));
        Intent view = shadowOf(log).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.apps.ips.teachernotes3.provider/pdf/Class%201_All_Student_Notes.pdf"), view.getData());
    }

    @Test
    public void premiumBulkMailMakesEveryStudentsPdfAndMailsIt() throws Exception {
        // The server collects sent messages in server.mail; finally stops it even when an
        // assertion fails.
        CloudServer server = CloudServer.start();
        try {
            // A Google account that AccountManager can return, and its name saved as the account
            // the bulk mail uses.
            shadowOf(AccountManager.get(context)).addAccount(new Account("teacher@gmail.com", "com.google"));
            prefs.edit().putString("GmailAccountName", "teacher@gmail.com").commit();
            Purchases.getSharedInstance().setPaid(true);
            LogUI log = open(0);

            tapMenu(log, R.id.action_bulk_email);
            AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
            // Picks option 0 in the options dialog, confirms, then presses the start button found
            // by its text.
            options.getListView().performItemClick(null, 0, 0);
            click(options.getButton(DialogInterface.BUTTON_POSITIVE));
            AlertDialog start = (AlertDialog) ShadowDialog.getLatestDialog();
            click(ScreenViews.withText(start.getWindow().getDecorView(), context.getString(R.string.start_sending)));

            // Each student gets an off-screen page; finishing the first one, then the second,
            // which holds Alan's page, writes both PDFs.
            finishLoading(ShadowOffscreenWebView.views.get(0));
            WebView second = ShadowOffscreenWebView.views.get(1);
            assertTrue(shadowOf(second).getLastLoadDataWithBaseURL().data.contains("Alan&nbspTuring"));
            finishLoading(second);

            File dir = new File(context.getExternalFilesDir(null), "PDF");
            File adasPdf = new File(dir, "Ada_Lovelace_1_Class 1_StudentNotes.pdf");
            assertTrue(isPdf(adasPdf));
            assertTrue(isPdf(new File(dir, "Alan_Turing_2_Class 1_StudentNotes.pdf")));
            // Only two pages are made, one per student in the class.
            assertEquals(2, ShadowOffscreenWebView.views.size());
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            // Sending happens off the main thread; the progress dialog closing marks the end of
            // it.
            CloudServer.waitFor(() -> !progress.isShowing());
            // Only Ada has a student address
            assertEquals(1, server.mail.size());
            // ISO-8859-1 turns the captured text back into the same bytes one for one, so the MIME
            // parser reads the message as it was sent.
            MimeMessage sent = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(server.mail.get(0).getBytes(StandardCharsets.ISO_8859_1)));
            assertEquals("ada@school.org", sent.getAllRecipients()[0].toString());
            assertEquals("teacher@gmail.com", sent.getFrom()[0].toString());
            // Body part 1 is the attachment; its name and bytes must match Ada's PDF.
            BodyPart attachment = ((Multipart) sent.getContent()).getBodyPart(1);
            assertEquals(adasPdf.getName(), attachment.getFileName());
            assertTrue(Arrays.equals(Files.readAllBytes(adasPdf.toPath()), attachment.getInputStream().readAllBytes()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void bulkMailWithoutGmailAccountOpensItsSettings() {
        Purchases.getSharedInstance().setPaid(true);
        LogUI log = open(0);

        tapMenu(log, R.id.action_bulk_email);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without a saved account the app explains this, and its positive button opens the bulk
        // mail settings.
        assertEquals(context.getString(R.string.no_gmail_account), message(dialog));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        Intent settings = shadowOf(log).getNextStartedActivity();
        assertEquals(SettingsBulkEmailOptions.class.getName(), settings.getComponent().getClassName());
        // The settings screen receives the screen density as "scale" and "phone" as the device
        // type.
        assertEquals(context.getResources().getDisplayMetrics().density, settings.getFloatExtra("scale", 0), 0);
        assertEquals("phone", settings.getStringExtra("deviceType"));
    }

    @Test
    public void helpOverlayOpensAndCloses() {
        LogUI log = open(0);

        tapMenu(log, R.id.action_view_help);
        // The same toolbar item opens and closes the overlay.
        assertEquals(View.VISIBLE, log.helpOverlay.getVisibility());
        assertNotNull(ScreenViews.withText(log.helpOverlay, context.getString(R.string.help)));
        tapMenu(log, R.id.action_view_help);
        assertEquals(View.GONE, log.helpOverlay.getVisibility());

        tapMenu(log, R.id.action_view_help);
        // A tap on the overlay itself also closes it.
        click(log.helpOverlay);
        assertEquals(View.GONE, log.helpOverlay.getVisibility());
    }

    @Test
    public void settingsItemOpensQuickNotesSettings() {
        LogUI log = open(0);

        tapMenu(log, R.id.action_settings);

        Intent settings = shadowOf(log).getNextStartedActivity();
        assertEquals(SettingsQuickNotes.class.getName(), settings.getComponent().getClassName());
        assertEquals(context.getResources().getDisplayMetrics().density, settings.getFloatExtra("scale", 0), 0);
        assertEquals("phone", settings.getStringExtra("deviceType"));
    }

    @Test
    public void freeVersionGatesPremiumItemsWithThePurchaseDialog() {
        // A second class exists, yet the free menu hides the all-classes PDF item.
        prefs.edit().putString("classStudentNames1", " ,Ada,Lovelace,1, ").commit();
        LogUI log = open(0);

        Menu menu = menu(log);
        assertFalse(menu.findItem(R.id.action_all_classes_pdf).isVisible());
        assertEquals(context.getString(R.string.view_class_pdf), menu.findItem(R.id.action_create_pdf).getTitle().toString());
        assertEquals(context.getString(R.string.bulk_email_free_title), menu.findItem(R.id.action_bulk_email).getTitle().toString());

        // Both premium items stay visible but answer with a purchase message instead of doing
        // their job.
        tapMenu(log, R.id.action_bulk_email);
        assertEquals(context.getString(R.string.bulk_email_premium), message(ShadowDialog.getLatestDialog()));
        tapMenu(log, R.id.action_create_pdf);
        AlertDialog purchase = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.class_pdf_premium), message(purchase));
        click(purchase.getButton(DialogInterface.BUTTON_POSITIVE));

        // No page was set up, so no PDF was started.
        assertTrue(ShadowOffscreenWebView.views.isEmpty());
        Intent buy = shadowOf(log).getNextStartedActivity();
        assertEquals(SettingsInAppPurchase.class.getName(), buy.getComponent().getClassName());
        assertEquals(context.getResources().getDisplayMetrics().density, buy.getFloatExtra("scale", 0), 0);
        assertEquals("phone", buy.getStringExtra("deviceType"));
        // The purchase screen also gets the store name besides scale and device type.
        assertEquals("Google", buy.getStringExtra("market"));
    }

    @Test
    public void freeVersionKeepsNotesAndPdfsToTheFirstClass() {
        // currentPeriod 1 opens the second class, where the free version allows neither new notes
        // nor PDFs.
        prefs.edit().putInt("currentPeriod", 1)
                .putString("classStudentNames1", " ,Ada,Lovelace,1, ")
                .putString("sNotes1AdaLovelace1", " ," + twoDaysAgo.getTimeInMillis() + ",Painted well,P, ")
                .commit();
        LogUI log = open(0);

        click(log.mainFab);
        assertEquals(context.getString(R.string.notes_first_class_only), message(ShadowDialog.getLatestDialog()));
        tapMenu(log, R.id.action_view_pdf);
        assertEquals(context.getString(R.string.pdf_not_allowed_free), message(ShadowDialog.getLatestDialog()));
        tapMenu(log, R.id.action_email_pdf);
        assertEquals(context.getString(R.string.pdf_not_allowed_free), message(ShadowDialog.getLatestDialog()));

        assertTrue(ShadowOffscreenWebView.views.isEmpty());
        // The second class's notes are left exactly as seeded.
        assertEquals(" ," + twoDaysAgo.getTimeInMillis() + ",Painted well,P, ", prefs.getString("sNotes1AdaLovelace1", null));
    }

    // ---- the user's hands ----

    /** Opens the class grid, then a student's log with the log button, as the main screen starts it. */
    private LogUI open(int student) {
        // setup() runs the activity through create, start and resume, so the grid and its log
        // buttons exist.
        TeacherNotes main = Robolectric.buildActivity(TeacherNotes.class).setup().get();
        main.logButtons[student].performClick();
        // The grid only asks to start LogUI; that intent is then used to build and set up the log
        // for real.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LogUI.class.getName(), intent.getComponent().getClassName());
        LogUI log = Robolectric.buildActivity(LogUI.class, intent).setup().get();
        // Drains work that LogUI posted while starting, so its notes are shown before the test
        // reads them.
        idle();
        return log;
    }

    private void addTickedNote(LogUI log, String note) {
        click(log.mainFab);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.note_text)).setText(note);
        // Ticking the checkbox saves the text as a quick note as well as a note.
        click(dialog.findViewById(R.id.save_quick_note_checkbox));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void click(View view) {
        // Clicks run their listeners straight away; idle then runs whatever the listener posted.
        view.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts on the most recent popup; the assertion fails when no item has this id.
     */
    private static void pickPopup(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    /**
     * Sets year, month and day on the open picker and presses OK, as a user would.
     */
    private static void pickDate(Calendar day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static Menu menu(LogUI log) {
        // The toolbar is the first child of rootLayout, and its menu holds the action items.
        return ((Toolbar) log.rootLayout.getChildAt(0)).getMenu();
    }

    private static void tapMenu(LogUI log, int id) {
        MenuItem item = menu(log).findItem(id);
        // Hidden items fail here, so a test can't reach something the user can't see.
        assertTrue(item.isVisible());
        menu(log).performIdentifierAction(id, 0);
        idle();
    }

    /** What a real WebView does once the page is laid out. */
    private static void finishLoading(WebView page) {
        // The shadow never reports the end of loading, so this calls the client's onPageFinished
        // with the base URL the page was loaded with.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        idle();
    }

    private static WebView onlyWebView() {
        // Fails when the action set up no page or more than one.
        assertEquals(1, ShadowOffscreenWebView.views.size());
        return ShadowOffscreenWebView.views.get(0);
    }

    // ---- what the user sees ----

    private static List<List<String>> shownNotes(LogUI log) {
        List<List<String>> cards = new ArrayList<>();
        for (int i = 0; i < log.notesColumn.getChildCount(); i++) {
            // Only LinearLayout children are day cards; other children are skipped.
            if (log.notesColumn.getChildAt(i) instanceof LinearLayout) {
                LinearLayout card = (LinearLayout) log.notesColumn.getChildAt(i);
                List<String> texts = new ArrayList<>();
                // Row 0 of a card is its date header; every later row holds the note text in its
                // first child.
                for (int r = 1; r < card.getChildCount(); r++) {
                    texts.add(((TextView) ((LinearLayout) card.getChildAt(r)).getChildAt(0)).getText().toString());
                }
                cards.add(texts);
            }
        }
        return cards;
    }

    private static String message(Dialog dialog) {
        // Reading a dialog that isn't showing fails, so the dialog must be the live one.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean isPdf(File file) throws Exception {
        // A real PDF file starts with "%PDF".
        return file.isFile() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF");
    }

    private static Calendar noonDaysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        // Noon keeps the time well clear of midnight, so the minute added to one note stays on the
        // same day.
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
