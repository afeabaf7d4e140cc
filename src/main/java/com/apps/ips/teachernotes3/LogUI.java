package com.apps.ips.teachernotes3;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;

/**
 * Keeps all of its state in package-visible fields rather than in a model object, so every method
 * reads and writes the same arrays; the note arrays hold valid data only from index 0 to noteCount
 * - 1 of the active log.
 */
public class LogUI extends androidx.appcompat.app.AppCompatActivity {

    /**
     * OAuth scope list handed to GoogleAccountCredential in onCreate; it asks only for the Gmail
     * permission to send mail, which is the one call NoteExportTask makes.
     */
    private static final String[] gmailScopes = {"https://www.googleapis.com/auth/gmail.send"};

    // === LIMITS ===
    int noteLimit = 100;
    /**
     * Sizes every note array and the prebuilt note views, and becomes noteLimit for paid users in
     * onCreate, while free users keep the smaller noteLimit declared just above. These limits must
     * stay declared before the arrays sized from them, because Java rejects a forward reference in
     * a field initializer.
     */
    int maxNotes = 400;
    /**
     * Length of pageHasNotes, which is indexed by student position, the same bound as the 200 rows
     * of studentInfo.
     */
    int maxPages = 200;
    /**
     * Number of class slots: it sizes classNames and matchingClassIndexes and bounds the loops in
     * loadClassNames and findStudentClassIndexes.
     */
    int maxClasses = 20;

    /**
     * isPremium and isUnlocked both come from GlobalVar, and either one lifts the free-version
     * limits on note count, quick-note count, class PDF, bulk e-mail and the PDF watermark.
     * isUnlocked is read again in onStart, isPremium only in onCreate.
     */
    boolean isPremium;
    boolean isUnlocked;
    /**
     * Mode used to open the "UserDB" preferences file that stores every class, student, note and
     * setting read by this activity.
     */
    int prefsMode = Context.MODE_PRIVATE;
    /**
     * Shared calendar that seeds the date picker: the custom-range date taps set it to rangeStart
     * or rangeEnd before showDatePicker passes it on.
     */
    Calendar calendar;
    DateDialogFragment dateDialog;
    boolean[] selectedOptions = new boolean[3];

    // === STUDENT AND NOTE DATA ===
    int currentPeriod;
    /**
     * Row of studentInfo whose log is loaded; it also selects the photo, the e-mail fields and the
     * student part of the preference keys built in saveNotes and loadStudent.
     */
    int currentStudent;
    /**
     * Slot written by the "notes" branch of showDatePicker; when it equals the active total, that
     * branch treats the entry as new and grows the counts.
     */
    int currentNote;
    int textSizeBase;
    /**
     * Also picks the first index of noteTexts and noteDates, the preference key prefix (sNotes or
     * pNotes), and whether note types, colors and the score are used.
     */
    int logType = 0;    // 0 = Notes, 1 = Parent Communications
    /**
     * Number of valid entries in the active log; it must equal studentNoteTotal when logType is 0
     * and parentNoteTotal when it is 1, since the display loops run to noteCount while saveNotes
     * runs to the total.
     */
    int noteCount;
    /**
     * Display names of the class slots, filled by loadClassNames with a numbered default for any
     * blank slot.
     */
    String[] classNames = new String[maxClasses];
    String deviceType;
    String market;
    /**
     * One row per student of the current class: columns 0 to 2 are the name and ID fields joined
     * into file names and preference keys, columns 3 to 5 the student, first-parent and
     * second-parent e-mail addresses.
     */
    String[][] studentInfo = new String[200][6];
    /**
     * Loaded sizes of each log for the current student; both are kept while the other log is
     * shown, so switching logType restores noteCount without parsing the stored record again.
     */
    int studentNoteTotal;
    int parentNoteTotal;

    // === QUICK NOTES ===
    int positiveQuickCount = 0;
    int improvementQuickCount = 0;
    int neutralQuickCount = 0;
    int parentQuickCount = 0;
    /**
     * Decoded quick-note texts with commas and line breaks restored, at most 50 per list; the
     * matching count fields say how many entries are valid.
     */
    String[] positiveQuickNotes = new String[50];
    String[] improvementQuickNotes = new String[50];
    String[] neutralQuickNotes = new String[50];
    String[] parentQuickNotes = new String[50];

    // === E-MAIL ADDRESSES OF THE CURRENT STUDENT ===
    String parentEmail1;
    /**
     * Copies of columns 3 to 5 of studentInfo for the current student, refreshed in onStart and
     * selectStudent and read by showEmailChooser; an empty string means no address.
     */
    String parentEmail2;
    String studentEmail;

    /**
     * Density factor passed in by the launching activity; a dp value times scale gives pixels, as
     * in unitSpacing = scale * 5.
     */
    float scale;

    // === LOG + NOTE STORAGE (first index = logType) ===
    String[][] noteTexts = new String[2][maxNotes];
    /**
     * noteTexts and noteDates hold both logs side by side, [0] for student notes and [1] for
     * parent communications, with texts kept in their encoded form ("#!" for a comma, "|" for a
     * line break) and dates in epoch milliseconds.
     */
    long[][] noteDates = new long[2][maxNotes];
    /**
     * Type of each student note: "P" positive, "N" needs improvement, "" neutral; the parent log
     * has no type, so this single array follows log 0 only.
     */
    String[] noteTypes = new String[maxNotes];

    // === UI ELEMENTS FOR EACH NOTE ROW ===
    LinearLayout[] noteRows = new LinearLayout[maxNotes];
    /**
     * Cards are indexed by day section, not by note: rebuildNoteViews fills card 0 with the first
     * visible day, card 1 with the next, and so on.
     */
    LinearLayout[] noteCards = new LinearLayout[maxNotes];     // card wrapping date + rows
    /**
     * Date headers, note text views and add-icon rows are indexed by note slot, built once in
     * onCreate for all maxNotes slots, and reused for every student and both logs.
     */
    TextView[] noteDateViews = new TextView[maxNotes];
    TextView[] noteTextViews = new TextView[maxNotes];
    LinearLayout[] noteAddRows = new LinearLayout[maxNotes];
    ImageView[] noteAddIcons = new ImageView[maxNotes];

    /**
     * Display size in pixels from the default display; comparing width with height picks the score
     * image size and decides whether scoreImage visibility is switched.
     */
    int screenWidth;
    int screenHeight;
    int screenWidthDp;
    /**
     * One preferences object and one editor shared by the whole activity; every write path calls
     * commit, so stored strings are updated before the next read.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    // === BASIC UI ELEMENTS ===
    LinearLayout studentRow;
    TextView studentNameView;
    TextView studentClassView;
    LinearLayout photoColumn;
    FrameLayout photoFrame;
    ImageView studentPhoto;
    TextView initialsView;
    /**
     * Height of the photo frame, equal to photoSize, which is also the edge of the grey fallback
     * bitmap and of the thumbnail made in loadStudentPhoto.
     */
    int photoHeight;
    int photoSize;
    /**
     * Set when loadStudentPhoto finds a photo file for the current student.
     */
    boolean photoExists;
    LinearLayout contentColumn;
    int studentCount;
    ScrollView scrollView;
    /**
     * Tracks whether the help overlay is showing, so the help menu item can hide it instead of
     * opening another.
     */
    boolean helpOverlayVisible = false;
    LinearLayout helpOverlay;
    TextView rangeTitle;
    TextView rangeButton;
    /**
     * One of "Today", "Week", "Month", "LastMonth", "All" or "Custom", stored under "rangeType";
     * updateDateRange turns it into rangeStart and rangeEnd.
     */
    String rangeType;
    /**
     * Epoch-millisecond bounds of the selected range; the list, the counts and the PDFs keep only
     * notes strictly between them, while hasNotesInRange includes both ends.
     */
    long rangeStart;
    long rangeEnd;
    LinearLayout notesColumn;
    /**
     * Ten score faces scaled by loadScoreBitmaps; index 0 is the no-score face and
     * updateScoreImage picks the others from scorePercent.
     */
    Bitmap[] scoreBitmaps = new Bitmap[10];
    /**
     * Share of positive notes among positive and improvement notes in range, from 0 to 100, or -1
     * when there are none of either.
     */
    int scorePercent;
    ImageView scoreImage;
    /**
     * Counts of "P" and "N" notes inside the range, recomputed by updateCounts and shown next to
     * the score image.
     */
    int positiveCountCache;
    int negativeCountCache;
    /**
     * Base spacing of 5 dp in pixels; most paddings are multiples of it.
     */
    int unitSpacing;
    TextView positiveCountText;
    TextView negativeCountLabel;
    LinearLayout scoreLayout;

    // === FLOATING MENU ===
    TextView clearLabel;
    TextView positiveLabel;
    TextView improvementLabel;
    TextView neutralLabel;
    LinearLayout mainFabRow;
    LinearLayout positiveMenuRow;
    LinearLayout improvementMenuRow;
    LinearLayout neutralMenuRow;
    LinearLayout positiveRow;
    LinearLayout improvementRow;
    LinearLayout neutralRow;
    /**
     * Full-screen panel from the layout holding the quick-note rows above the main button; it is
     * clickable only while the menu is open, so a tap outside the rows can close it.
     */
    LinearLayout menuContainer;
    private FloatingActionButton positiveFab;
    private FloatingActionButton improvementFab;
    private FloatingActionButton neutralFab;
    /**
     * True while the quick-note menu is open; hideMenu clears it.
     */
    boolean menuOpen = false;
    /**
     * Show and hide animations for the three quick-note rows, one pair per row so each row can use
     * its own animation resource.
     */
    private Animation animIn1;
    private Animation animOut1;
    private Animation animIn2;
    private Animation animOut2;
    private Animation animIn3;
    private Animation animOut3;
    FloatingActionButton mainFab;

    // === GMAIL / EMAIL ===
    boolean gmailReady;
    /**
     * Set by checkDocsInstalled; when true the PDF view intent is pinned to the docs viewer
     * package instead of letting the system choose an app.
     */
    boolean docsInstalled;
    /**
     * Gmail client built in onStart only when an account name is stored; NoteExportTask sends
     * every bulk message through it.
     */
    Gmail gmailService;
    GoogleAccountCredential gmailCredential;
    /**
     * HTTP transport and JSON factory shared by the Gmail client builder.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Stored Gmail account name, used both as the sender address and as the API user for every
     * bulk message.
     */
    String gmailAccountNameValue;
    LinearLayout rootLayout;
    /**
     * Recipient choices from showExportOptions, read by NoteExportTask to decide whether the
     * student address, the parent addresses, or both receive each PDF.
     */
    boolean sendToStudent;
    boolean sendToParents;

    /**
     * Name display and initials order: when true column 0 is shown first, otherwise column 1 comes
     * first followed by a comma and column 0.
     */
    boolean nameOrder;
    /**
     * Resolved ripple background of the theme, applied to clickable rows such as the student name,
     * the range button and the add icons.
     */
    TypedValue selectableBackground;

    // === PREFERENCE SETTINGS ===
    String positiveTitle;
    /**
     * User-editable labels for the three note types, read in onStart with string-resource defaults
     * and used in the menu rows, quick-note dialog titles and the PDF legend.
     */
    String improvementTitle;
    String neutralTitle;

    /**
     * Set per student by buildNotesHtml: true when that student's page had at least one note in
     * range. NoteExportTask skips students whose flag is false, so the PDFs must be built before
     * sending.
     */
    boolean[] pageHasNotes = new boolean[maxPages];

    // === CUSTOM DATE RANGE ===
    TextView startDateView;
    /**
     * Date labels inside the custom-range dialog, updated by showDatePicker when a start or end
     * date is chosen.
     */
    TextView endDateView;
    /**
     * Pending custom range edited in the dialog; copied into rangeStart and rangeEnd only when the
     * dialog is saved.
     */
    long customStart;
    long customEnd;
    /**
     * Tells the shared date-picker callback which value to set: "startDate", "endDate" or "notes".
     */
    String dateTarget = "";

    // === CLASSES THE CURRENT STUDENT BELONGS TO ===
    int matchingClassCount;
    /**
     * Class slots whose stored student list contains the current student, filled by
     * findStudentClassIndexes; only the first matchingClassCount entries are valid.
     */
    int[] matchingClassIndexes = new int[maxClasses];

    /**
     * Two log selectors: the bottom bar used on narrower screens and the toggle group shown at 600
     * dp or wider; both set logType and noteCount the same way.
     */
    BottomNavigationView bottomNav;
    MaterialButtonToggleGroup toggleGroup;

    /**
     * Fades and offsets the photo header as the narrow layout scrolls; onCreate registers it only
     * in that layout.
     */
    private class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
        /**
         * Scroll distance in pixels at which the header is fully faded: 150 dp times scale, taken
         * when the listener is constructed, so scale must already be set by then.
         */
        private int startThreshold = (int) (scale * 150.0F);         // when transition ends

        public ScrollListener() {
        }

        /**
         * The scroll is clamped to 0..threshold so alpha stays between 1 and 0. Worked example
         * with scale 2: the threshold is 300 px; at scrollY 150 the column is offset by 75 px and
         * alpha is 0.5, and any scroll past 300 px holds it at 150 px and alpha 0.
         */
        @Override
        public void onScrollChanged() {
            int scrollY = scrollView.getScrollY();

            // Constrain scroll between 0 and startThreshold
            scrollY = Math.min(Math.max(scrollY, 0), startThreshold);

            // Move photo upward gently
            photoColumn.setTranslationY(scrollY / 2);

            // Fade photo column out while scrolling
            float progress = (float) scrollY / startThreshold;
            photoColumn.setAlpha(1.0F - progress);
        }
    }

    /**
     * Builds a MIME message with a UTF-8 plain-text body and the file at filePath attached under
     * its own file name. A default Session with empty properties is enough because the message is
     * only serialized for the Gmail API, never handed to a mail transport here. A malformed
     * address makes the InternetAddress constructor throw an AddressException, which is a
     * MessagingException.
     */
    public static MimeMessage buildEmail(String to, String from,
                                 String subject, String bodyText,
                                 String filePath) throws MessagingException {
        Session session = Session.getDefaultInstance(new Properties(), null);

        MimeMessage email = new MimeMessage(session);
        javax.mail.internet.InternetAddress toAddress = new javax.mail.internet.InternetAddress(to);

        email.setFrom(new javax.mail.internet.InternetAddress(from));
        email.addRecipient(RecipientType.TO, toAddress);
        email.setSubject(subject);

        // 1. TEXT BODY
        MimeBodyPart textPart = new MimeBodyPart();
        // setContent tags the part as text/plain, and the header set next replaces Content-Type so
        // the charset is declared as UTF-8.
        textPart.setContent(bodyText, "text/plain");
        textPart.setHeader("Content-Type", "text/plain; charset=\"UTF-8\"");

        // 2. PDF ATTACHMENT
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(textPart);

        MimeBodyPart pdf = new MimeBodyPart();
        // The attachment is read through FileDataSource when the message is written out, so the
        // file must still exist when toGmailMessage runs.
        FileDataSource dataSource = new FileDataSource(filePath);
        pdf.setDataHandler(new DataHandler(dataSource));
        pdf.setFileName(fileNameOf(filePath));

        multipart.addBodyPart(pdf);

        // Text part first and attachment second, so mail clients show the text as the body.
        email.setContent(multipart);

        return email;
    }

    /**
     * Serializes the MIME message and wraps it as a Gmail API Message, whose raw field carries the
     * whole message in URL-safe Base64.
     */
    public static Message toGmailMessage(MimeMessage email) throws IOException, MessagingException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        email.writeTo(buffer);

        // 1. Convert MIME bytes to Base64
        String rawMailBase64 = new String(Base64.encodeBase64URLSafe(buffer.toByteArray()));

        // 2. Wrap in Gmail Message object
        Message gmailMessage = new Message();
        gmailMessage.setRaw(rawMailBase64);

        return gmailMessage;
    }

    /**
     * Returns the last path segment, dropping anything from a '?' on. Example:
     * "/data/PDF/A_B_1_Math_StudentNotes.pdf" gives "A_B_1_Math_StudentNotes.pdf"; a string with
     * no '/' does not match the pattern and is returned unchanged.
     */
    public static String fileNameOf(String path) {
        return path.replaceFirst(".*/([^/?]+).*", "$1");
    }

    /**
     * Sends one message as senderEmail through the Gmail API. execute() is a blocking network
     * call, so this must run off the main thread, as it does in NoteExportTask.doInBackground; API
     * and network errors surface as IOException.
     */
    public static void sendMessage(Gmail gmail, String senderEmail, MimeMessage email)
            throws IOException, MessagingException {

        Message gmailMessage = toGmailMessage(email);

        gmail.users().messages().send(senderEmail, gmailMessage).execute();
    }

    /**
     * Maps scorePercent to a face. Worked cases: -1 shows index 0, 100 shows 9, 90 shows 7, 75
     * shows 6, 60 shows 5, 50 shows 4, 40 shows 3, 25 shows 2, 10 shows 1, and 0 to 6 show 8.
     */
    public void updateScoreImage() {
        if (scorePercent == -1) {
            scoreImage.setImageBitmap(scoreBitmaps[0]);
            return;
        } else if (scorePercent > 94) {
            scoreImage.setImageBitmap(scoreBitmaps[9]);
        } else if (scorePercent > 82) {
            scoreImage.setImageBitmap(scoreBitmaps[7]);
        } else if (scorePercent > 68) {
            scoreImage.setImageBitmap(scoreBitmaps[6]);
        } else if (scorePercent > 56) {
            scoreImage.setImageBitmap(scoreBitmaps[5]);
        } else if (scorePercent > 43) {
            scoreImage.setImageBitmap(scoreBitmaps[4]);
        } else if (scorePercent > 31) {
            scoreImage.setImageBitmap(scoreBitmaps[3]);
        } else if (scorePercent > 18) {
            scoreImage.setImageBitmap(scoreBitmaps[2]);
        } else if (scorePercent > 6) {
            scoreImage.setImageBitmap(scoreBitmaps[1]);
        } else {
            scoreImage.setImageBitmap(scoreBitmaps[8]);
        }
    }

    /**
     * Recomputes rangeStart and rangeEnd from rangeType. Each branch is a separate if, so an
     * unknown rangeType leaves the previous bounds in place. Callers run it before updateCounts
     * and rebuildNoteViews, which filter on these bounds.
     */
    public void updateDateRange() {      // Sets rangeStart & rangeEnd that correspond to date selection
        if (rangeType.equals("Today")) {
            Calendar calendar = Calendar.getInstance();
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            // Subtracts the elapsed hours and minutes but not seconds, so the start lands within
            // the first minute of today; at 14:35:20 the result is 00:00:20.
            rangeStart = System.currentTimeMillis() - hours * 60 * 60 * 1000 - minutes * 60 * 1000;
            rangeEnd = rangeStart + 24 * 60 * 60 * 1000L;
        }
        if (rangeType.equals("Week")) {
            Calendar calendar = Calendar.getInstance();
            // Time elapsed today in milliseconds, taken before the calendar is moved, so the week
            // start lands at the same near-midnight point as "Today".
            long milliSeconds = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + calendar.get(Calendar.MINUTE) * 60 * 1000;
            // DAY_OF_WEEK counts Sunday as 1, so stepping back DAY_OF_WEEK - 1 days reaches
            // Sunday; on a Wednesday (4) it moves back 3 days.
            calendar.add(Calendar.DAY_OF_MONTH, -(calendar.get(Calendar.DAY_OF_WEEK) - 1));
            rangeStart = calendar.getTimeInMillis() - milliSeconds;
            // Seven whole days from that Sunday start; the trailing L makes the final multiply a
            // long.
            rangeEnd = rangeStart + 24 * 60 * 60 * 1000 * 7L;
        }
        if (rangeType.equals("Month")) {
            Calendar calendar = Calendar.getInstance();
            // Moves back to day 1 of the month, then removes the hour and minute, leaving only the
            // current seconds.
            calendar.add(Calendar.DAY_OF_MONTH, -calendar.get(Calendar.DAY_OF_MONTH) + 1);
            calendar.add(Calendar.HOUR_OF_DAY, -calendar.get(Calendar.HOUR_OF_DAY));
            calendar.add(Calendar.MINUTE, -calendar.get(Calendar.MINUTE));
            rangeStart = calendar.getTimeInMillis();
            // The end is one day past now rather than the month's end, so entries dated more than
            // a day ahead fall outside.
            rangeEnd = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
        }
        if (rangeType.equals("LastMonth")) {
            Calendar calendar = Calendar.getInstance();
            // Steps back past day 1 into the previous month. Example on 10 March in a non-leap
            // year: subtracting 10 + 2 days gives 26 February, and the next line subtracts 26 - 1
            // days to reach 1 February.
            calendar.add(Calendar.DAY_OF_MONTH, -calendar.get(Calendar.DAY_OF_MONTH) - 2);
            calendar.add(Calendar.DAY_OF_MONTH, -calendar.get(Calendar.DAY_OF_MONTH) + 1);
            calendar.add(Calendar.HOUR_OF_DAY, -calendar.get(Calendar.HOUR_OF_DAY));
            calendar.add(Calendar.MINUTE, -calendar.get(Calendar.MINUTE));
            // Length of that month, 28 in the example, so rangeEnd becomes 1 March at the same
            // time of day as the start.
            int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            rangeStart = calendar.getTimeInMillis();
            rangeEnd = rangeStart + days * 24 * 60 * 60 * 1000L;
        }
        if (rangeType.equals("All")) {
            // Fixed epoch-millisecond start for the All range, with the end a year ahead so
            // future-dated notes are included.
            rangeStart = 1483171200000L;
            rangeEnd = System.currentTimeMillis() + 365L * 24L * 60L * 60L * 1000L;
        }
        if (rangeType.equals("Custom")) {
            // Custom bounds come from the values showCustomRangeDialog stores; without them the
            // range defaults to the next seven days from now.
            rangeStart = prefs.getLong("customStartDate", System.currentTimeMillis());
            rangeEnd = prefs.getLong("customEndDate", System.currentTimeMillis() + 24L * 60L * 60L * 1000L * 7L);
        }
    }

    /**
     * Regroups the prebuilt note rows into one card per calendar day, showing only notes strictly
     * inside the range. It relies on the active log being sorted by date, because same-day notes
     * must be adjacent or one day would be split over several cards. Worked example: visible notes
     * on Mon, Mon and Tue give card 0 with the Mon header and two rows, a spacer, then card 1 with
     * the Tue header and one row.
     */
    public void rebuildNoteViews() {

        final String DATE_FORMAT = "E, MMM d";
        // Every card and row must be detached first: a view can have only one parent, and addView
        // on a row still inside an old card would throw.
        notesColumn.removeAllViews();

        // Clear old UI elements
        for (int clearIndex = 0; clearIndex < maxNotes; clearIndex++) {
            // Clears all maxNotes cards, not only those used last time, because the number of day
            // sections can shrink between calls.
            noteCards[clearIndex].removeAllViews(); // detach children only
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        // noteIndex only marks whether the first visible note has been placed; section is the card
        // being filled, and currentYear and currentDay hold its date.
        int noteIndex = 0;
        int currentYear = 0;
        int section = 0;
        int currentDay = 0;

        for (int dataIndex = 0; dataIndex < noteCount; dataIndex++) {

            // The bounds are strict, so a note stamped exactly at rangeStart or rangeEnd is
            // hidden, as in updateCounts.
            long noteTime = noteDates[logType][dataIndex];

            // Skip notes not in current date range
            if (!(noteTime > rangeStart && noteTime < rangeEnd)) {
                continue;
            }

            // The first visible note always opens card 0 with its date header, and its year and
            // day of year become the grouping key.
            if (noteIndex == 0) {
                // first visible note
                noteIndex++;

                Calendar dateInfo = Calendar.getInstance();
                dateInfo.setTimeInMillis(noteDates[logType][dataIndex]);

                currentYear = dateInfo.get(Calendar.YEAR);
                currentDay = dateInfo.get(Calendar.DAY_OF_YEAR);

                // Add date title
                String formatted = dateFormatter.format(new Date(noteDates[logType][dataIndex]));
                // A day's header is the date view of that day's first note; later rows of the same
                // day add no header.
                noteDateViews[dataIndex].setText(formatted);
                noteCards[section].addView(noteDateViews[dataIndex]);

                // Add actual note row
                noteCards[section].addView(noteRows[dataIndex]);
                notesColumn.addView(noteCards[section]);

            } else {

                Calendar dateInfo = Calendar.getInstance();
                dateInfo.setTimeInMillis(noteDates[logType][dataIndex]);

                int noteYear = dateInfo.get(Calendar.YEAR);
                int noteDay = dateInfo.get(Calendar.DAY_OF_YEAR);

                // Same day as previous note
                if (noteYear == currentYear && noteDay == currentDay) {
                    // Same year and day of year as the current card, so the row joins it without a
                    // header; comparing the year too keeps 5 January of two different years in
                    // separate cards.
                    noteCards[section].addView(noteRows[dataIndex]);
                } else {

                    // Different day: add spacer + start new card
                    TextView spacer = new TextView(this);
                    spacer.setTextSize(10);
                    spacer.setText(" ");
                    notesColumn.addView(spacer);

                    // Add new date view
                    String formatted = dateFormatter.format(new Date(noteDates[logType][dataIndex]));
                    noteDateViews[dataIndex].setText(formatted);

                    // Moves to the next prebuilt card; with at most maxNotes notes there are never
                    // more days than cards.
                    section++;
                    noteCards[section].addView(noteDateViews[dataIndex]);
                    noteCards[section].addView(noteRows[dataIndex]);
                    notesColumn.addView(noteCards[section]);

                    // Update stored date
                    currentDay = noteDay;
                    currentYear = noteYear;
                }
            }
        }

        // score is only shown for student notes
        if (logType == 0) {
            // Score and counts belong to the student log only; INVISIBLE rather than GONE keeps
            // their space so the header does not shift when switching logs.
            scoreLayout.setVisibility(View.VISIBLE);
            // Only in landscape is scoreImage's own visibility switched as well.
            if (screenWidth > screenHeight) {
                scoreImage.setVisibility(View.VISIBLE);
            }
        } else {
            scoreLayout.setVisibility(View.INVISIBLE);
            if (screenWidth > screenHeight) {
                scoreImage.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Writes the date and decoded text into the slot views for every note of the active log, then
     * calls rebuildNoteViews to place them. Every slot is blanked first so no text from a previous
     * student or log stays in a view that could be shown.
     */
    public void refreshNoteList() {

        final String DATE_FORMAT = "E, MMM d";

        // Clear all existing views
        for (int noteIndex = 0; noteIndex < maxNotes; noteIndex++) {
            noteDateViews[noteIndex].setText("");
            noteTextViews[noteIndex].setText("");
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        for (int dataIndex = 0; dataIndex < noteCount; dataIndex++) {

            // Format the date for display
            String formatted = dateFormatter.format(new Date(noteDates[logType][dataIndex]));

            // Set date text and note content
            noteDateViews[dataIndex].setText(formatted);
            // Example of decoding: stored "Late#! no pen|Call home" shows as "Late, no pen" with
            // "Call home" on a second line.
            noteTextViews[dataIndex].setText(
                    noteTexts[logType][dataIndex]
                            .replace("#!", ",")
                            .replace("|", "\n")
            );

            // Change color if this is the parent communication log (logType == 1)
            if (logType == 1) {
                // Parent entries get one fixed color; student notes are colored by type in
                // updateCounts, which callers run after this.
                noteTextViews[dataIndex].setTextColor(
                        ContextCompat.getColor(this, R.color.colorPrimaryDark)
                );
            }
        }

        // Rebuild the displayed note views
        rebuildNoteViews();

    }

    /**
     * Loads the current student's photo from the app's external files directory as a circular
     * thumbnail, or shows a grey circle with up to two initials. The file name uses the same
     * sanitized columns 0, 1 and 2 as the PDF names, so changing a student's name or ID no longer
     * finds an existing photo.
     */
    public void loadStudentPhoto() {

        // Photos are stored as Photos/<last>_<first>_<id>.jpg.
        // Without a photo a grey circle with the student's initials is shown.

        // remove /\<>:|"? and replace with - in name
        String sanitizedLast = studentInfo[currentStudent][0].replaceAll("[\\\\/?:\"*><|]", "-");
        // Each character not allowed in file names (backslash, slash, ?, :, quote, *, >, <, |)
        // becomes '-'; for example "Smith/Jones" becomes "Smith-Jones".
        String sanitizedFirst = studentInfo[currentStudent][1].replaceAll("[\\\\/?:\"*><|]", "-");
        String sanitizedID = studentInfo[currentStudent][2].replaceAll("[\\\\/?:\"*><|]", "-");

        // Create transparent background
        ColorDrawable transparentBackground = new ColorDrawable(Color.TRANSPARENT);

        // Create a default grey bitmap used when no student photo is found
        Bitmap extraView = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);
        // The fallback is a photoSize square filled with grey 150; drawing the transparent
        // drawable over it leaves the grey unchanged.
        Canvas canvas = new Canvas(extraView);
        int grey = 150;
        canvas.drawColor(Color.rgb(grey, grey, grey));
        transparentBackground.setBounds(0, 0, photoSize, photoSize);
        transparentBackground.draw(canvas);

        // Get initials
        String theInitials;
        // Initials follow nameOrder and skip an empty name column, so a student with only one name
        // column filled gets a single letter.
        if (nameOrder) {
            theInitials = "";
            if (studentInfo[currentStudent][0].length() > 0) {
                theInitials = studentInfo[currentStudent][0].substring(0, 1);
            }
            if (studentInfo[currentStudent][1].length() > 0) {
                theInitials += studentInfo[currentStudent][1].substring(0, 1);
            }
        } else {
            theInitials = "";
            if (studentInfo[currentStudent][1].length() > 0) {
                theInitials = studentInfo[currentStudent][1].substring(0, 1);
            }
            if (studentInfo[currentStudent][0].length() > 0) {
                theInitials += studentInfo[currentStudent][0].substring(0, 1);
            }
        }

        // Get student photo file name
        String fileName = getExternalFilesDir(null).toString() + "/Photos/" + sanitizedLast + "_" + sanitizedFirst + "_" + sanitizedID + ".jpg";
        File checkFile = new File(fileName);

        // A file that exists but cannot be read or scaled falls into the catch below, which shows
        // the initials instead.
        if (checkFile.exists()) {

            // Student photo found
            photoExists = true;

            try {
                // Create drawable from photo
                BitmapDrawable drawableImage = new BitmapDrawable(getResources(), fileName);
                Bitmap bitmapImageOnly = drawableImage.getBitmap();

                // Scale bitmap to fit view
                bitmapImageOnly = ThumbnailUtils.extractThumbnail(bitmapImageOnly, photoSize, photoSize);

                // Round the photo, clear the initials
                androidx.core.graphics.drawable.RoundedBitmapDrawable studentImageDrawable =
                        androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), bitmapImageOnly);
                // setCircular crops the square thumbnail to a circle; the initials are cleared so
                // they do not draw over the photo.
                studentImageDrawable.setCircular(true);
                studentPhoto.setImageDrawable(studentImageDrawable);
                initialsView.setText("");

            } catch (Exception e) {

                // Photo failed to load, use default circular bitmap and write initials
                androidx.core.graphics.drawable.RoundedBitmapDrawable studentDrawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), extraView);
                studentDrawable.setCircular(true);

                // Display grey background and student initials
                studentPhoto.setImageDrawable(studentDrawable);
                initialsView.setText(theInitials);
            }

        } else {

            // Use default circular bitmap and write initials
            androidx.core.graphics.drawable.RoundedBitmapDrawable studentDrawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), extraView);
            studentDrawable.setCircular(true);

            // Display grey background and student initials
            studentPhoto.setImageDrawable(studentDrawable);
            initialsView.setText(theInitials);

        }

    }

    /**
     * Removes the class-wide PDF for the active log, then rebuilds it through showAllNotesPdf,
     * which also opens it when the export succeeds.
     */
    public void deleteStudentPdf() {

        // We get the name of the current class
        String periodName = classNames[currentPeriod].replaceAll("[\\\\/?:\"*><|]", "-");

        File file;

        // The names differ per log, "_All_Student_Notes.pdf" or "_All_Parent_Notes.pdf" after the
        // sanitized class name, and must match the names showAllNotesPdf builds.
        if (logType == 0) {
            // student notes
            file = new File(getExternalFilesDir(null).toString() + "/PDF/" + periodName + "_All_Student_Notes.pdf");
        } else {
            // parent notes
            file = new File(getExternalFilesDir(null).toString() + "/PDF/" + periodName + "_All_Parent_Notes.pdf");
        }
        // delete the file
        if (file.exists()) {
            // The result of delete is not checked; the export writes to the same path afterwards.
            file.delete();
        }
        // build the document again
        showAllNotesPdf();
    }

    /**
     * Confirmation before the class PDF is rebuilt; the dismiss button only closes the dialog.
     */
    public void showDeleteStudentPdfDialog() {

        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.alert))
                .setMessage(getString(R.string.class_pdf_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.view_class_pdf), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteStudentPdf();
                    }
                })
                .setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        androidx.appcompat.app.AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Dialog that starts the per-student export for bulk e-mail: its start button deletes each
     * student's earlier PDF for the active log and then calls loadPdfPage for student 0, passing
     * progressText so the export can report how far it has got. It is reached from
     * showExportOptions after the recipients are chosen.
     */
    public void showClearAllPdfsDialog() {

        // Create an alert dialog
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setGravity(Gravity.CENTER);
        // progress text
        TextView progressText = new TextView(this);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        progressText.setGravity(Gravity.CENTER);
        progressText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        progressText.setPadding(unitSpacing, unitSpacing, unitSpacing, unitSpacing);
        // start button
        TextView startButton = new TextView(this);
        startButton.setText(getString(R.string.start_sending));
        startButton.setTextColor(ContextCompat.getColor(this, R.color.colorPositive));
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        startButton.setGravity(Gravity.CENTER);
        startButton.setPadding(unitSpacing, unitSpacing * 2, unitSpacing, unitSpacing);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loop through all students and delete their pdf
                String periodName = classNames[currentPeriod].replaceAll("[\\\\/?:\"*><|]", "-");

                // These file names, with the ID and "_StudentNotes.pdf" or "_ParentNotes.pdf",
                // must match the names built in loadPdfPage and looked up in NoteExportTask.
                for (int index = 0; index < studentCount; index++) {
                    // remove /\<>:|"? and replace with - in name
                    String sanitizedLast = studentInfo[index][0].replaceAll("[\\\\/?:\"*><|]", "-");
                    String sanitizedFirst = studentInfo[index][1].replaceAll("[\\\\/?:\"*><|]", "-");
                    String sanitizedID = studentInfo[index][2].replaceAll("[\\\\/?:\"*><|]", "-");
                    // build string to delete document
                    String name = sanitizedLast + "_" + sanitizedFirst + "_" + sanitizedID + "_" + periodName;
                    if (logType == 0) {
                        name += "_StudentNotes.pdf";
                    } else {
                        name += "_ParentNotes.pdf";
                    }
                    File file = new File(getExternalFilesDir(null).toString() + "/PDF/" + name);
                    // delete the file
                    if (file.exists()) {
                        file.delete();
                    }
                }

                // build the documents starting with the first student
                loadPdfPage(0, progressText);
            }
        });
        // add text to the linear layout
        linear.addView(startButton);
        // The start button sits above the progress text, both in the dialog's custom view below
        // its message.
        linear.addView(progressText);
        // build the dialog
        alertDialogBuilder.setTitle(getString(R.string.alert)).setView(linear)
                .setMessage(getString(R.string.bulk_email_message))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                });
        androidx.appcompat.app.AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Builds one PDF covering every class the current student belongs to, one page per class,
     * named from columns 0 and 1 plus "_AllClasses". action is "view" to open the file or "email"
     * to show the address chooser. findStudentClassIndexes must have run for this student so
     * matchingClassIndexes is current.
     */
    public void showAllClassesPdf(final String action) {     // Used by Menu item
        String sanitizedLast = studentInfo[currentStudent][0].replaceAll("[\\\\/?:\"*><|]", "-");
        String sanitizedFirst = studentInfo[currentStudent][1].replaceAll("[\\\\/?:\"*><|]", "-");
        // build string
        String name = sanitizedLast + "_" + sanitizedFirst + "_AllClasses";
        if (logType == 0) {
            name += "_Student_Notes.pdf";
        } else {
            name += "_Parent_Notes.pdf";
        }
        File file = new File(getExternalFilesDir(null).toString() + "/PDF/" + name);
        // delete the file
        if (file.exists()) {
            file.delete();
        }

        // ======================== set up web view
        WebView webView = new WebView(this);
        // The offscreen WebView is laid out by hand at 1000 x 1400 px because it is never attached
        // to a window and would otherwise have no size to render at.
        int pageWidth = 1000;
        int pageHeight = 1400;

        // load web view
        webView.layout(0, 0, pageWidth, pageHeight);
        // Overview mode with a wide viewport fits the page content to that width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Loading is asynchronous; the export waits for onPageFinished on the client attached
        // below.
        webView.loadDataWithBaseURL(null, buildAllClassesHtml(currentStudent), "text/html", "utf-8", null);

        // launch pdf
        final String finalName = name;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView handle any navigation itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // PdfExporter receives the rendered WebView and a path relative to the external
                // files directory, and reports back through onSuccess or onError.
                PdfExporter.export(LogUI.this, webView, getExternalFilesDir(null), "/PDF/" + finalName, false, new PdfExporter.PdfExportCallback() {
                    @Override
                    public void onSuccess(String path) {

                        if (action.equals("view")) {
                            File file = new File(getExternalFilesDir(null).toString() + "/PDF/" + finalName);
                            // FileProvider turns the private file into a content URI; the
                            // authority, package name plus ".provider", must match the provider
                            // the app declares.
                            Uri path1 = FileProvider.getUriForFile(LogUI.this, getApplicationContext().getPackageName() + ".provider", file);
                            checkDocsInstalled();  // sets docsInstalled
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(path1, "application/pdf");
                            if (docsInstalled) {
                                intent.setPackage("com.google.android.apps.docs");
                            }
                            // Grants the chosen viewer read access to that content URI for this
                            // intent; without it the viewer could not open the file.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }
                        if (action.equals("email")) {
                            showEmailChooser();
                        }

                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });

    }

    /**
     * Builds one PDF for the whole class and the active log, one student per page, and opens it
     * when the export succeeds. buildNotesHtml runs for every student, so pageHasNotes is
     * refreshed as a side effect.
     */
    public void showAllNotesPdf() {     // Used by toolbar action

        // Paragraph that forces a page break before it; it goes between students only, so three
        // students give page0, break, page1, break, page2.
        final String pagebreak = "<P style=\"page-break-before: always\">";
        String pdf_name;
        if (logType == 0) {
            pdf_name = "/PDF/" + classNames[currentPeriod].replaceAll("[\\\\/?:\"*><|]", "-") + "_All_Student_Notes.pdf";
        } else {
            pdf_name = "/PDF/" + classNames[currentPeriod].replaceAll("[\\\\/?:\"*><|]", "-") + "_All_Parent_Notes.pdf";
        }
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < studentCount; i++) {
            // build html string
            html.append(buildNotesHtml(i));
            if (i < studentCount - 1) {
                html.append(pagebreak);
            }
        }

        WebView webView = new WebView(this);

        int pageWidth = 1000;
        int pageHeight = 1400;
        int padding = unitSpacing * 2;

        // Two spacing units of padding around the rendered content.
        webView.setPadding(padding, padding, padding, padding);
        webView.layout(0, 0, pageWidth, pageHeight);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        String prefix = "http://www.pdfbase.example";
        webView.loadDataWithBaseURL(prefix, html.toString(), "text/html", "utf-8", null);

        final String finalPdf_name = pdf_name;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Unlike showStudentPdf, success here always opens the viewer; there is no e-mail
                // action.
                PdfExporter.export(LogUI.this, webView, getExternalFilesDir(null), finalPdf_name, false, new PdfExporter.PdfExportCallback() {
                    @Override
                    public void onSuccess(String path) {

                        File file = new File(getExternalFilesDir(null).toString() + finalPdf_name);
                        Uri path1 = FileProvider.getUriForFile(LogUI.this, getApplicationContext().getPackageName() + ".provider", file);
                        checkDocsInstalled();  // sets docsInstalled
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path1, "application/pdf");
                        if (docsInstalled) {
                            intent.setPackage("com.google.android.apps.docs");
                        }
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(intent);
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });
    }

    /**
     * Builds HTML for student index across each class in matchingClassIndexes. Notes are read from
     * the stored record of each class slot, not from the in-memory arrays, so they show what
     * saveNotes last committed. Each class gets a title block, a type legend for student notes,
     * then a table of in-range notes or a no-notes line.
     */
    public String buildAllClassesHtml(int index) {

        int stampCnt;
        int inRangeCount;

        Log.e("TNotes33", "start all classes pdf");
        StringBuilder html = new StringBuilder();

        // start html text
        html.append("<body style='margin:20;'>");

        // style
        html.append("<html><head>" + buildStyleCss() + "</head>");

        // one page for every class the student belongs to
        for (int idx = 0; idx < matchingClassCount; idx++) {

            // Every class after the first starts on a new page.
            if (idx > 0) {
                html.append("<P style=\"page-break-before: always\">");
            }

            Log.e("TNotes33", classNames[matchingClassIndexes[idx]]);

            // export title
            html.append("<FONT COLOR =\"000000\"><FONT SIZE=3>" + studentInfo[index][0] + "&nbsp" + studentInfo[index][1] + "&nbsp<br>");

            if (logType == 0) {
                html.append(getString(R.string.student_notes_heading) + "<br>");
            } else {
                html.append(getString(R.string.parent_log_heading) + "<br>");
            }

            html.append(classNames[matchingClassIndexes[idx]] + "<BR><BR>");

            // The legend uses the same font colors as the typed rows in the table below.
            if (logType == 0) {
                html.append(getString(R.string.log_type) + ":&nbsp");
                html.append("<FONT COLOR =\"00A600\">");
                html.append(positiveTitle + "&nbsp&nbsp&nbsp");
                html.append("<FONT COLOR =\"C14F60\">");
                html.append(improvementTitle + "&nbsp&nbsp&nbsp");
                html.append("<FONT COLOR =\"000000\">");
                html.append(neutralTitle);
                html.append("<BR><BR>");
            }

            SimpleDateFormat dateFormatter = new SimpleDateFormat("E, MMM d", Locale.getDefault());

            // Get note timestamps and note contents
            long[] noteStamps = new long[maxNotes];
            String[] noteContents = new String[maxNotes];
            String[] pType = new String[maxNotes];

            if (logType == 0) {
                // Key for one class slot: "sNotes" + slot index + columns 0, 1 and 2 joined
                // without separators, the same pattern saveNotes writes for currentPeriod.
                String key = "sNotes" + matchingClassIndexes[idx] + studentInfo[index][0] + studentInfo[index][1] + studentInfo[index][2];
                String[] strSplit = prefs.getString(key, " , ").split(",");

                // The record splits into a blank first and last element around three fields per
                // note, so (length - 2) / 3 is the note count; " ,1000,Hi,P, " splits into 5
                // parts, giving 1.
                stampCnt = (strSplit.length - 2) / 3;

                for (int t = 0; t < stampCnt; t++) {
                    int increment = t * 3;
                    noteStamps[t] = Long.parseLong(strSplit[increment + 1]);
                    noteContents[t] = strSplit[increment + 2];
                    pType[t] = strSplit[increment + 3];
                }
            } else {
                String key = "pNotes" + matchingClassIndexes[idx] + studentInfo[index][0] + studentInfo[index][1] + studentInfo[index][2];
                String[] strSplit = prefs.getString(key, " , ").split(",");

                // Parent records carry two fields per note, stamp and text, so the count is
                // (length - 2) / 2 and pType stays unset.
                stampCnt = (strSplit.length - 2) / 2;

                for (int t = 0; t < stampCnt; t++) {
                    int increment = t * 2;
                    noteStamps[t] = Long.parseLong(strSplit[increment + 1]);
                    noteContents[t] = strSplit[increment + 2];
                }
            }

            // count the notes that fall within the date range
            inRangeCount = 0;
            // A first pass only counts, to choose between a table and the no-notes line before any
            // row is written.
            for (int m = 0; m < stampCnt; m++) {
                long t = noteStamps[m];
                if (t > rangeStart && t < rangeEnd) {
                    inRangeCount++;
                }
            }
            if (inRangeCount > 0) {
                html.append("<table border=\"0\" cellspacing = \"0\" cellpadding = \"4\">");

                // Free users get a watermark text inside the table; its position and opacity come
                // from the .watermark class in buildStyleCss.
                if (!isPremium && !isUnlocked) {
                    html.append("<div class = \"watermark\">" + getString(R.string.free_version_watermark) + "<div>");
                }

                String strTable = "<tr><th class=\"roundLeft\" bgcolor=\"188F46\">&nbsp" + getString(R.string.title_date)
                        + "</th><th class=\"roundRight\" bgcolor=\"188F46\"><FONT SIZE=4><B>&nbsp"
                        + getString(R.string.title_note) + "&nbsp</B></th></tr>";
                html.append(strTable);
                // latestDate blanks a date cell that equals the previous row's, so only the first
                // note of each day shows its date; this relies on the stored order being by date.
                String latestDate = "";
                int altColor = 0;
                for (int k = 0; k < stampCnt; k++) {

                    // skip anything with a date outside of selected range
                    long time = noteStamps[k];
                    if (time > rangeStart && time < rangeEnd) {
                        // Shading alternates by the count of rows written, not by stored index, so
                        // notes skipped as out of range do not break the stripes.
                        String color = altColor % 2 == 0 ? "BGCOLOR=\"#F5F5F5\"" : "BGCOLOR=\"#EBEBEB\"";
                        String date = dateFormatter.format(new Date(noteStamps[k]));
                        if (date.equals(latestDate)) {
                            date = "";
                        } else {
                            latestDate = date;
                        }
                        html.append("<TR " + color + "><TD><FONT SIZE=3>&nbsp" + date + "&nbsp</TD>");
                        String font;
                        if (logType == 0) {
                            // Only student notes are colored by type; pType is not read for the
                            // parent log, where it stays unset.
                            if (pType[k].equals("P")) {
                                font = "<FONT COLOR =\"00A600\">";
                            } else if (pType[k].equals("N")) {
                                font = "<FONT COLOR =\"C14F60\">";
                            } else {
                                font = "";
                            }
                        } else {
                            font = "";
                        }
                        html.append("<TD>" + font + noteContents[k].replace("#!", ",").replace("|", "<br>")
                                + "&nbsp&nbsp</TD></TR>");
                        altColor++;
                    }
                }
                html.append("</TABLE>");
            } else {
                html.append("<br>" + getString(R.string.no_notes));
            }

        }

        Log.e("TNotes33", html.toString());
        return html.toString();

    }

    /**
     * Add/edit dialog for one note of the active log. index is the slot to write: for a new note
     * the caller passes the current total, so the note lands in the first free slot before
     * sorting. New student notes show the type toggle and three quick-note buttons, new parent
     * entries show only the neutral button, which opens the parent quick list, and edits hide all
     * of these plus the save-as-quick-note row, so an edit keeps its type.
     */
    public void showNoteDialog(final boolean isNew, final boolean isStudentNote, final int index) {
        // isNew = true if note does not yet exist
        // isStudentNote = true for student notes, false for parent communications
        // index = note index or the next note index if new

        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        final View promptView = getLayoutInflater().inflate(R.layout.dialog_note, null);
        promptView.setPadding(unitSpacing * 2, unitSpacing, unitSpacing * 2, unitSpacing);
        final DatePicker datePicker = promptView.findViewById(R.id.note_date_picker);
        // Starts at the current date and time; for a new note only the date part changes when a
        // date is picked, so it keeps the current time of day.
        final Calendar calendar = Calendar.getInstance();
        datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // set(year, month, day) leaves hour, minute and second as they were, so an edited
                // note keeps its time and its order within the day.
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        });

        final MaterialButtonToggleGroup group = promptView.findViewById(R.id.note_type_toggle);
        // Selection is required so one type is always checked, with positive checked by default.
        group.setSelectionRequired(true);

        group.check(R.id.note_type_positive);
        final MaterialButton positiveValue = promptView.findViewById(R.id.quick_positive_button);
        final MaterialButton improvementValue = promptView.findViewById(R.id.quick_improvement_button);
        final MaterialButton neutralValue = promptView.findViewById(R.id.quick_neutral_button);
        if (!isNew) {
            group.setVisibility(View.GONE);
            positiveValue.setVisibility(View.GONE);
            improvementValue.setVisibility(View.GONE);
            neutralValue.setVisibility(View.GONE);
        } else {
            if (!isStudentNote) {
                group.setVisibility(View.GONE);
                improvementValue.setVisibility(View.GONE);
                positiveValue.setVisibility(View.GONE);
            }
        }
        if (!isNew) {
            if (isStudentNote) {
                calendar.setTimeInMillis(noteDates[logType][index]);
            } else {
                calendar.setTimeInMillis(noteDates[logType][index]);
            }
            // The picker is moved to the stored date only when editing.
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        final EditText noteText = promptView.findViewById(R.id.note_text);
        noteText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (!isNew) {
            if (isStudentNote) {
                noteText.setText(noteTexts[logType][index].replace("#!", ",").replace("|", "\n"));
            } else {
                noteText.setText(noteTexts[logType][index].replace("#!", ",").replace("|", "\n"));
            }
        }
        // Up to four visible lines; setSingleLine(false) lets Enter insert line breaks, which are
        // stored as "|".
        noteText.setMaxLines(4);
        noteText.setSingleLine(false);
        noteText.requestFocus();

        positiveValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For student notes, opening a quick-note list also checks the matching type, so a
                // picked text and its type stay in step.
                if (isStudentNote) {
                    group.check(R.id.note_type_positive);
                    if (positiveQuickCount > 0) {
                        showPositiveQuickMenu(positiveValue, noteText);
                    } else {
                        showAlert(getString(R.string.alert), getString(R.string.no_quick_notes_message));
                    }
                } else {
                    if (parentQuickCount > 0) {
                        showParentQuickMenu(positiveValue, noteText);
                    } else {
                        showAlert(getString(R.string.alert), getString(R.string.no_quick_notes_message));
                    }
                }
            }
        });

        improvementValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                group.check(R.id.note_type_improvement);
                if (improvementQuickCount > 0) {
                    showImprovementQuickMenu(improvementValue, noteText);
                } else {
                    showAlert(getString(R.string.alert), getString(R.string.no_quick_notes_message));
                }
            }
        });

        neutralValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStudentNote) {
                    group.check(R.id.note_type_neutral);
                    if (neutralQuickCount > 0) {
                        showNeutralQuickMenu(neutralValue, noteText);
                    } else {
                        showAlert(getString(R.string.alert), getString(R.string.no_quick_notes_message));
                    }
                } else {
                    if (parentQuickCount > 0) {
                        showParentQuickMenu(neutralValue, noteText);
                    } else {
                        showAlert(getString(R.string.alert), getString(R.string.no_quick_notes_message));
                    }
                }
            }
        });

        if (!isNew) {
            LinearLayout ll = promptView.findViewById(R.id.save_quick_note_row);
            ll.setVisibility(View.GONE);
        }

        final MaterialCheckBox saveAsButton = promptView.findViewById(R.id.save_quick_note_checkbox);

        alertDialogBuilder.setView(promptView);
        // Not cancelable, so the dialog closes only through Save or Cancel, and both hide the
        // keyboard.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // commas and line feeds are encoded for storage
                String newString = noteText.getText().toString().replace(",", "#!").replace("\n", "|");
                String typeStr = "";
                // Example: "Late, no pen" and "Call home" on two lines are stored as "Late#! no
                // pen|Call home"; carriage returns are dropped so only "|" marks a break.
                String textString = newString.replace("\r", "");

                // Improvement maps to "N"; neutral leaves typeStr empty.
                if (group.getCheckedButtonId() == R.id.note_type_positive) {
                    typeStr = "P";
                } else if (group.getCheckedButtonId() == R.id.note_type_improvement) {
                    typeStr = "N";
                }

                // A new note grows the active total and noteCount together, so saveNotes and the
                // display loops cover the same slots.
                if (isNew) {
                    if (isStudentNote) {
                        noteDates[logType][index] = calendar.getTimeInMillis();
                        noteTexts[logType][index] = textString;
                        noteTypes[index] = typeStr;
                        if (isNew) {
                            studentNoteTotal++;
                            noteCount = studentNoteTotal;
                        }
                    } else {
                        noteDates[logType][index] = calendar.getTimeInMillis();
                        noteTexts[logType][index] = textString;
                        if (isNew) {
                            parentNoteTotal++;
                            noteCount = parentNoteTotal;
                        }
                    }
                } else {
                    // Editing replaces date and text in place; the slot's type is left as it was.
                    if (isStudentNote) {
                        noteDates[logType][index] = calendar.getTimeInMillis();
                        noteTexts[logType][index] = textString;
                    } else {
                        noteDates[logType][index] = calendar.getTimeInMillis();
                        noteTexts[logType][index] = textString;
                    }
                }

                // optionally add the text to the matching quick note list
                if (saveAsButton.isChecked()) {
                    // Rebuilds the whole stored quick list from the in-memory entries, encoding
                    // each again, then appends the new text and the closing ", ". Example with
                    // positives "Good work" and "On task, focused": " ,Good work,On task#!
                    // focused,New text, ".
                    String newNotes = " ,";
                    if (logType == 1) {
                        // Free users may keep at most 5 entries per list and everyone at most 50;
                        // when either check stops the quick-note save, the note itself is still
                        // saved below.
                        if (parentQuickCount >= 5 && !isPremium && !isUnlocked) {
                            showAlert(getString(R.string.alert), getString(R.string.msg_premium_feature));
                        } else if (parentQuickCount < parentQuickNotes.length) {
                            for (int i1 = 0; i1 < parentQuickCount; i1++) {
                                newNotes += parentQuickNotes[i1].replace(",", "#!").replace("\n", "|") + ",";
                            }
                            newNotes += textString + ", ";
                            prefsEditor.putString("quickParentNotes", newNotes);
                            prefsEditor.commit();
                        }
                    } else if (noteTypes[index].equals("P")) {
                        if (positiveQuickCount >= 5 && !isPremium && !isUnlocked) {
                            showAlert(getString(R.string.alert), getString(R.string.msg_premium_feature));
                        } else if (positiveQuickCount < positiveQuickNotes.length) {
                            for (int i1 = 0; i1 < positiveQuickCount; i1++) {
                                newNotes += positiveQuickNotes[i1].replace(",", "#!").replace("\n", "|") + ",";
                            }
                            newNotes += textString + ", ";
                            prefsEditor.putString("quickPNotes", newNotes);
                            prefsEditor.commit();
                        }
                    } else if (noteTypes[index].equals("N")) {
                        if (improvementQuickCount >= 5 && !isPremium && !isUnlocked) {
                            showAlert(getString(R.string.alert), getString(R.string.msg_premium_feature));
                        } else if (improvementQuickCount < improvementQuickNotes.length) {
                            for (int i1 = 0; i1 < improvementQuickCount; i1++) {
                                newNotes += improvementQuickNotes[i1].replace(",", "#!").replace("\n", "|") + ",";
                            }
                            newNotes += textString + ", ";
                            prefsEditor.putString("quickNNotes", newNotes);
                            prefsEditor.commit();
                        }
                    } else {
                        if (neutralQuickCount >= 5 && !isPremium && !isUnlocked) {
                            showAlert(getString(R.string.alert), getString(R.string.msg_premium_feature));
                        } else if (neutralQuickCount < neutralQuickNotes.length) {
                            for (int i1 = 0; i1 < neutralQuickCount; i1++) {
                                newNotes += neutralQuickNotes[i1].replace(",", "#!").replace("\n", "|") + ",";
                            }
                            newNotes += textString + ", ";
                            prefsEditor.putString("quickNeuNotes", newNotes);
                            prefsEditor.commit();
                        }
                    }
                }

                // Quick notes are reloaded from the just-committed string; the log is sorted
                // before saveNotes so it is stored in date order, which the day cards and the PDF
                // date cells rely on.
                loadQuickNotes();
                sortNotesByDate();
                saveNotes();
                refreshNoteList();
                updateCounts();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
            }
        });

        Dialog properDialog = alertDialogBuilder.create();
        // ADJUST_RESIZE shrinks the dialog window when the keyboard opens, keeping the text field
        // and buttons visible.
        properDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        properDialog.show();
    }

    /**
     * First step of the bulk e-mail flow: choose whether students, parents or both receive PDFs,
     * then continue to showClearAllPdfsDialog. Nothing is checked by default, so pressing Next
     * with no choice sets both flags false.
     */
    public void showExportOptions() {     // Used by toolbar action

        String[] options = {getString(R.string.students), getString(R.string.parents)};
        // Three slots for two options; only 0 and 1 are read.
        final boolean[] selections = new boolean[3];
        // build dialog

        androidx.appcompat.app.AlertDialog.Builder menuDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);

        if (logType == 0) {
            menuDialogBuilder.setTitle(getString(R.string.export_student_pdfs_title));
        } else {
            menuDialogBuilder.setTitle(getString(R.string.export_parent_pdfs_title));
        }

        menuDialogBuilder.setMultiChoiceItems(options, null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            selections[which] = true;
                        } else {
                            selections[which] = false;
                        }
                    }
                });


        menuDialogBuilder.setPositiveButton(getString(R.string.next), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selections[0]) {
                    sendToStudent = true;
                } else {
                    sendToStudent = false;
                }
                if (selections[1]) {
                    sendToParents = true;
                } else {
                    sendToParents = false;
                }
                showClearAllPdfsDialog();
            }
        });

        menuDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        menuDialogBuilder.show();

    }

    /**
     * For the student log only: colors each in-range note by type and computes the score from the
     * in-range "P" and "N" counts, with neutral notes counting toward neither. Worked example: 3
     * positive and 1 improvement give 300 / 4 = 75 by integer division, shown with face 6. For the
     * parent log it does nothing, leaving counts and colors as they were.
     */
    public void updateCounts() {
        if (logType == 0) {
            positiveCountCache = 0;
            negativeCountCache = 0;
            for (int index = 0; index < noteCount; index++) {
                long t = noteDates[logType][index];
                if (t > rangeStart && t < rangeEnd) {
                    if (noteTypes[index].equals("P")) {
                        noteTextViews[index].setTextColor(ContextCompat.getColor(this, R.color.colorPositive));
                        positiveCountCache++;
                    } else if (noteTypes[index].equals("N")) {
                        noteTextViews[index].setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                        negativeCountCache++;
                    } else {
                        noteTextViews[index].setTextColor(ContextCompat.getColor(this, R.color.colorNeutral));
                    }
                }
            }
            // Guards the division: with no typed notes in range the score is -1 and face 0 is
            // shown.
            if (positiveCountCache + negativeCountCache != 0) {
                scorePercent = positiveCountCache * 100 / (positiveCountCache + negativeCountCache);
            } else {
                scorePercent = -1;
            }
            // show counts and the matching score image
            positiveCountText.setText("" + positiveCountCache);
            negativeCountLabel.setText("" + negativeCountCache);
            updateScoreImage();
        }
    }

    public void findStudentClassIndexes() {
        // find all classes the student belongs to
        matchingClassCount = 0;
        // Joins the three name columns with commas, the same layout as a class's stored student
        // list.
        String matchKey = studentInfo[currentStudent][0] + "," + studentInfo[currentStudent][1] + "," + studentInfo[currentStudent][2];
        for (int i = 0; i < maxClasses; i++) {
            // A plain substring test on each class's stored list; prefs.contains skips slots that
            // were never written.
            if (prefs.contains("classStudentNames" + i) && prefs.getString("classStudentNames" + i, " , ").contains(matchKey)) {
                matchingClassIndexes[matchingClassCount] = i;
                matchingClassCount++;
            }
        }
    }

    /**
     * Looks up the docs viewer package: getApplicationInfo throws NameNotFoundException when it is
     * absent, leaving docsInstalled false. It also sets gmailReady to false.
     */
    public void checkDocsInstalled() {
        gmailReady = false;
        docsInstalled = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            docsInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Exports the current student's PDF for the active log to
     * "<col0>_<col1>_<class>_Student_Notes.pdf" or "_Parent_Notes.pdf", then opens it for "view"
     * or shows the e-mail chooser for "email". showEmailChooser builds the same name to attach
     * this file, so the two must change together.
     */
    public void showStudentPdf(final String action) {     // Used by toolbar action and Menu item

        String pdf_name;
        String periodName = classNames[currentPeriod].replaceAll("[\\\\/?:\"*><|]", "-");
        String sanitizedLast = studentInfo[currentStudent][0].replaceAll("[\\\\/?:\"*><|]", "-");
        String sanitizedFirst = studentInfo[currentStudent][1].replaceAll("[\\\\/?:\"*><|]", "-");

        pdf_name = sanitizedLast + "_" + sanitizedFirst + "_" + periodName;
        if (logType == 0) {
            pdf_name += "_Student_Notes.pdf";
        } else {
            pdf_name += "_Parent_Notes.pdf";
        }
        File file = new File(getExternalFilesDir(null).toString() + "/PDF/" + pdf_name);
        // delete the file
        if (file.exists()) {
            file.delete();
        }

        WebView webView = new WebView(this);
        int pageWidth = 1000;
        int pageHeight = 1400;

        webView.layout(0, 0, pageWidth, pageHeight);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // The HTML comes from buildNotesHtml, which also sets pageHasNotes for this student.
        webView.loadDataWithBaseURL(null, buildNotesHtml(currentStudent), "text/html", "utf-8", null);

        final String finalPdf_name = pdf_name;

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                PdfExporter.export(LogUI.this, webView, getExternalFilesDir(null), "/PDF/" + finalPdf_name, false, new PdfExporter.PdfExportCallback() {
                    @Override
                    public void onSuccess(String path) {

                        if (action.equals("view")) {
                            File file = new File(getExternalFilesDir(null).toString() + "/PDF/" + finalPdf_name);
                            Uri path1 = FileProvider.getUriForFile(LogUI.this, getApplicationContext().getPackageName() + ".provider", file);
                            checkDocsInstalled();  // sets docsInstalled
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(path1, "application/pdf");
                            if (docsInstalled) {
                                intent.setPackage("com.google.android.apps.docs");
                            }
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }
                        if (action.equals("email")) {
                            showEmailChooser();
                        }

                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });

    }

    /**
     * Removes the note at index from the active log by shifting every later entry down one slot
     * and clearing the freed last slot. Example: with noteCount 4, deleting index 1 moves entries
     * 2 and 3 to slots 1 and 2 and empties slot 3, leaving noteCount 3. The matching total drops
     * too, then the log is saved and redrawn.
     */
    public void deleteNote(int index) {

        // move notes above index down one spot and overwrite it
        if (logType == 0) {
            for (int z = index; z < noteCount - 1; z++) {
                noteTexts[0][z] = noteTexts[0][z + 1];
                noteDates[0][z] = noteDates[0][z + 1];
                noteTypes[z] = noteTypes[z + 1];
            }
            // Types shift only for the student log, whose types share the note index.
            noteTypes[noteCount - 1] = "";
        } else {
            for (int z = index; z < noteCount - 1; z++) {
                noteTexts[1][z] = noteTexts[1][z + 1];
                noteDates[1][z] = noteDates[1][z + 1];
            }
        }
        // The vacated slot is reset to empty text and stamp 0, the same state clearNoteArrays
        // leaves.
        noteTexts[logType][noteCount - 1] = "";
        noteDates[logType][noteCount - 1] = 0;

        noteCount--;
        if (logType == 0) {
            studentNoteTotal--;
        } else {
            parentNoteTotal--;
        }

        saveNotes();
        refreshNoteList();
        updateCounts();

    }

    /**
     * Offers each non-blank address of the current student plus an "other" entry, then opens an
     * e-mail app with the student's PDF attached. Example: with a student address and parent 1
     * only, the options are the name, parent 1 and other, and emails holds those two addresses.
     */
    public void showEmailChooser() {     // Used by toolbar action

        int emailCount = 0;
        if (!studentEmail.equals("")) {
            emailCount++;
        }
        if (!parentEmail1.equals("")) {
            emailCount++;
        }
        if (!parentEmail2.equals("")) {
            emailCount++;
        }
        // One extra slot for the "other" entry, which has no address.
        emailCount++;
        String[] options = new String[emailCount];
        String[] emails = new String[emailCount];
        int i = 0;
        if (!studentEmail.equals("")) {
            options[i] = studentInfo[currentStudent][0] + " " + studentInfo[currentStudent][1];
            emails[i] = studentEmail;
            i++;
        }
        if (!parentEmail1.equals("")) {
            options[i] = getString(R.string.parent) + " 1";
            emails[i] = parentEmail1;
            i++;
        }
        if (!parentEmail2.equals("")) {
            options[i] = getString(R.string.parent) + " 2";
            emails[i] = parentEmail2;
            i++;
        }
        options[i] = getString(R.string.other);
        // i now equals the number of real addresses, so selections has one flag per option
        // including "other".
        final boolean[] selections = new boolean[i + 1];
        // build dialog
        androidx.appcompat.app.AlertDialog.Builder menuDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        menuDialogBuilder.setTitle(getString(R.string.email_to));
        final String[] finalEmails = emails;
        menuDialogBuilder.setMultiChoiceItems(options, null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            selections[which] = true;
                        } else {
                            selections[which] = false;
                        }
                    }
                });
        final String mDateFormat = "d-MMM-yyyy hh:mm";
        menuDialogBuilder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the last option ("other") adds no address
                String address = "";
                // Stops before the last flag, the "other" entry, so choosing only it leaves the
                // address empty for the user to fill in the mail app.
                for (int k = 0; k < selections.length - 1; k++) {
                    if (selections[k]) {
                        address += finalEmails[k] + ",";
                    }
                }

                SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(mDateFormat, Locale.getDefault());
                String timeStampText = mSimpleDateFormat.format(new Date(System.currentTimeMillis()));
                String periodName = classNames[currentPeriod].replaceAll("[\\\\/?:\"*><|]", "-");
                String sanitizedLast = studentInfo[currentStudent][0].replaceAll("[\\\\/?:\"*><|]", "-");
                String sanitizedFirst = studentInfo[currentStudent][1].replaceAll("[\\\\/?:\"*><|]", "-");

                String fileName = sanitizedLast + "_" + sanitizedFirst + "_" + periodName;

                if (logType == 0) {
                    fileName += "_Student_Notes.pdf";
                } else {
                    fileName += "_Parent_Notes.pdf";
                }
                // Same file name as showStudentPdf, so that export must have run for this student
                // and class.
                File file = new File(getExternalFilesDir(null).toString() + "/PDF/" + fileName);

                try {
                    Intent i1 = new Intent(Intent.ACTION_SEND);
                    i1.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                    i1.putExtra(Intent.EXTRA_SUBJECT, classNames[currentPeriod] + " " + getString(R.string.student_notes_heading));
                    i1.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_attached_text) + " "
                            + studentInfo[currentStudent][0] + " " + studentInfo[currentStudent][1] + "\n\n" + timeStampText);

                    i1.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(LogUI.this, getApplicationContext().getPackageName() + ".provider", file));
                    i1.setType("application/pdf");
                    startActivity(i1);
                } catch (ActivityNotFoundException ex) {
                    // No installed app handles ACTION_SEND with a PDF.
                    showAlert(getString(R.string.alert), getString(R.string.no_email_app));
                }
            }
        });
        menuDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        menuDialogBuilder.show();
    }

    /**
     * CSS shared by every PDF page: rounded corners and white text for the table header cells, and
     * a faint, centered, absolutely positioned watermark class used in the free version.
     */
    public String buildStyleCss() {
        String style = "<style>\n" + "th.roundRight {border-radius: 0 10px 0 0;\n" + "    color: #FFFFFF}\n" + "th.roundLeft {border-radius: 10px 0 0 0;\n" + "color: #FFFFFF}\n" + "td.roundBottomRight {border-radius: 0 0 10px 0}\n" + "td.roundBottomLeft {border-radius: 0 0 0 10px}\n" + ".watermark {\n" + "    position: absolute;\n" + "    color: #929292;\n" + "    opacity: 0.25;\n" + "    font-size: 130;\n" + "    width: 100%;\n" + "    top: 10%;    \n" + "    text-align: center;\n" + "    z-index: 0;\n" + "}" + "</style>\n\n";
        return style;
    }

    /**
     * Renders one student's page for the bulk export: builds its HTML, which sets
     * pageHasNotes[index], names the file with columns 0 to 2 and the class, shows the progress in
     * view, and hands the WebView, file name, index and progress view to PdfWebViewClient.
     */
    public void loadPdfPage(final int index, final TextView view) {

        final String html = buildNotesHtml(index);

        String periodName;
        String sanitizedLast = studentInfo[index][0].replaceAll("[\\\\/?:\"*><|]", "-");
        String sanitizedFirst = studentInfo[index][1].replaceAll("[\\\\/?:\"*><|]", "-");
        String sanitizedID = studentInfo[index][2].replaceAll("[\\\\/?:\"*><|]", "-");
        periodName = classNames[currentPeriod].replaceAll("[\\\\/?:\"*><|]", "-");
        // This name, with the ID, must match the deletion in showClearAllPdfsDialog and the lookup
        // in NoteExportTask.
        String name = sanitizedLast + "_" + sanitizedFirst + "_" + sanitizedID + "_" + periodName;

        if (logType == 0) {
            name += "_StudentNotes.pdf";
        } else {
            name += "_ParentNotes.pdf";
        }

        // Progress counts from 1: index 0 in a 25-student class shows "1 of 25" with the localized
        // words.
        view.setText(getString(R.string.exporting) + " " + (index + 1) + " " + getString(R.string.of) + " " + studentCount);

        WebView webView = new WebView(this);
        int pageWidth = 1000;
        int pageHeight = 1400;

        webView.layout(0, 0, pageWidth, pageHeight);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        String prefix = "http://www.pdfbase.example";
        webView.loadDataWithBaseURL(prefix, html, "text/html", "utf-8", null);

        webView.setWebViewClient(new PdfWebViewClient(this, webView, name, index, view));

    }

    /**
     * Puts the main button back to its closed look and plays each row's hide animation; the rows
     * are made unclickable so taps during or after the animation do nothing.
     */
    public void hideMenuButtons() {

        Drawable menu_icon = getDrawable(R.drawable.ic_menu);
        mainFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.bgWhiteBlue)));
        menu_icon.setColorFilter(ContextCompat.getColor(this, R.color.bgWhiteBlueOpposite), PorterDuff.Mode.MULTIPLY);
        mainFab.setImageDrawable(menu_icon);
        clearLabel.setVisibility(View.GONE);

        positiveRow.startAnimation(animOut1);
        positiveMenuRow.setClickable(false);

        improvementRow.startAnimation(animOut2);
        improvementMenuRow.setClickable(false);

        neutralRow.startAnimation(animOut3);
        neutralMenuRow.setClickable(false);

    }

    /**
     * Builds the PDF HTML for student index in the current class, laid out like one class of
     * buildAllClassesHtml. As a side effect it records in pageHasNotes[index] whether any note
     * fell in range, which NoteExportTask uses to skip students.
     */
    public String buildNotesHtml(int index) {

        final String DATE_FORMAT = "E, MMM d";

        // Build the HTML that defines the pdf page from top down
        StringBuilder html = new StringBuilder();

        // start html text with the student name
        html.append("<body style='margin:20;'><FONT COLOR =\"000000\"><FONT SIZE=3>" + studentInfo[index][0] + "&nbsp" + studentInfo[index][1]
                + "&nbsp<br>");

        html.append("<html><head>" + buildStyleCss() + "</head>");

        if (logType == 0) {
            html.append(getString(R.string.student_notes_heading) + "<br>");
        } else {
            html.append(getString(R.string.parent_log_heading) + "<br>");
        }

        html.append(classNames[currentPeriod] + "<BR><BR>");

        if (logType == 0) {
            html.append(getString(R.string.log_type) + ":&nbsp");
            html.append("<FONT COLOR =\"00A600\">");
            html.append(positiveTitle + "&nbsp&nbsp&nbsp");
            html.append("<FONT COLOR =\"C14F60\">");
            html.append(improvementTitle + "&nbsp&nbsp&nbsp");
            html.append("<FONT COLOR =\"000000\">");
            html.append(neutralTitle);
            html.append("<BR><BR>");
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        // Get note timestamps and note contents
        long[] noteStamps = new long[maxNotes];
        String[] noteContents = new String[maxNotes];
        String[] pType = new String[maxNotes];
        int colorCount;
        int stampCnt;
        if (logType == 0) {
            colorCount = 0;
            // Reads the stored record that saveNotes writes rather than the in-memory arrays, so
            // it works for any student of the class, not only the loaded one.
            String key = "sNotes" + currentPeriod + studentInfo[index][0] + studentInfo[index][1] + studentInfo[index][2];
            String[] strSplit = prefs.getString(key, " , ").split(",");

            // Three fields per note between the blank ends; loadStudent has a worked split.
            stampCnt = (strSplit.length - 2) / 3;

            for (int t = 0; t < stampCnt; t++) {
                int increment = t * 3;
                noteStamps[t] = Long.parseLong(strSplit[increment + 1]);
                noteContents[t] = strSplit[increment + 2];
                pType[t] = strSplit[increment + 3];
            }
        } else {
            colorCount = 0;
            String key = "pNotes" + currentPeriod + studentInfo[index][0] + studentInfo[index][1] + studentInfo[index][2];
            String[] strSplit = prefs.getString(key, " , ").split(",");

            stampCnt = (strSplit.length - 2) / 2;

            for (int t = 0; t < stampCnt; t++) {
                int increment = t * 2;
                noteStamps[t] = Long.parseLong(strSplit[increment + 1]);
                noteContents[t] = strSplit[increment + 2];
            }
        }

        // count the notes that fall within the date range
        int inRangeCount = 0;
        for (int i = 0; i < stampCnt; i++) {
            long t = noteStamps[i];
            if (t > rangeStart && t < rangeEnd) {
                inRangeCount++;
            }
        }
        // A table is written only when at least one note is in range; otherwise the page holds the
        // no-notes text and the flag is false.
        if (inRangeCount > 0) {
            html.append("<table border=\"0\" cellspacing = \"0\" cellpadding = \"4\">");

            if (!isPremium && !isUnlocked) {
                html.append("<div class = \"watermark\">" + getString(R.string.free_version_watermark) + "<div>");
            }

            String strTable = "<tr><th class=\"roundLeft\" bgcolor=\"188F46\">&nbsp" + getString(R.string.title_date)
                    + "</th><th class=\"roundRight\" bgcolor=\"188F46\"><FONT SIZE=4><B>&nbsp" + getString(R.string.title_note)
                    + "&nbsp</B></th></tr>";
            html.append(strTable);
            String latestDate = "";
            for (int i = 0; i < stampCnt; i++) {

                // skip anything with a date outside of selected range
                long t = noteStamps[i];
                if (t > rangeStart && t < rangeEnd) {

                    // alternate row backgrounds with shaded rows
                    String color = colorCount % 2 == 0 ? "BGCOLOR=\"#F5F5F5\"" : "BGCOLOR=\"#EBEBEB\"";
                    // the date is only shown for the first note of a day
                    String date = dateFormatter.format(new Date(noteStamps[i]));
                    if (date.equals(latestDate)) {
                        date = "";
                    } else {
                        latestDate = date;
                    }
                    html.append("<TR " + color + "><TD><FONT SIZE=3>&nbsp" + date + "&nbsp</TD>");
                    // font color depends on positive or negative note
                    String font;
                    if (logType == 0) {
                        if (pType[i].equals("P")) {
                            font = "<FONT COLOR =\"00A600\">";
                        } else if (pType[i].equals("N")) {
                            font = "<FONT COLOR =\"C14F60\">";
                        } else {
                            font = "";
                        }
                    } else {
                        font = "";
                    }
                    html.append("<TD>" + font + noteContents[i].replace("#!", ",").replace("|", "<br>") + "&nbsp&nbsp</TD></TR>");
                    colorCount++;
                }
            }
            html.append("</TABLE>");
            pageHasNotes[index] = true;

        } else {
            html.append("<br>" + getString(R.string.no_notes));
            pageHasNotes[index] = false;
        }
        return html.toString();
    }

    /**
     * Resets every slot of both logs to empty text, stamp 0 and no type, so data from a previous
     * student cannot show past the new totals.
     */
    public void clearNoteArrays() {

        for (int j = 0; j < maxNotes; j++) {
            noteDates[0][j] = 0;
            noteTexts[0][j] = "";
            noteTypes[j] = "";
            noteDates[1][j] = 0;
            noteTexts[1][j] = "";
        }

    }

    public boolean isValidEmail(String target) {
        String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

        Pattern pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(target);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Element i + 1 of the stored record holds slot i because of the blank first element; a blank
     * slot gets the class text and its 1-based number, and "*!" is decoded back to a comma.
     */
    public void loadClassNames() {     // loads array of Strings classNames
        for (int i = 0; i < maxClasses; i++) {
            // The default record holds only empty fields between its blank ends, so a fresh
            // install gets every numbered default name.
            String[] array = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,, ").split(",");
            if (array[i + 1].equals("")) {
                // if no name, then app assigns default "Class #"
                classNames[i] = getString(R.string.class_text) + " " + (i + 1);
            } else {
                classNames[i] = array[i + 1].replace("*!", ",");
            }
        }
    }

    /**
     * Scales the ten score drawables to squares of 50 dp in portrait or 100 dp in landscape, for
     * example 100 px at scale 2 in portrait; index i always comes from drawable score_i.
     */
    public void loadScoreBitmaps() {

        int wi;
        if (screenWidth < screenHeight) {
            wi = (int) (scale * 50);
        } else {
            wi = (int) (scale * 100);
        }

        Bitmap temp = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_0)).getBitmap();
        scoreBitmaps[0] = Bitmap.createScaledBitmap(temp, wi, wi, true);

        temp = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_1)).getBitmap();
        scoreBitmaps[1] = Bitmap.createScaledBitmap(temp, wi, wi, true);

        temp = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_2)).getBitmap();
        scoreBitmaps[2] = Bitmap.createScaledBitmap(temp, wi, wi, true);

        temp = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_3)).getBitmap();
        scoreBitmaps[3] = Bitmap.createScaledBitmap(temp, wi, wi, true);

        temp = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_4)).getBitmap();
        scoreBitmaps[4] = Bitmap.createScaledBitmap(temp, wi, wi, true);

        temp = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_5)).getBitmap();
        scoreBitmaps[5] = Bitmap.createScaledBitmap(temp, wi, wi, true);

        temp = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_6)).getBitmap();
        scoreBitmaps[6] = Bitmap.createScaledBitmap(temp, wi, wi, true);

        temp = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_7)).getBitmap();
        scoreBitmaps[7] = Bitmap.createScaledBitmap(temp, wi, wi, true);

        temp = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_8)).getBitmap();
        scoreBitmaps[8] = Bitmap.createScaledBitmap(temp, wi, wi, true);

        temp = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_9)).getBitmap();
        scoreBitmaps[9] = Bitmap.createScaledBitmap(temp, wi, wi, true);

    }

    /**
     * Makes index the current student, parses both stored logs into the note arrays, sets
     * noteCount from logType, redraws the list and loads the photo. Worked split: "
     * ,1000,Hi,P,2000,Bye,, " gives [" ", "1000", "Hi", "P", "2000", "Bye", "", " "], length 8, so
     * (8 - 2) / 3 = 2 notes, the second one neutral.
     */
    public void loadStudent(int index) {

        // Keep track of the student we are loading data for
        currentStudent = index;

        // Clearing first keeps every slot beyond the new totals empty.
        clearNoteArrays();

        // stored as " ,stamp,text,type,...,stamp,text,type, " and " ,stamp,text,..., "
        String studentKey = "sNotes" + currentPeriod + studentInfo[currentStudent][0] + studentInfo[currentStudent][1] + studentInfo[currentStudent][2];
        String parentKey = "pNotes" + currentPeriod + studentInfo[currentStudent][0] + studentInfo[currentStudent][1] + studentInfo[currentStudent][2];
        String storedNotes = prefs.getString(studentKey, " , ");

        String[] strSplit = storedNotes.split(",");

        // subtract 2 for the leading and trailing blank entries
        studentNoteTotal = (strSplit.length - 2) / 3;

        for (int i = 0; i < studentNoteTotal; i++) {
            int increment = i * 3;
            noteDates[0][i] = Long.parseLong(strSplit[increment + 1]);
            noteTexts[0][i] = strSplit[increment + 2];
            noteTypes[i] = strSplit[increment + 3];
        }

        storedNotes = prefs.getString(parentKey, " , ");

        strSplit = storedNotes.split(",");

        // Parent records hold only stamp and text, two fields per note.
        parentNoteTotal = (strSplit.length - 2) / 2;

        for (int i = 0; i < parentNoteTotal; i++) {
            int increment = i * 2;
            noteDates[1][i] = Long.parseLong(strSplit[increment + 1]);
            noteTexts[1][i] = strSplit[increment + 2];
        }

        if (logType == 0) {
            noteCount = studentNoteTotal;
        } else {
            noteCount = parentNoteTotal;
        }

        // refreshAfterToggle only refreshes the list; callers such as selectStudent run
        // updateCounts afterwards for colors and the score.
        refreshAfterToggle();
        loadStudentPhoto();

    }

    /**
     * Parses the four stored quick-note lists, each shaped " ,a,b,..., ", so a list's count is its
     * element count minus the two blank ends, and texts are decoded for display. Positive and
     * improvement lists default to string resources (4 and 6 items), neutral and parent lists to
     * empty.
     */
    public void loadQuickNotes() {
        // These run when first load and each time custom edit occurs
        String[] array;
        array = prefs.getString("quickPNotes", " ," + getString(R.string.quickPNotes1) + "," + getString(R.string.quickPNotes2) + "," + getString(R.string.quickPNotes3) + "," + getString(R.string.quickPNotes4) + ", ").split(",");
        // Example: the default positive record splits into 6 elements, giving 4.
        positiveQuickCount = array.length - 2;
        for (int i = 0; i < positiveQuickCount; i++) {
            positiveQuickNotes[i] = array[i + 1].replace("#!", ",").replace("|", "\n");
        }

        array = prefs.getString("quickNNotes",
                " ," + getString(R.string.quickNNotes1) + "," + getString(R.string.quickNNotes2) + "," + getString(R.string.quickNNotes3) + "," + getString(R.string.quickNNotes4) + "," + getString(R.string.quickNNotes5) + "," + getString(R.string.quickNNotes6) + ", ").split(",");
        improvementQuickCount = array.length - 2;
        for (int i = 0; i < improvementQuickCount; i++) {
            improvementQuickNotes[i] = array[i + 1].replace("#!", ",").replace("|", "\n");
        }

        array = prefs.getString("quickNeuNotes", " , ").split(",");
        neutralQuickCount = array.length - 2;
        for (int i = 0; i < neutralQuickCount; i++) {
            neutralQuickNotes[i] = array[i + 1].replace("#!", ",").replace("|", "\n");
        }

        array = prefs.getString("quickParentNotes", " , ").split(",");
        parentQuickCount = array.length - 2;
        for (int i = 0; i < parentQuickCount; i++) {
            parentQuickNotes[i] = array[i + 1].replace("#!", ",").replace("|", "\n");
        }

    }

    /**
     * Gates the single-student PDF menu items; unlike the list, the counts and the PDF, it
     * includes notes exactly at either bound.
     */
    public boolean hasNotesInRange() {
        boolean returnVal = false;
        for (int i = 0; i < noteCount; i++) {
            long t = noteDates[logType][i];
            if (t >= rangeStart && t <= rangeEnd) {
                returnVal = true;
            }
        }
        return returnVal;
    }

    /**
     * Popup for one note slot with edit, move up, move down and delete. The move items appear only
     * when the neighbor has the same calendar date, compared as formatted "d MMM yyyy" strings,
     * because the log is kept in date order and a note cannot pass one from another day.
     */
    public void showNoteMenu(final View v, final int index) {

        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.popup_edit));

        // offer combining with the note above if it has the same date
        if (index != 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            String thisDate = dateFormat.format(new Date(noteDates[logType][index]));
            long lastEntry = noteDates[logType][index - 1];
            String lastDate = dateFormat.format(new Date(lastEntry));
            if (thisDate.equals(lastDate)) {
                popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.popup_moveup));
            }
        }

        // offer combining with the note below if it has the same date
        if (index != noteCount - 1) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            String thisDate = dateFormat.format(new Date(noteDates[logType][index]));
            long nextEntry = noteDates[logType][index + 1];
            String nextDate = dateFormat.format(new Date(nextEntry));
            if (thisDate.equals(nextDate)) {
                popupMenu.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_movedown));
            }
        }

        popupMenu.getMenu().add(Menu.NONE, 4, Menu.NONE, getString(R.string.popup_delete));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    if (logType == 0) {
                        showNoteDialog(false, true, index);
                    } else {
                        showNoteDialog(false, false, index);
                    }
                }
                if (item.getItemId() == 2) {
                    // Moves the note above its neighbor by stamping it one second earlier and
                    // sorting again. Example: the neighbor is at 10:00:00, so a note at 10:05
                    // becomes 09:59:59 and sorts above it.
                    noteDates[logType][index] = noteDates[logType][index - 1] - 1000;
                    sortNotesByDate();
                    saveNotes();
                    refreshNoteList();
                    updateCounts();
                }
                if (item.getItemId() == 3) {
                    // The same step downwards: one second after the next note.
                    noteDates[logType][index] = noteDates[logType][index + 1] + 1000;
                    sortNotesByDate();
                    saveNotes();
                    refreshNoteList();
                    updateCounts();
                }
                if (item.getItemId() == 4) {
                    deleteNote(index);
                }
                return true;
            }
        });

        popupMenu.show();

    }

    /**
     * Lists the improvement quick notes with the list index as item ID; choosing one replaces the
     * note text rather than appending, and puts the cursor at its end.
     */
    public void showImprovementQuickMenu(final View v, final EditText et) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        String[] items = new String[improvementQuickCount];
        for (int i = 0; i < improvementQuickCount; i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, improvementQuickNotes[i]);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                et.setText(improvementQuickNotes[item.getItemId()]);
                et.setSelection(et.getText().toString().length());
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Same as the improvement menu, for neutral quick notes.
     */
    public void showNeutralQuickMenu(final View v, final EditText et) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        String[] items = new String[neutralQuickCount];
        for (int i = 0; i < neutralQuickCount; i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, neutralQuickNotes[i]);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                et.setText(neutralQuickNotes[item.getItemId()]);
                et.setSelection(et.getText().toString().length());
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Same pattern for parent quick notes, with the text decoded once more before it is shown.
     */
    public void showParentQuickMenu(final View v, final EditText et) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        String[] items = new String[parentQuickCount];
        for (int i = 0; i < parentQuickCount; i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, parentQuickNotes[i].replace("#!", ",").replace("|", "\n"));
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                et.setText(parentQuickNotes[item.getItemId()].replace("#!", ",").replace("|", "\n"));
                et.setSelection(et.getText().toString().length());
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Same pattern for positive quick notes.
     */
    public void showPositiveQuickMenu(final View v, final EditText et) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        String[] items = new String[positiveQuickCount];
        for (int i = 0; i < positiveQuickCount; i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, positiveQuickNotes[i]);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                et.setText(positiveQuickNotes[item.getItemId()]);
                et.setSelection(et.getText().toString().length());
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Closes the quick-note menu: the container stops catching taps and loses its tint.
     */
    public void hideMenu() {
        menuOpen = false;
        menuContainer.setClickable(false);
        menuContainer.setBackgroundColor(Color.TRANSPARENT);
        hideMenuButtons();
    }

    /**
     * Writes only the active log of the current student, looping to its total rather than
     * noteCount. Example: a positive note at 1000 and a neutral one at 2000 give "
     * ,1000,Hi,P,2000,Bye,, ", where the empty field is the neutral type.
     */
    public void saveNotes() {
        // stored as " ,stamp,text,type,..., " for notes and " ,stamp,text,..., " for parent communications
        String notes = " ,";
        String key;
        if (logType == 0) {
            // Must match loadStudent's key; it changes whenever a name or ID column changes,
            // leaving the earlier record under the earlier key.
            key = "sNotes" + currentPeriod + studentInfo[currentStudent][0] + studentInfo[currentStudent][1] + studentInfo[currentStudent][2];
            for (int k = 0; k < studentNoteTotal; k++) {
                notes += noteDates[0][k] + ",";
                notes += noteTexts[0][k] + ",";
                notes += noteTypes[k] + ",";
            }
        } else {
            key = "pNotes" + currentPeriod + studentInfo[currentStudent][0] + studentInfo[currentStudent][1] + studentInfo[currentStudent][2];
            for (int k = 0; k < parentNoteTotal; k++) {
                notes += noteDates[1][k] + ",";
                notes += noteTexts[1][k] + ",";
            }
        }
        // The closing space matters: String.split drops trailing empty strings, so without it a
        // final neutral note's empty type field would vanish and the (length - 2) / 3 count would
        // come out one short.
        notes += " ";
        prefsEditor.putString(key, notes);
        // commit writes synchronously, so a PDF built right after reads the new record.
        prefsEditor.commit();
    }

    /**
     * Scrolls toward the end of the list after 250 ms, giving the just-rebuilt views time to lay
     * out. The target is the active total times an estimated 70 dp per row; 10 notes at scale 2
     * give 1400 px.
     */
    public void scrollToCurrentNote() {
        int index;
        if (logType == 0) {
            index = studentNoteTotal;
        } else {
            index = parentNoteTotal;
        }
        final int finalIndex = index;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int itemWi = (int) (scale * 70);
                scrollView.smoothScrollTo(0, finalIndex * itemWi);
            }
        }, 250L);
    }

    /**
     * Multi-choice dialog that appends each checked improvement quick note to the active log with
     * type "N" and the current time. Notes checked together get near-equal stamps in list order,
     * and the sort keeps that order because it swaps only strictly greater stamps.
     */
    public void addImprovementNotes(final int idx) {
        final String[] items = new String[improvementQuickCount];
        final boolean[] checks = new boolean[improvementQuickCount];
        for (int i = 0; i < improvementQuickCount; i++) {
            // Items are decoded copies for display, encoded again when stored.
            items[i] = improvementQuickNotes[i].replace("#!", ",").replace("|", "\n");
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(String.format(getString(R.string.quick_notes_title_format), improvementTitle));
        builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    checks[which] = true;
                } else {
                    checks[which] = false;
                }
            }
        });
        builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // add all checked notes
                for (int k = 0; k < improvementQuickCount; k++) {
                    if (checks[k]) {
                        // Each note goes to slot noteCount and noteCount grows after it, so
                        // several checked items fill consecutive slots.
                        noteTexts[logType][noteCount] =
                                items[k].replace(",", "#!").replace("\n", "|");
                        if (logType == 0) {
                            studentNoteTotal++;
                        } else {
                            parentNoteTotal++;
                        }

                        Calendar calendar = Calendar.getInstance();
                        noteDates[logType][noteCount] = calendar.getTimeInMillis();
                        noteTypes[noteCount] = "N";
                        noteCount++;
                    }
                }

                // update line items
                sortNotesByDate();
                // Sorting comes first so the stored record is in date order.
                saveNotes();
                refreshNoteList();
                updateCounts();

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Same as addImprovementNotes, but the added notes are neutral, with an empty type.
     */
    public void addNeutralNotes(final int idx) {
        final String[] items = new String[neutralQuickCount];
        final boolean[] checks = new boolean[neutralQuickCount];
        for (int i = 0; i < neutralQuickCount; i++) {
            items[i] = neutralQuickNotes[i].replace("#!", ",").replace("|", "\n");
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(String.format(getString(R.string.quick_notes_title_format), neutralTitle));
        builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    checks[which] = true;
                } else {
                    checks[which] = false;
                }
            }
        });
        builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // add all checked notes
                for (int k = 0; k < neutralQuickCount; k++) {
                    if (checks[k]) {
                        noteTexts[logType][noteCount] =
                                items[k].replace(",", "#!").replace("\n", "|");
                        if (logType == 0) {
                            studentNoteTotal++;
                        } else {
                            parentNoteTotal++;
                        }
                        Calendar calendar = Calendar.getInstance();
                        noteDates[logType][noteCount] = calendar.getTimeInMillis();
                        noteTypes[noteCount] = "";
                        noteCount++;
                    }
                }

                // update line items
                sortNotesByDate();
                saveNotes();
                refreshNoteList();
                updateCounts();

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Reads settings and launch extras, restores currentStudent and the log type, loads class
     * names and the class's students, then builds the whole screen in code: header, range
     * selector, score area, maxNotes prebuilt note rows and the quick-note menu, stacked on narrow
     * screens and side by side at 900 dp or more. The notes themselves are loaded in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unlock and premium state come from the application object, which must be a GlobalVar.
        GlobalVar globalVariable = (GlobalVar) getApplicationContext();
        isUnlocked = globalVariable.isFeatureEnabled();
        isPremium = globalVariable.isPremiumEnabled();

        selectableBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

        // Credential for the send scope with an exponential back-off; onStart sets its account
        // when one is stored.
        gmailCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(gmailScopes))
                .setBackOff(new ExponentialBackOff());

        // Loaded once; hideMenuButtons plays the out animations.
        animIn1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_show);
        animOut1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_hide);
        animIn2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_showsec);
        animOut2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_hidesec);
        animIn3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_showthird);
        animOut3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_hidethird);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        calendar = Calendar.getInstance();

        final Bundle extras = getIntent().getExtras();

        // Class slot index, read from preferences where another screen stores it.
        currentPeriod = prefs.getInt("currentPeriod", 0);
        // The launching activity must supply scale, deviceType and market in its extras.
        scale = extras.getFloat("scale");
        textSizeBase = 14;
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");

        // After a configuration change the saved student takes precedence over the launch extra
        // "i".
        if (savedInstanceState != null) {
            currentStudent = savedInstanceState.getInt("currentStudent");
            logType = savedInstanceState.getInt("logTypeInt");
            Log.e("TNOTES", "restore: " + logType);
        } else {
            currentStudent = extras.getInt("i");
            Log.e("TNOTES", "restore: " + logType);
        }

        // Paid users get the full maxNotes instead of the free noteLimit of 100.
        if (isUnlocked || isPremium) {
            noteLimit = maxNotes;
        }

        nameOrder = prefs.getBoolean("nameOrder", false);
        rangeType = prefs.getString("rangeType", "All");
        // logType is reset to 0 here and restored from savedInstanceState again further down,
        // after the views exist.
        logType = 0;   // 0 for notes, 1 for parent communications
        unitSpacing = (int) (scale * 5);

        // Only the two tablet device types may rotate.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            // tablets will auto rotate
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Width in dp picks the layout: below 600 stacked with the bottom bar only, 600 to 899
        // stacked with the toggle group, 900 or more side by side.
        screenWidthDp = (int) (screenWidth / scale);

        // load a list of class names
        loadClassNames();

        // load the students of the current class
        String[] array = prefs.getString("classStudentNames" + currentPeriod, " , ").split(",");
        // The student list holds three fields per student between blank ends; two students give 8
        // elements and (8 - 2) / 3 = 2.
        studentCount = (array.length - 2) / 3;
        for (int i = 0; i < studentCount; i++) {
            studentInfo[i][0] = array[(i * 3) + 1];
            studentInfo[i][1] = array[(i * 3) + 2];
            studentInfo[i][2] = array[(i * 3) + 3];

            // load student e-mail addresses
            String key = "sInfo" + studentInfo[i][0] + studentInfo[i][1] + studentInfo[i][2];
            // Per-student info record, whose elements 4 to 6 are copied into columns 3 to 5 as
            // e-mail addresses; the default holds empty fields there, so a student without a
            // record gets blank addresses.
            String[] arr2 = prefs.getString(key, " ,,,,,,, ").split(",");
            for (int k = 0; k < 3; k++) {
                studentInfo[i][k + 3] = arr2[k + 4];
            }

        }

        // =============================build UI

        setContentView(R.layout.activity_log_ui);

        scrollView = new ScrollView(this);
        // Disable scroll bar on ChromeOS
        if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
            scrollView.setVerticalScrollBarEnabled(false);
        }
        rootLayout = findViewById(R.id.linear_layout);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));

        // Toolbar built in code and made the action bar so the options menu and the home arrow
        // appear on it.
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));
        toolbar.setTitle("");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        rootLayout.addView(toolbar);

        // Pushes the toolbar below the status bar by that inset's height and consumes the insets.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            androidx.core.graphics.Insets systemBars =
                    insets.getInsets(WindowInsetsCompat.Type.statusBars());
            insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            // keep the toolbar below the status bar
            ViewGroup.MarginLayoutParams mlp =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            mlp.topMargin = systemBars.top;
            v.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });

        bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundSquare));
        bottomNav.setElevation(20);

        bottomNav.inflateMenu(R.menu.menu_nav_chart);

        // Switching to the student log also recomputes counts and the score; the parent log has
        // none.
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.bottom_nav_student:
                        logType = 0;
                        noteCount = studentNoteTotal;
                        refreshAfterToggle();
                        updateCounts();
                        break;

                    case R.id.bottom_nav_parent:
                        logType = 1;
                        noteCount = parentNoteTotal;
                        refreshAfterToggle();
                        break;
                }
                return true;
            }
        });

        // Built in code and added to the layout only at 600 dp or wider; its buttons get IDs 1 and
        // 2, which onStart and the listener below rely on.
        toggleGroup = new MaterialButtonToggleGroup(this, null, R.attr.materialButtonToggleGroupStyle);
        toggleGroup.setGravity(Gravity.CENTER);

        MaterialButton btnNotes = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnNotes.setText(getString(R.string.toggle_students));
        btnNotes.setId(1);

        MaterialButton btnParentComm = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnParentComm.setText(getString(R.string.toggle_parents));
        btnParentComm.setId(2);

        toggleGroup.addView(btnNotes);
        toggleGroup.addView(btnParentComm);

        // Exactly one log stays selected at all times.
        toggleGroup.setSingleSelection(true);
        toggleGroup.setSelectionRequired(true);

        // Only the checked event acts; the unchecked event of the other button is ignored.
        toggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (isChecked) {
                    if (checkedId == 1) {
                        Log.e("TNOTES", "toggle 0");
                        logType = 0;
                        noteCount = studentNoteTotal;
                        refreshAfterToggle();
                        updateCounts();
                    }
                    if (checkedId == 2) {
                        Log.e("TNOTES", "toggle 1");
                        logType = 1;
                        noteCount = parentNoteTotal;
                        refreshAfterToggle();
                    }
                }
            }
        });

        contentColumn = new LinearLayout(this);         // Holds everything that scrolls
        contentColumn.setOrientation(LinearLayout.VERTICAL);
        contentColumn.setPadding(0, 0, 0, 0);
        contentColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        contentColumn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        int initialsTextSize;

        // Photo size for narrow and wide screens; wide screens use a smaller initials text.
        if (screenWidthDp < 900) {
            // phone
            photoSize = (int) (scale * 120);
            initialsTextSize = 40;
        } else {
            // tablet
            photoSize = (int) (scale * 150);
            initialsTextSize = 25;
        }

        photoHeight = photoSize;

        photoFrame = new FrameLayout(this);
        LinearLayout.LayoutParams photoFrameLayoutParams = new LinearLayout.LayoutParams(
                photoSize,
                photoHeight
        );
        photoFrame.setLayoutParams(photoFrameLayoutParams);

        // The header column is twice the photo height in the stacked layout; the side-by-side
        // layout replaces these params with a third of the width.
        int photoColumnHeight = photoSize * 2;
        photoColumn = new LinearLayout(this);
        photoColumn.setOrientation(LinearLayout.VERTICAL);
        photoColumn.setGravity(Gravity.CENTER);
        photoColumn.setBackgroundColor(ContextCompat.getColor(this, R.color.colorOffWhite));
        LinearLayout.LayoutParams photoColumnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                photoColumnHeight
        );
        photoColumn.setLayoutParams(photoColumnParams);

        // setup student photo
        studentPhoto = new ImageView(this);
        studentPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The initials view fills the frame on top of the photo, centered; loadStudentPhoto blanks
        // it when a photo is shown.
        initialsView = new TextView(this);
        initialsView.setTextColor(Color.WHITE);
        initialsView.setTextSize(initialsTextSize);
        initialsView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams initialsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        initialsView.setLayoutParams(initialsParams);

        // Add both to FrameLayout
        photoFrame.addView(studentPhoto);
        photoFrame.addView(initialsView);

        // setup student name info
        int labelWi = (int) (scale * 280);

        LinearLayout studentNameSection = new LinearLayout(this);
        studentNameSection.setOrientation(LinearLayout.VERTICAL);
        studentNameSection.setGravity(Gravity.CENTER);
        studentNameSection.setPadding(0, unitSpacing * 3, 0, 0);
        studentNameSection.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // Tapping the name area opens selectStudent to switch to another student of the class.
        studentRow = new LinearLayout(this);
        studentRow.setOrientation(LinearLayout.VERTICAL);
        studentRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                labelWi,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        studentRow.setLayoutParams(rowParams);
        studentRow.setClickable(true);
        studentRow.setBackgroundResource(selectableBackground.resourceId);
        // clicking the student name changes the student
        studentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStudent(studentNameView);
            }
        });

        studentNameSection.addView(studentRow);

        // student name label
        studentNameView = new TextView(this);
        studentNameView.setTextSize(textSizeBase + 10);
        studentNameView.setTextColor(ContextCompat.getColor(this, R.color.colorPositive));
        studentNameView.setPadding(unitSpacing, 0, unitSpacing, 0);
        studentNameView.setSingleLine(false);
        studentNameView.setEllipsize(TextUtils.TruncateAt.END);
        studentNameView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        studentClassView = new TextView(this);
        studentClassView.setTextSize(textSizeBase + 4);
        studentClassView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        studentClassView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        studentClassView.setPadding(unitSpacing, 0, unitSpacing, unitSpacing * 3);

        studentRow.addView(studentNameView);
        studentRow.addView(studentClassView);

        LinearLayout holder = new LinearLayout(this);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setGravity(Gravity.CENTER);

        holder.addView(photoFrame);
        holder.addView(studentNameSection);
        photoColumn.addView(holder);

        // score area
        scoreImage = new ImageView(this);

        // Score image and the two counts share one row, hidden for the parent log by
        // rebuildNoteViews.
        scoreLayout = new LinearLayout(this);
        scoreLayout.setOrientation(LinearLayout.HORIZONTAL);
        scoreLayout.setGravity(Gravity.CENTER);

        positiveCountText = new TextView(this);
        positiveCountText.setPadding(unitSpacing * 3, unitSpacing, unitSpacing * 3, unitSpacing);
        positiveCountText.setTextColor(ContextCompat.getColor(this, R.color.colorPositive));
        positiveCountText.setTextSize(20);
        negativeCountLabel = new TextView(this);
        negativeCountLabel.setPadding(unitSpacing * 3, unitSpacing, unitSpacing * 3, unitSpacing);
        negativeCountLabel.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        negativeCountLabel.setTextSize(20);

        scoreLayout.addView(scoreImage);
        scoreLayout.addView(positiveCountText);
        scoreLayout.addView(negativeCountLabel);

        int unit = (int) (scale * 5);

        // class name
        LinearLayout classNameLayout = new LinearLayout(this);
        classNameLayout.setGravity(Gravity.CENTER);
        TextView classNameLabel = new TextView(this);
        classNameLabel.setText(classNames[currentPeriod]);
        classNameLabel.setPadding(unitSpacing, unitSpacing, unitSpacing, unitSpacing);
        classNameLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        classNameLabel.setTextSize(textSizeBase + 7);

        classNameLayout.addView(classNameLabel);

        // date range
        LinearLayout topAlignLayout = new LinearLayout(this);
        topAlignLayout.setGravity(Gravity.CENTER);
        topAlignLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout dateSelectLayout = new LinearLayout(this);
        dateSelectLayout.setGravity(Gravity.CENTER);
        dateSelectLayout.setOrientation(LinearLayout.VERTICAL);
        dateSelectLayout.setPadding(unit * 2, unit, unit, unit * 2);

        rangeTitle = new TextView(this);
        rangeTitle.setText(getString(R.string.date_range));
        rangeTitle.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        rangeTitle.setTextSize(textSizeBase + 1);

        int width = (int) (scale * 160);

        rangeButton = new TextView(this);
        rangeButton.setText(getString(R.string.all));
        rangeButton.setTextSize(textSizeBase + 2);
        rangeButton.setPadding(unitSpacing, unitSpacing, unitSpacing, unitSpacing);
        rangeButton.setWidth(width);
        rangeButton.setBackgroundResource(selectableBackground.resourceId);
        rangeButton.setTextColor(ContextCompat.getColor(this, R.color.colorPositive));
        rangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRangePopup(rangeButton);
            }
        });

        dateSelectLayout.addView(rangeTitle);
        dateSelectLayout.addView(rangeButton);

        // set range dates for all time
        rangeStart = 1357012800000L;
        // Provisional bounds until updateDateRange at the end of onCreate replaces them for any
        // known rangeType.
        rangeEnd = System.currentTimeMillis() + 30L * 24L * 60L * 60L * 1000L;

        clearNoteArrays();

        // Needs screenWidth, screenHeight and scale, which are set above.
        loadScoreBitmaps();

        // Build the notes column UI
        notesColumn = new LinearLayout(this);
        notesColumn.setOrientation(LinearLayout.VERTICAL);
        notesColumn.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        notesColumn.setPadding(
                4 * unitSpacing,          // left
                3 * unitSpacing,          // top
                4 * unitSpacing,          // right
                17 * unitSpacing);        // bottom, keeps the last note clear of the fab

        // responsive layout on tablet
        if (screenWidthDp >= 900) {
            // On wide screens the notes column is fixed at 600 dp and centered by its wrapper.
            notesColumn.setLayoutParams(new LinearLayout.LayoutParams(
                    (int) (scale * 600),
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
        } else {
            notesColumn.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
        }
        // With clipToPadding off, the 17-unit bottom padding still scrolls, so the last card can
        // clear the floating button.
        notesColumn.setClipToPadding(false);


        // =============== BUILD NOTE ROW UI ITEMS =========

        for (int i = 0; i < maxNotes; i++) {

            // Views for every possible note slot are built once, so rebuildNoteViews only attaches
            // and detaches them; each slot's listener and index never change.
            noteRows[i] = new LinearLayout(this);
            noteRows[i].setOrientation(LinearLayout.HORIZONTAL);
            noteRows[i].setGravity(Gravity.CENTER);
            noteRows[i].setPadding(unitSpacing * 2, unitSpacing, unitSpacing * 2, unitSpacing);
            noteRows[i].setBackgroundColor(ContextCompat.getColor(this, R.color.colorStudentRow));
            noteRows[i].setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            noteCards[i] = new LinearLayout(this);
            noteCards[i].setOrientation(LinearLayout.VERTICAL);
            noteCards[i].setBackgroundResource(R.drawable.rounded_rect);
            noteCards[i].setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            // setup to ensure card shadow shows
            noteCards[i].setClipToOutline(true);
            noteCards[i].setElevation(3f);

            // add date and text views
            noteDateViews[i] = new TextView(this);
            noteDateViews[i].setTextSize(textSizeBase - 2);
            noteDateViews[i].setSingleLine(true);
            noteDateViews[i].setGravity(Gravity.START);
            noteDateViews[i].setBackgroundColor(ContextCompat.getColor(this, R.color.colorPositive));
            noteDateViews[i].setTextColor(Color.WHITE);
            noteDateViews[i].setPadding(unitSpacing, unitSpacing, 0, unitSpacing);

            // Note text view with layout params with weight
            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                    0,  // width = 0 so weight controls it
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f  // weight
            );
            noteTextViews[i] = new TextView(this);
            noteTextViews[i].setLayoutParams(textViewParams);
            noteTextViews[i].setSingleLine(false);
            noteTextViews[i].setPadding(unitSpacing * 3, 0, unitSpacing, unitSpacing);
            noteTextViews[i].setHint(getString(R.string.hint_newnote));
            noteTextViews[i].setTextSize(textSizeBase - 1);
            noteTextViews[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            noteAddRows[i] = new LinearLayout(this);
            noteAddRows[i].setPadding(unitSpacing, unitSpacing, unitSpacing, unitSpacing);
            noteAddRows[i].setBackgroundResource(selectableBackground.resourceId);
            // Copied into a final local so the click listener captures this slot's index rather
            // than the loop variable.
            final int index = i;
            // The add icon opens the note menu for the note stored in the same slot.
            noteAddRows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNoteMenu(noteAddIcons[index], index);
                }
            });
            noteAddIcons[i] = new ImageView(this);
            noteAddIcons[i].setImageResource(R.drawable.ic_add);
            noteAddIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.colorPositive), PorterDuff.Mode.MULTIPLY);
            noteAddRows[i].addView(noteAddIcons[i]);

            // add views to panels
            noteRows[i].addView(noteTextViews[i]);
            noteRows[i].addView(noteAddRows[i]);

        }

        // main floating button row
        mainFabRow = new LinearLayout(this);
        mainFabRow.setOrientation(LinearLayout.HORIZONTAL);
        mainFabRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        mainFabRow.setClipChildren(false);  // permit overdraw for shadow
        mainFabRow.setClipToPadding(false); // permit overdraw for shadow
        if (screenWidthDp > 720) {
            mainFabRow.setPadding(unitSpacing, unitSpacing, unitSpacing * 5, unitSpacing * 6);
        } else {
            mainFabRow.setPadding(unitSpacing, unitSpacing, unitSpacing * 3, unitSpacing * 3);
        }
        mainFab = new FloatingActionButton(this);
        Drawable menu_icon = getDrawable(R.drawable.ic_menu);
        menu_icon.setColorFilter(ContextCompat.getColor(this, R.color.bgWhiteTeal), PorterDuff.Mode.MULTIPLY);
        mainFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.bgWhiteBlue)));
        mainFab.setImageDrawable(menu_icon);
        // Despite the menu icon, the main button opens the new-note dialog directly. Free users
        // can add notes only in class slot 0, and no one can add once noteCount reaches maxNotes.
        mainFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPremium && !isUnlocked && currentPeriod != 0) {
                    showAlert(getString(R.string.alert), getString(R.string.notes_first_class_only));
                    return;
                }
                if (noteCount >= maxNotes) {
                    showAlert(getString(R.string.alert), getString(R.string.max_notes_message));
                    return;
                }
                // The next free slot of the active log is its total.
                if (logType == 0) {   // Notes
                    showNoteDialog(true, true, studentNoteTotal);
                } else {  // Parent Comm
                    showNoteDialog(true, false, parentNoteTotal);
                }
            }
        });
        clearLabel = new TextView(this);
        clearLabel.setText(getString(R.string.close));
        clearLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        clearLabel.setTextSize(14);
        clearLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        clearLabel.setPadding(unitSpacing, unitSpacing, unitSpacing, unitSpacing);
        TextView mainSpace = new TextView(this);
        mainSpace.setText("");
        mainSpace.setPadding(0, 0, unitSpacing * 5, 0);
        mainFabRow.addView(clearLabel);
        mainFabRow.addView(mainSpace);
        mainFabRow.addView(mainFab);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        mainLayout.addView(mainFabRow);

        // positive (or parent) quick notes row
        positiveMenuRow = new LinearLayout(this);
        positiveMenuRow.setOrientation(LinearLayout.HORIZONTAL);
        positiveMenuRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (screenWidthDp > 720) {
            positiveMenuRow.setPadding(unitSpacing, unitSpacing, unitSpacing * 6, unitSpacing * 4);
        } else {
            positiveMenuRow.setPadding(unitSpacing, 0, unitSpacing * 4, unitSpacing * 4);
        }
        positiveMenuRow.setClipToPadding(false);
        positiveMenuRow.setClipChildren(false);  // permit overdraw for shadow
        positiveMenuRow.setClickable(false);
        // The positive row doubles as the parent quick-note row when logType is 1; the check
        // noteCount < noteLimit - 1 uses the free or paid limit set above.
        positiveMenuRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                if (logType == 0) {
                    if (positiveQuickCount > 0) {
                        if (noteCount < noteLimit - 1) {
                            addPositiveNotes(noteCount);
                        } else {
                            showAlert(getString(R.string.alert), getString(R.string.max_notes_message));
                        }
                    } else {
                        showAlert(getString(R.string.alert), getString(R.string.no_quick_notes_message));
                    }
                } else {
                    if (parentQuickCount > 0) {
                        if (noteCount < noteLimit - 1) {
                            addParentNotes(noteCount);
                        } else {
                            showAlert(getString(R.string.alert), getString(R.string.max_notes_message));
                        }
                    } else {
                        showAlert(getString(R.string.alert), getString(R.string.no_quick_notes_message));
                    }
                }
            }
        });
        positiveRow = new LinearLayout(this);
        positiveRow.setOrientation(LinearLayout.HORIZONTAL);
        positiveRow.setGravity(Gravity.BOTTOM | Gravity.END);
        positiveRow.addView(positiveMenuRow);

        positiveFab = new FloatingActionButton(this);
        Drawable positive_icon = getDrawable(R.drawable.ic_positive_note);
        positive_icon.setColorFilter(ContextCompat.getColor(this, R.color.colorPositive), PorterDuff.Mode.MULTIPLY);
        positiveFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.bgWhiteBlue)));
        positiveFab.setImageDrawable(positive_icon);
        positiveFab.setSize(FloatingActionButton.SIZE_MINI);
        // The mini buttons are not clickable themselves; the whole row takes the tap.
        positiveFab.setClickable(false);
        positiveLabel = new TextView(this);
        positiveLabel.setTextSize(14);
        positiveLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        positiveLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        positiveLabel.setPadding(unitSpacing, unitSpacing, unitSpacing, unitSpacing);
        TextView positiveSpace = new TextView(this);
        positiveSpace.setText("");
        positiveSpace.setPadding(0, 0, unitSpacing * 6, 0);
        positiveMenuRow.addView(positiveLabel);
        positiveMenuRow.addView(positiveSpace);
        positiveMenuRow.addView(positiveFab);

        // improvement quick notes row
        improvementMenuRow = new LinearLayout(this);
        improvementMenuRow.setOrientation(LinearLayout.HORIZONTAL);
        improvementMenuRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (screenWidthDp > 720) {
            improvementMenuRow.setPadding(unitSpacing, unitSpacing, unitSpacing * 6, unitSpacing * 2);
        } else {
            improvementMenuRow.setPadding(unitSpacing, 0, unitSpacing * 4, unitSpacing * 2);
        }
        improvementMenuRow.setClipToPadding(false);
        improvementMenuRow.setClipChildren(false); // permit overdraw for shadow
        improvementMenuRow.setClickable(false);
        improvementMenuRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                if (improvementQuickCount > 0) {
                    if (noteCount < noteLimit - 1) {
                        addImprovementNotes(noteCount);
                    } else {
                        showAlert(getString(R.string.alert), getString(R.string.max_notes_message));
                    }
                } else {
                    showAlert(getString(R.string.alert), getString(R.string.no_quick_notes_message));
                }
            }
        });
        improvementRow = new LinearLayout(this);
        improvementRow.setOrientation(LinearLayout.HORIZONTAL);
        improvementRow.setGravity(Gravity.BOTTOM | Gravity.END);
        improvementRow.addView(improvementMenuRow);

        improvementFab = new FloatingActionButton(this);
        Drawable improvement_icon = getDrawable(R.drawable.ic_negative_note);
        improvement_icon.setColorFilter(Color.rgb(206, 65, 59), PorterDuff.Mode.MULTIPLY);
        improvementFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.bgWhiteBlue)));
        improvementFab.setImageDrawable(improvement_icon);
        improvementFab.setSize(FloatingActionButton.SIZE_MINI);
        improvementFab.setClickable(false);
        improvementLabel = new TextView(this);
        improvementLabel.setTextSize(14);
        improvementLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        improvementLabel.setText(improvementTitle);
        improvementLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        improvementLabel.setPadding(unitSpacing, unitSpacing, unitSpacing, unitSpacing);
        TextView improvementSpace = new TextView(this);
        improvementSpace.setText("");
        improvementSpace.setPadding(0, 0, unitSpacing * 6, 0);
        improvementMenuRow.addView(improvementLabel);
        improvementMenuRow.addView(improvementSpace);
        improvementMenuRow.addView(improvementFab);

        // neutral quick notes row
        neutralMenuRow = new LinearLayout(this);
        neutralMenuRow.setOrientation(LinearLayout.HORIZONTAL);
        neutralMenuRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (screenWidthDp > 720) {
            neutralMenuRow.setPadding(unitSpacing, unitSpacing, unitSpacing * 6, unitSpacing * 2);
        } else {
            neutralMenuRow.setPadding(unitSpacing, 0, unitSpacing * 4, unitSpacing * 2);
        }
        neutralMenuRow.setClipToPadding(false);
        neutralMenuRow.setClipChildren(false);  // permit overdraw for shadow
        neutralMenuRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                if (neutralQuickCount > 0) {
                    if (noteCount < noteLimit - 1) {
                        addNeutralNotes(noteCount);
                    } else {
                        showAlert(getString(R.string.alert), getString(R.string.max_notes_message));
                    }
                } else {
                    showAlert(getString(R.string.alert), getString(R.string.no_quick_notes_message));
                }

            }
        });
        neutralRow = new LinearLayout(this);
        neutralRow.setOrientation(LinearLayout.HORIZONTAL);
        neutralRow.setGravity(Gravity.BOTTOM | Gravity.END);
        neutralRow.addView(neutralMenuRow);

        neutralFab = new FloatingActionButton(this);

        Drawable neutral_icon = getDrawable(R.drawable.ic_neutral_note);
        neutral_icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);

        neutralFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.bgWhiteBlue)));
        neutralFab.setImageDrawable(neutral_icon);
        neutralFab.setSize(FloatingActionButton.SIZE_MINI);
        neutralFab.setClickable(false);
        neutralLabel = new TextView(this);
        neutralLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        neutralLabel.setTextSize(14);
        neutralLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        // Caps the neutral label at two thirds of the screen width so a long custom title wraps
        // instead of pushing the button off screen.
        neutralLabel.setMaxWidth(screenWidth * 2 / 3);
        neutralLabel.setPadding(unitSpacing, unitSpacing, unitSpacing, unitSpacing);
        TextView neutralSpace = new TextView(this);
        neutralSpace.setText("");
        neutralSpace.setPadding(0, 0, unitSpacing * 6, 0);
        neutralMenuRow.addView(neutralLabel);
        neutralMenuRow.addView(neutralSpace);
        neutralMenuRow.addView(neutralFab);

        // Rows stack top to bottom as neutral, improvement, positive and the main button, and
        // gravity bottom-end places them in the lower right corner.
        menuContainer = findViewById(R.id.edit_panel);
        menuContainer.setOrientation(LinearLayout.VERTICAL);
        menuContainer.setGravity(Gravity.BOTTOM | Gravity.END);
        menuContainer.setClipToPadding(false);
        menuContainer.setClipChildren(false);  // permit overdraw for shadow
        // While the menu is open a tap outside the rows closes it; the container is otherwise
        // unclickable so taps reach the notes beneath.
        menuContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuOpen) {
                    menuOpen = false;
                    hideMenu();
                }
            }
        });
        menuContainer.setClickable(false);
        menuContainer.addView(neutralRow);
        menuContainer.addView(improvementRow);
        menuContainer.addView(positiveRow);
        menuContainer.addView(mainLayout);

        // The quick-note rows start hidden, leaving only the main button.
        neutralRow.setVisibility(View.INVISIBLE);
        improvementRow.setVisibility(View.INVISIBLE);
        positiveRow.setVisibility(View.INVISIBLE);
        clearLabel.setVisibility(View.GONE);

        // Second restore of the saved log type, now that the views exist; onStart then selects the
        // matching toggle button or tab.
        if (savedInstanceState != null) {
            logType = savedInstanceState.getInt("logTypeInt");
            Log.e("TNOTES", "restore: " + logType);
        }

        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Horizontal row (photo + content) for large screens
        LinearLayout topRow = new LinearLayout(this);
        topRow.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.TOP);

        // Narrow layout: everything, header included, scrolls together and the ScrollListener
        // fades the header.
        if (screenWidthDp < 900) {
            // Vertical stacking for phones
            topAlignLayout.addView(dateSelectLayout);
            topAlignLayout.addView(scoreLayout);
            contentColumn.addView(photoColumn);
            contentColumn.addView(classNameLayout);
            contentColumn.addView(topAlignLayout);
            // small tablets
            if (screenWidthDp >= 600) {
                contentColumn.addView(toggleGroup);
            }
            contentColumn.addView(notesColumn);
            // everything scrolls together
            scrollView.addView(contentColumn);
            rootLayout.addView(scrollView);

            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollListener());

        } else {
            // Side-by-side for large screens

            photoColumn.setLayoutParams(new LinearLayout.LayoutParams(
                    screenWidth / 3,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));

            topRow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));

            scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));

            contentColumn.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));

            // Wide layout: the photo column takes a third of the width on the left; on the right
            // the class name, range, score and toggle stay fixed and only the notes scroll.
            topRow.addView(photoColumn);

            topAlignLayout.addView(dateSelectLayout);
            topAlignLayout.addView(scoreLayout);
            contentColumn.addView(classNameLayout);
            contentColumn.addView(topAlignLayout);
            contentColumn.addView(toggleGroup);
            contentColumn.addView(scrollView);

            // column to center the notes horizontally
            LinearLayout centerWrapper = new LinearLayout(this);
            centerWrapper.setOrientation(LinearLayout.VERTICAL);
            centerWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
            centerWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));
            centerWrapper.addView(notesColumn);

            scrollView.addView(centerWrapper);

            topRow.addView(contentColumn);

            rootLayout.addView(topRow);

        }

        // Computes the real range from the stored rangeType, now that rangeButton exists for the
        // label below.
        updateDateRange();

        // set date range button based on what was loaded in startup
        if (rangeType.equals("Today")) {
            rangeButton.setText(getString(R.string.today));
        } else if (rangeType.equals("Week")) {
            rangeButton.setText(getString(R.string._week));
        } else if (rangeType.equals("Month")) {
            rangeButton.setText(getString(R.string._month));
        } else if (rangeType.equals("LastMonth")) {
            rangeButton.setText(getString(R.string.lastMonth));
        } else if (rangeType.equals("Custom")) {
            // A custom range shows both ends as "d MMM", such as "3 Feb - 10 Feb".
            SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM", Locale.getDefault());
            String dateString1 = dateFormatter.format(new Date(rangeStart));
            String dateString2 = dateFormatter.format(new Date(rangeEnd));
            rangeButton.setText(dateString1 + " - " + dateString2);
        } else {
            rangeButton.setText(getString(R.string.all));
        }

    }

    /**
     * Items come from menu_log_ui; onPrepareOptionsMenu adjusts them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_log_ui, menu);
        return true;
    }

    /**
     * Handles toolbar items. Premium items show the purchase dialog to free users, and the
     * single-student PDF items are limited to class slot 0 for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.action_all_classes_pdf: {
                showAllClassesPdf("view");
                break;
            }
            case R.id.action_create_pdf: {
                if (!isPremium && !isUnlocked) {
                    showPurchaseDialog(getString(R.string.alert), getString(R.string.class_pdf_premium));
                    break;
                }
                showDeleteStudentPdfDialog();
                break;
            }
            case R.id.action_view_pdf: {
                if (currentPeriod != 0 && !isUnlocked && !isPremium) {
                    showAlert(getString(R.string.alert), getString(R.string.pdf_not_allowed_free));
                    break;
                }
                // A PDF is made only when at least one note lies in the range.
                if (hasNotesInRange()) {
                    showStudentPdf("view");
                } else {
                    showAlert(getString(R.string.alert), getString(R.string.no_notes));
                }
                break;
            }
            case R.id.action_bulk_email: {
                if (!isPremium && !isUnlocked) {
                    showPurchaseDialog(getString(R.string.alert), getString(R.string.bulk_email_premium));
                    break;
                }
                // Bulk e-mail needs a chosen Google account; without one the user is offered the
                // bulk e-mail settings screen.
                if (gmailCredential.getSelectedAccount() != null) {
                    showExportOptions();
                } else {
                    showBulkEmailDialog(getString(R.string.alert), getString(R.string.no_gmail_account));
                }
                break;
            }
            case R.id.action_email_pdf: {
                if (currentPeriod != 0 && !isUnlocked && !isPremium) {
                    showAlert(getString(R.string.alert), getString(R.string.pdf_not_allowed_free));
                    break;
                }
                if (hasNotesInRange()) {
                    showStudentPdf("email");
                } else {
                    showAlert(getString(R.string.alert), getString(R.string.no_notes));
                }
                break;
            }
            case R.id.action_view_help: {
                if (!helpOverlayVisible) {
                    showHelpOverlay();
                } else {
                    helpOverlayVisible = false;
                    helpOverlay.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.action_settings: {
                // Coming back from settings runs onStart again, which reads the quick notes and
                // titles anew.
                Intent intent = new Intent(this, SettingsQuickNotes.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adjusts the items each time the menu is prepared; selectStudent calls invalidateOptionsMenu
     * so the all-classes title follows the student.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // hide e-mail sharing in the Amazon variant
        MenuItem shareItem = menu.findItem(R.id.action_bulk_email);
        // Bulk e-mail is hidden for the one market value tested here, passed in at launch.
        if (market.equals("Amazon")) {
            shareItem.setVisible(false);
        }

        MenuItem helpItem = menu.findItem(R.id.action_view_help);
        MenuItem shareSub = menu.findItem(R.id.action_share);
        MenuItem settingsItem = menu.findItem(R.id.action_settings);

        // The all-classes item is offered to paid users unless the student is in exactly one
        // class, and is titled with the student's name.
        if (matchingClassCount != 1 && (isPremium || isUnlocked)) {
            menu.findItem(R.id.action_all_classes_pdf).setTitle(getString(R.string.all_classes_prefix) + " " + studentInfo[currentStudent][0] + " " + studentInfo[currentStudent][1]);
        } else {
            menu.findItem(R.id.action_all_classes_pdf).setVisible(false);
        }

        // mark premium menu items in the free version
        if (!isPremium && !isUnlocked) {
            // Free users see these premium items in the accent color.
            MenuItem deletePdfItem = menu.findItem(R.id.action_create_pdf);
            SpannableString s = new SpannableString(getString(R.string.view_class_pdf));
            s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), 0, s.length(), 0);
            deletePdfItem.setTitle(s);

            MenuItem bulkEmailItem = menu.findItem(R.id.action_bulk_email);
            SpannableString s2 = new SpannableString(getString(R.string.bulk_email_free_title));
            s2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), 0, s2.length(), 0);
            bulkEmailItem.setTitle(s2);
        }

        Drawable d = helpItem.getIcon();
        PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
        d.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), mode);

        shareSub.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), mode);

        settingsItem.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), mode);

        return true;
    }

    /**
     * Saves the two values onCreate restores: currentStudent and logType.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("currentStudent", currentStudent);
        outState.putInt("logTypeInt", logType);
        Log.e("TNOTES", "save: " + logType);
    }

    /**
     * Runs at launch and each time the activity comes back to the foreground, so changes made in
     * settings screens (type titles, quick notes, Gmail account, unlock state) are picked up
     * before the student is reloaded.
     */
    @Override
    protected void onStart() {
        super.onStart();

        GlobalVar globalVariable = (GlobalVar) getApplicationContext();
        isUnlocked = globalVariable.isFeatureEnabled();

        positiveTitle = prefs.getString("positiveTitle", getString(R.string.positive));
        improvementTitle = prefs.getString("improvementTitle", getString(R.string.needsWork));
        neutralTitle = prefs.getString("neutralTitle", getString(R.string.neutral));

        positiveLabel.setText(positiveTitle);
        improvementLabel.setText(improvementTitle);
        neutralLabel.setText(neutralTitle);

        // With a stored account name the Gmail client is rebuilt for it; without one gmailService
        // keeps its earlier value, null on first start.
        String value = prefs.getString("GmailAccountName", null);
        gmailAccountNameValue = value;

        // send via Gmail API when an account was chosen
        if (value != null) {
            gmailCredential.setSelectedAccountName(value);
            gmailService = new Gmail.Builder(
                    httpTransport, jsonFactory, gmailCredential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
        }

        // load quick notes
        loadQuickNotes();
        // The e-mail fields are copied before any chooser reads them; selectStudent repeats this
        // step.
        studentEmail = studentInfo[currentStudent][3];
        parentEmail1 = studentInfo[currentStudent][4];
        parentEmail2 = studentInfo[currentStudent][5];

        // Reloads the log from storage each time, so entries changed elsewhere appear.
        loadStudent(currentStudent);

        if (nameOrder) {
            studentNameView.setText(studentInfo[currentStudent][0] + " " + studentInfo[currentStudent][1]);
        } else {
            studentNameView.setText(studentInfo[currentStudent][1] + ", " + studentInfo[currentStudent][0]);
        }
        studentClassView.setText(studentInfo[currentStudent][2]);

        // Class matches drive the all-classes PDF and its menu item.
        findStudentClassIndexes();
        // Selects whichever log selector this width shows, so it matches logType.
        if (screenWidthDp >= 600) {
            // select the toggle button matching the restored log type
            if (logType == 0) {
                toggleGroup.check(1);
                Log.e("TNOTES", "set 0 toggle");
            } else {
                toggleGroup.check(2);
                Log.e("TNOTES", "set 1 toggle");
            }
        } else {
            // select the bottom bar item matching the restored log type
            if (logType == 0) {
                bottomNav.setSelectedItemId(R.id.bottom_nav_student);
                Log.e("TNOTES", "set 0 bar");
            } else {
                bottomNav.setSelectedItemId(R.id.bottom_nav_parent);
                Log.e("TNOTES", "set 1 bar");
            }
        }
    }

    /**
     * Appends each checked parent quick note to the parent log with the current time; parent
     * entries carry no type, and the title format receives an empty string where the type name
     * would go.
     */
    public void addParentNotes(final int idx) {
        final String[] items = new String[parentQuickCount];
        final boolean[] checks = new boolean[parentQuickCount];
        for (int i = 0; i < parentQuickCount; i++) {
            items[i] = parentQuickNotes[i].replace("#!", ",").replace("|", "\n");
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(String.format(getString(R.string.quick_notes_title_format), ""));
        builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    checks[which] = true;
                } else {
                    checks[which] = false;
                }
            }
        });
        builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // add all checked notes
                for (int k = 0; k < parentQuickCount; k++) {
                    if (checks[k]) {
                        noteTexts[logType][noteCount] =
                                items[k].replace(",", "#!").replace("\n", "|");
                        parentNoteTotal++;

                        Calendar calendar = Calendar.getInstance();
                        noteDates[logType][noteCount] = calendar.getTimeInMillis();

                        noteCount++;
                    }
                }

                // update line items
                sortNotesByDate();
                saveNotes();
                refreshNoteList();
                updateCounts();

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Appends each checked positive quick note with type "P".
     */
    public void addPositiveNotes(final int idx) {
        final String[] items = new String[positiveQuickCount];
        final boolean[] checks = new boolean[positiveQuickCount];
        for (int i = 0; i < positiveQuickCount; i++) {
            items[i] = positiveQuickNotes[i].replace("#!", ",").replace("|", "\n");
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(String.format(getString(R.string.quick_notes_title_format), positiveTitle));
        builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    checks[which] = true;
                } else {
                    checks[which] = false;
                }
            }
        });
        builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // add all checked notes
                for (int k = 0; k < positiveQuickCount; k++) {
                    if (checks[k]) {
                        noteTexts[logType][noteCount] =
                                items[k].replace(",", "#!").replace("\n", "|");
                        if (logType == 0) {
                            studentNoteTotal++;
                        } else {
                            parentNoteTotal++;
                        }

                        Calendar calendar = Calendar.getInstance();
                        noteDates[logType][noteCount] = calendar.getTimeInMillis();
                        noteTypes[noteCount] = "P";
                        noteCount++;
                    }
                }

                // update line items
                sortNotesByDate();
                saveNotes();
                refreshNoteList();
                updateCounts();

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Dialog for picking custom start and end dates. Picks go to customStart and customEnd through
     * showDatePicker, and only Save copies them into the range, stores "Custom" with both bounds,
     * recomputes counts and redraws.
     */
    public void showCustomRangeDialog() {   // Used by select date range
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM", Locale.getDefault());
        customStart = rangeStart;
        customEnd = rangeEnd;
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int labelWidth = (int) (scale * 140);
        LinearLayout startLayout = new LinearLayout(this);
        startLayout.setOrientation(LinearLayout.HORIZONTAL);
        startLayout.setPadding(unitSpacing * 2, unitSpacing * 2, unitSpacing, unitSpacing);
        TextView startLabel = new TextView(this);
        startLabel.setText(getString(R.string.start_date) + ":");
        startLabel.setWidth(labelWidth);
        startLabel.setPadding(unitSpacing, unitSpacing, unitSpacing * 4, unitSpacing);
        startLabel.setTextSize(16);
        startDateView = new TextView(this);
        startDateView.setText(getString(R.string.select));
        startDateView.setPadding(unitSpacing, unitSpacing, unitSpacing, unitSpacing);
        startDateView.setTextColor(ContextCompat.getColor(this, R.color.colorPositive));
        startDateView.setTextSize(16);
        startDateView.setText(dateFormatter.format(new Date(rangeStart)));
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dateTarget tells the shared picker callback which field to set, and the calendar
                // is seeded with the current bound.
                dateTarget = "startDate";
                calendar.setTimeInMillis(rangeStart);
                showDatePicker();
            }
        });
        startLayout.addView(startLabel);
        startLayout.addView(startDateView);
        LinearLayout endLayout = new LinearLayout(this);
        endLayout.setOrientation(LinearLayout.HORIZONTAL);
        endLayout.setPadding(unitSpacing * 2, unitSpacing, unitSpacing, unitSpacing);
        TextView endLabel = new TextView(this);
        endLabel.setText(getString(R.string.end_date) + ":");
        endLabel.setWidth(labelWidth);
        endLabel.setPadding(unitSpacing, unitSpacing, unitSpacing * 4, unitSpacing);
        endLabel.setTextSize(16);
        endDateView = new TextView(this);
        endDateView.setText(getString(R.string.select));
        endDateView.setWidth(labelWidth);
        endDateView.setPadding(unitSpacing, unitSpacing, unitSpacing, unitSpacing);
        endDateView.setTextColor(ContextCompat.getColor(this, R.color.colorPositive));
        endDateView.setTextSize(16);
        endDateView.setText(dateFormatter.format(new Date(rangeEnd)));
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateTarget = "endDate";
                calendar.setTimeInMillis(rangeEnd);
                showDatePicker();
            }
        });
        endLayout.addView(endLabel);
        endLayout.addView(endDateView);
        layout.addView(startLayout);
        layout.addView(endLayout);
        // Not cancelable by tapping outside, so a pending pick is either saved or dismissed
        // explicitly.
        alertDialogBuilder.setTitle(getString(R.string.enter_range)).setView(layout).setCancelable(false)
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rangeType = "Custom";
                        rangeStart = customStart;
                        rangeEnd = customEnd;
                        String startDateString = dateFormatter.format(new Date(customStart));
                        String endDateString = dateFormatter.format(new Date(customEnd));
                        rangeButton.setText(startDateString + " - " + endDateString);
                        prefsEditor.putString("rangeType", rangeType);
                        prefsEditor.putLong("customStartDate", rangeStart);
                        prefsEditor.putLong("customEndDate", rangeEnd);
                        prefsEditor.commit();
                        // updateDateRange is not needed here because the bounds were set directly
                        // above.
                        updateCounts();
                        // Redraw log for current student
                        rebuildNoteViews();
                    }
                })
                .setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        androidx.appcompat.app.AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Popup of the six ranges with item ID equal to position. Each fixed choice stores rangeType,
     * recomputes the bounds, then counts and redraws; Custom opens its own dialog instead.
     */
    public void selectRangePopup(final View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        final String[] items = new String[6];
        items[0] = getString(R.string.today);
        items[1] = getString(R.string._week);
        items[2] = getString(R.string._month);
        items[3] = getString(R.string.lastMonth);
        items[4] = getString(R.string.all);
        items[5] = getString(R.string.custom);
        for (int i = 0; i < 6; i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, items[i]);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    rangeButton.setText(items[item.getItemId()]);
                    rangeType = "Today";
                    prefsEditor.putString("rangeType", rangeType);
                    prefsEditor.commit();
                    // Bounds are recomputed before updateCounts and rebuildNoteViews because both
                    // filter by them.
                    updateDateRange();
                    updateCounts();
                    // display notes based on new range
                    rebuildNoteViews();
                }
                if (item.getItemId() == 1) {
                    rangeButton.setText(items[item.getItemId()]);
                    rangeType = "Week";
                    prefsEditor.putString("rangeType", rangeType);
                    prefsEditor.commit();
                    updateDateRange();
                    updateCounts();
                    // display notes based on new range
                    rebuildNoteViews();
                }
                if (item.getItemId() == 2) {
                    rangeButton.setText(items[item.getItemId()]);
                    rangeType = "Month";
                    prefsEditor.putString("rangeType", rangeType);
                    prefsEditor.commit();
                    updateDateRange();
                    updateCounts();
                    // display notes based on new range
                    rebuildNoteViews();
                }
                if (item.getItemId() == 3) {
                    rangeButton.setText(items[item.getItemId()]);
                    rangeType = "LastMonth";
                    prefsEditor.putString("rangeType", rangeType);
                    prefsEditor.commit();
                    updateDateRange();
                    updateCounts();
                    // display notes based on new range
                    rebuildNoteViews();
                }
                if (item.getItemId() == 4) {
                    rangeButton.setText(items[item.getItemId()]);
                    rangeType = "All";
                    prefsEditor.putString("rangeType", rangeType);
                    prefsEditor.commit();
                    updateDateRange();
                    updateCounts();
                    // display notes based on new range
                    rebuildNoteViews();
                }
                if (item.getItemId() == 5) {
                    showCustomRangeDialog();
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Lists the class's students by position, named per nameOrder, and switches to the chosen one.
     */
    public void selectStudent(View view) {     // Attached to student name in title panel
        PopupMenu popupMenu = new PopupMenu(this, view);
        for (int i = 0; i < studentCount; i++) {
            if (nameOrder) {
                popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, studentInfo[i][0] + " " + studentInfo[i][1]);
            } else {
                popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, studentInfo[i][1] + ", " + studentInfo[i][0]);
            }
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item ID is the studentInfo row.
                currentStudent = item.getItemId();
                // Class matches are found before invalidateOptionsMenu so the rebuilt menu
                // reflects the new student.
                findStudentClassIndexes();
                invalidateOptionsMenu();
                studentEmail = studentInfo[currentStudent][3];
                parentEmail1 = studentInfo[currentStudent][4];
                parentEmail2 = studentInfo[currentStudent][5];
                loadStudent(currentStudent);
                updateCounts();
                // display notes based on new range
                rebuildNoteViews();

                if (nameOrder) {
                    studentNameView.setText(studentInfo[currentStudent][0] + " " + studentInfo[currentStudent][1]);
                } else {
                    studentNameView.setText(studentInfo[currentStudent][1] + ", " + studentInfo[currentStudent][0]);
                }
                studentClassView.setText(studentInfo[currentStudent][2]);

                scrollToCurrentNote();

                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Plain message dialog with a single dismiss button.
     */
    public void showAlert(String title, String message) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        androidx.appcompat.app.AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Explains that no Gmail account is set and offers to open SettingsBulkEmailOptions with the
     * same scale and device extras.
     */
    public void showBulkEmailDialog(String title, String message) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.gmail_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // launch bulk email settings
                        Intent emailIntent = new Intent(LogUI.this, SettingsBulkEmailOptions.class);
                        emailIntent.putExtra("scale", scale);
                        emailIntent.putExtra("deviceType", deviceType);
                        startActivity(emailIntent);
                    }
                })
                .setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        androidx.appcompat.app.AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Callback through which DateDialogFragment hands back the chosen date; the values go straight
     * into Calendar.set, so the month is 0-based.
     */
    public interface DateSetListener {
        void onDateSet(int year, int month, int day);
    }

    /**
     * Shows DateDialogFragment seeded from the shared calendar; the listener applies the picked
     * date according to dateTarget.
     */
    public void showDatePicker() {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        dateDialog = DateDialogFragment.newInstance(this,
                new DateSetListener() {
                    // handled makes each dialog apply at most one date, even if onDateSet is
                    // called again.
                    boolean handled = false;

                    // called when the date is set
                    @Override
                    public void onDateSet(int y, int m, int d) {
                        if (!handled) {
                            final Calendar calendar = Calendar.getInstance();
                            if (dateTarget.equals("notes")) {
                                calendar.set(y, m, d);
                                // The "notes" branch sets the date of slot currentNote; a slot
                                // equal to the active total counts as new, so the total and
                                // noteCount both grow.
                                noteDates[logType][currentNote] = calendar.getTimeInMillis();
                                if (logType == 0) {
                                    if (currentNote == studentNoteTotal) {
                                        studentNoteTotal++;
                                        noteCount++;
                                    }
                                } else {
                                    if (currentNote == parentNoteTotal) {
                                        parentNoteTotal++;
                                        noteCount++;
                                    }
                                }
                                // update line items
                                sortNotesByDate();
                                saveNotes();
                                refreshNoteList();
                                updateCounts();
                            }
                            if (dateTarget.equals("startDate")) {
                                // Start dates begin at 00:00:00 of the chosen day; the
                                // milliseconds keep whatever the fresh calendar had.
                                calendar.set(y, m, d, 0, 0, 0);
                                customStart = calendar.getTimeInMillis();
                                String dateString = new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(customStart));
                                startDateView.setText(dateString);
                            }
                            if (dateTarget.equals("endDate")) {
                                calendar.set(y, m, d, 0, 0, 0);
                                // End dates are set to 23:00 of the chosen day; picking 5 March
                                // gives 5 March 23:00:00, so notes before that hour still fall
                                // inside.
                                customEnd = calendar.getTimeInMillis() + 23L * 60 * 60 * 1000;
                                String dateString = new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(customEnd));
                                endDateView.setText(dateString);
                            }
                            handled = true;
                        }
                    }
                }, calendar);
        dateDialog.show(transaction, "DateDialogFragmentForLogUI");
    }

    /**
     * Offers the in-app purchase screen, passing scale, device type and market.
     */
    public void showPurchaseDialog(String title, String message) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.viewInApp), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // launch in-app purchase screen
                        Intent purchaseIntent = new Intent(LogUI.this, SettingsInAppPurchase.class);
                        purchaseIntent.putExtra("scale", scale);
                        purchaseIntent.putExtra("deviceType", deviceType);
                        purchaseIntent.putExtra("market", market);
                        startActivity(purchaseIntent);
                    }
                })
                .setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        androidx.appcompat.app.AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Single hook after a log switch or a student load; it only refreshes the list.
     */
    public void refreshAfterToggle() {
        refreshNoteList();
    }

    /**
     * Bubble sort of the active log by stamp, moving text, and type for the student log, with each
     * stamp so entries stay together; it ends by redrawing the list. Worked example: stamps 30,
     * 10, 20 become 10, 20, 30 after one pass, and a second pass with no swaps ends the loop. Only
     * strictly greater pairs swap, so equal stamps keep their order.
     */
    public void sortNotesByDate() {     // Used by showNoteDialog

        // Bubble sort the notes by ascending timestamp
        boolean sorted = false;
        long tempStamp;
        String tempText;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < noteCount - 1; i++) {
                if (noteDates[logType][i] > noteDates[logType][i + 1]) {
                    // swap values
                    tempStamp = noteDates[logType][i];
                    tempText = noteTexts[logType][i];
                    noteDates[logType][i] = noteDates[logType][i + 1];
                    noteTexts[logType][i] = noteTexts[logType][i + 1];
                    noteDates[logType][i + 1] = tempStamp;
                    noteTexts[logType][i + 1] = tempText;
                    if (logType == 0) {
                        // note types only exist for student notes
                        String tempType = noteTypes[i];
                        noteTypes[i] = noteTypes[i + 1];
                        noteTypes[i + 1] = tempType;
                    }
                    sorted = false;
                }
            }
        }

        // display notes in the new order
        refreshNoteList();
    }

    /**
     * Adds a full-screen tinted overlay holding the help text on top of the content; a tap on it
     * hides it, as does the help menu item.
     */
    public void showHelpOverlay() {
        helpOverlayVisible = true;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        helpOverlay = new LinearLayout(this);
        helpOverlay.setOrientation(LinearLayout.VERTICAL);
        helpOverlay.setBackgroundColor(getResources().getColor(R.color.highlight));  // Semi-transparent
        helpOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpOverlay.setVisibility(View.GONE);
                helpOverlayVisible = false;
            }
        });

        // Responsive margins based on screen size
        int textSize;
        // Side padding grows with screen width: a fifth of the width above 1000 dp, a twentieth
        // above 750 dp, two spacing units otherwise.
        if (screenWidthDp > 1000) {
            helpOverlay.setPadding(screenWidth / 5, unitSpacing * 10, screenWidth / 5, unitSpacing);
            textSize = 18;
        } else if (screenWidthDp > 750) {
            helpOverlay.setPadding(screenWidth / 20, unitSpacing * 10, screenWidth / 20, unitSpacing);
            textSize = 16;
        } else {
            helpOverlay.setPadding(unitSpacing * 2, unitSpacing * 10, unitSpacing * 2, unitSpacing);
            textSize = 14;
        }

        LinearLayout horizontalLayout = new LinearLayout(this);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setGravity(Gravity.CENTER);

        // Calculate margins based on scale factor
        int margin = (int) (scale * 10);

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.help));
        textView.setTextSize(textSize);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.START);
        textView.setPadding(margin * 2, margin, margin, margin);

        // Add views to the layouts
        horizontalLayout.addView(textView);
        helpOverlay.addView(horizontalLayout);

        // Add the overlay to the content view
        addContentView(helpOverlay, layoutParams);
    }

    /**
     * Background sender for the bulk export: shows a spinner, then for each student whose page had
     * notes and whose per-student PDF exists, sends it through the Gmail API to the chosen
     * recipients. It needs gmailService and gmailAccountNameValue from onStart and the
     * pageHasNotes flags from the PDF build; a failed send is printed and the loop moves on.
     */
    class NoteExportTask extends AsyncTask<String, String, String> {
        /**
         * The spinner is not cancelable and closes only in onPostExecute.
         */
        ProgressDialog progressDialog = new ProgressDialog(LogUI.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.email_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Runs off the main thread, as the blocking Gmail calls require, and reads the activity's
         * fields directly.
         */
        @Override
        protected String doInBackground(String... args) {

            // One timestamp for the whole batch, added to every message body.
            SimpleDateFormat sDateFormat = new SimpleDateFormat("d-MMM-yyyy hh:mm", Locale.getDefault());
            String dateTimeValue = sDateFormat.format(new Date(System.currentTimeMillis()));

            String path = getExternalFilesDir(null).toString();

            String periodName = classNames[currentPeriod].replaceAll("[\\\\/?:\"*><|]", "-");

            // send every student's pdf that contains notes
            for (int index = 0; index < studentCount; index++) {
                // Students with no note in range are skipped.
                if (pageHasNotes[index]) {
                    String subject = classNames[currentPeriod];
                    String body;
                    if (logType == 0) {
                        body = getString(R.string.bulk_body_student) + " " + studentInfo[index][0] + " " + studentInfo[index][1] + "\n\n" + dateTimeValue;
                    } else {
                        body = getString(R.string.bulk_body_parent) + " " + studentInfo[index][0] + " " + studentInfo[index][1] + "\n\n" + dateTimeValue;
                    }
                    String sanitizedLast = studentInfo[index][0].replaceAll("[\\\\/?:\"*><|]", "-");
                    String sanitizedFirst = studentInfo[index][1].replaceAll("[\\\\/?:\"*><|]", "-");
                    String sanitizedID = studentInfo[index][2].replaceAll("[\\\\/?:\"*><|]", "-");

                    // Same name scheme as loadPdfPage, with the ID and the "_StudentNotes" or
                    // "_ParentNotes" suffix.
                    String attachPath = path + "/PDF/" + sanitizedLast + "_" + sanitizedFirst + "_" + sanitizedID + "_" + periodName;

                    if (logType == 0) {
                        attachPath += "_StudentNotes.pdf";
                    } else {
                        attachPath += "_ParentNotes.pdf";
                    }

                    if (new File(attachPath).exists()) {
                        // Each address is used only if it passes isValidEmail, so blank columns
                        // send nothing.
                        if (sendToStudent && isValidEmail(studentInfo[index][3])) {
                            try {
                                String user = gmailAccountNameValue;
                                sendMessage(gmailService, user, buildEmail(studentInfo[index][3], user, subject, body, attachPath));
                            } catch (MessagingException | IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Parents get separate messages, one per valid address.
                        if (sendToParents) {
                            if (isValidEmail(studentInfo[index][4])) {
                                try {
                                    String user = gmailAccountNameValue;
                                    sendMessage(gmailService, user, buildEmail(studentInfo[index][4], user, subject, body, attachPath));
                                } catch (MessagingException | IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (isValidEmail(studentInfo[index][5])) {
                                try {
                                    String user = gmailAccountNameValue;
                                    sendMessage(gmailService, user, buildEmail(studentInfo[index][5], user, subject, body, attachPath));
                                } catch (MessagingException | IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after every send and closes the spinner.
         */
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
        }
    }
}
