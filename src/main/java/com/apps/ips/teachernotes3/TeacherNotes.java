/*
 * Main screen of a classroom notes app: it shows the students of the current class period as rows,
 * each with a photo or initials, a name, a log button and a score icon, and it appends notes to
 * the rows the teacher selects. Class lists, per-student notes, quick-note templates and settings
 * all live in one SharedPreferences store as comma-separated strings, which the load methods parse
 * into parallel name arrays indexed by row. onStart reads the date range, class names, current
 * period and quick notes. onResume then loads the period's students and runs rebuildGrid,
 * recomputeScores, refreshScoreIcons and refreshPhotos, the same sequence that sorting, seeding
 * and class switching repeat. Row views are built once in onCreate for maxStudents rows and
 * re-attached on each rebuild, and onPause writes a dated local backup that an AsyncTask uploads
 * to Dropbox or Drive.
 */
package com.apps.ips.teachernotes3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import app.notes.NotesBackup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class TeacherNotes extends AppCompatActivity {
    /**
     * When true, class switching is unlocked and onResume raises the note limit, whatever the
     * entitlement callback reports. The value is also handed to GlobalVar and passed to several
     * child screens as an extra.
     */
    boolean byPassIap = false;
    /**
     * Set only by the entitlement callback in onStart. It gates class switching, hides the upgrade
     * star and the add-student button, keeps the scroll listener from showing that button again,
     * and raises maxNotesPerStudent to 400.
     */
    boolean premium = false;
    /**
     * When true, onStart runs seedSampleStudents on every start, which rewrites period 0's student
     * list, ten student records and eight photo files.
     */
    boolean seedOnStart = false;
    /**
     * Read from the nameOrder preference in onResume. It chooses between "Given Family" and
     * "Family, Given" row labels and sets the order of the two initials shown when there is no
     * photo.
     */
    boolean firstNameFirst;
    /**
     * Selection state per row, indexed like the name arrays. The note dialogs append to every row
     * in the current class whose flag is true, and clearSelection resets the flags for the first
     * classSize rows.
     */
    boolean[] selectedFlags;

    /**
     * Compared in onStart with the stored firstRunDialog value: a stored 0 shows the first-run
     * dialog, a lower nonzero value shows the update dialog, and in both cases the stored value is
     * then raised to this one.
     */
    int firstRunVersion = 29;
    /**
     * Number of class periods the class popup lists, read from numberClassesVisible with a default
     * of 10; the popup indexes classNames up to this count.
     */
    int visibleClasses;
    int fontSize;
    /**
     * Number of students in the current period, set by loadClassStudents. Every per-row loop stops
     * at this bound, so entries beyond it in the name and view arrays are ignored.
     */
    int classSize;
    /**
     * Zero-based index of the shown class. It is part of every class-list and note key, so
     * changing it changes which preference entries are read and written.
     */
    int currentPeriod;
    /**
     * Photo cell and row height in pixels, twice the 20 dp half size computed in onCreate; at
     * density 2 it is 80 px.
     */
    int iconSize;
    int screenWidth;
    int screenHeight;
    /**
     * Window width in dp; thresholds of 600, 720, 900 and 1000 dp choose padding and column widths
     * for large screens.
     */
    int screenWidthDp;
    /**
     * Base spacing of 5 dp in pixels, multiplied throughout for padding; at density 2 it is 10 px.
     */
    int gap;
    /**
     * Fixed capacities: the row arrays hold 200 students, classNames holds 20 periods, and a
     * student may hold about 100 notes, raised to 400 with premium.
     */
    int maxStudents = 200;
    int maxClasses = 20;
    int maxNotesPerStudent = 100;
    /**
     * Scroll position at the last time the add-student button was hidden or shown; the scroll
     * listener compares the current position against it with a 40 px threshold.
     */
    int lastScrollY = 0;
    /**
     * Number of rows currently selected, recomputed by updateSelectionCount and shown as the
     * action bar title.
     */
    int selectedCount;
    /**
     * Row of the last tapped cell; when exactly one row is selected, updateSelectionCount sets it
     * to that row.
     */
    int selectedIndex;
    int prefMode = Context.MODE_PRIVATE;
    /**
     * Per-row positive percentage from recomputeScores, 0 to 100, or -1 when the row has no P or N
     * notes inside the date range.
     */
    int[] scores;

    /**
     * Ten score icons scaled to iconSize, indexed 0 to 9 in the order score_0 to score_9 are
     * loaded.
     */
    Bitmap[] scoreBitmaps;

    /**
     * Quick-note templates decoded by loadQuickNotes. Each array has 50 slots, set in onCreate,
     * and the matching count says how many are filled; the dialogs list only that many.
     */
    int pNoteCount = 0;
    int nNoteCount = 0;
    int neutralNoteCount = 0;
    String[] pNotes;
    String[] nNotes;
    String[] neutralNotes;

    /**
     * Time window in epoch milliseconds set by computeDateRange. Both ends are exclusive, so only
     * notes stamped strictly inside it count toward scores.
     */
    long rangeStartMs;
    long rangeEndMs;
    /**
     * Time of the last automatic backup, persisted as lastBackupTimeMS; onPause backs up again
     * once more than 60 minutes have passed.
     */
    long lastBackupTimeMs = 0;

    /**
     * Display density, used to turn dp sizes into pixels throughout, for example 60 dp becomes 120
     * px at density 2.
     */
    float density;

    /**
     * Store name from GlobalVar. It selects the share text and the rate-app link, and the
     * entitlement check in onStart runs only for two of its values.
     */
    String market = "";
    /**
     * "phone", "mtablet" or "ltablet" from the smallest screen dimension in onCreate; passed to
     * child screens and used to lock phones to portrait.
     */
    String deviceType;
    /**
     * classNames is indexed by period; the other three are parallel arrays indexed by row, so a
     * student is given, family and middle name at the same index.
     */
    String[] classNames;
    String[] givenNames;
    String[] familyNames;
    String[] middleNames;
    /**
     * Rating picked in the free-text note dialog: "P", "N" or empty for neutral. It becomes the
     * third field of the stored note.
     */
    String selectedRating;
    /**
     * One of Today, Week, Month, LastMonth, All or Custom, read from rangeType in onStart; any
     * other value leaves the range unchanged.
     */
    String rangeType;
    /**
     * Labels for the three rating choices, read from preferences with resource defaults; the
     * negative one is stored under improvementTitle.
     */
    String positiveTitle;
    String negativeTitle;
    String neutralTitle;
    /**
     * Serialized Dropbox credential read in onResume. onPause uploads to Dropbox whenever it is
     * non-null and tries Drive only when it is null.
     */
    String dropboxToken;
    /**
     * Name of the latest backup file, set in onPause just before an upload task is started with
     * it.
     */
    String backupFileName;

    /**
     * Only the app data scope is requested, which is why the Drive upload task searches and
     * creates everything in appDataFolder.
     */
    private static final String[] driveScopes = {DriveScopes.DRIVE_APPDATA};

    /**
     * The application object cast to GlobalVar, holding the store name and the feature and premium
     * flags shared with other screens.
     */
    GlobalVar globalVar;

    /**
     * Every read and write in this screen goes to the single UserDB store. Writes use commit,
     * which completes synchronously before the next read.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    LinearLayout rootLayout;
    /**
     * Button bar under the toolbar whose four buttons use the same widths as the row columns below
     * it, so icons line up.
     */
    LinearLayout buttonLayout;
    LinearLayout gridLayout;
    LinearLayout fabContainer;
    LinearLayout photoButton;
    LinearLayout sortButton;
    LinearLayout logButton;
    LinearLayout extraButton;
    LinearLayout upgradeLayout;
    /**
     * Transparent layer stacked over the content in a FrameLayout that holds the floating
     * add-student button; it is not clickable until something opens it.
     */
    LinearLayout overlayLayout;
    /**
     * Help overlay built by showHelpOverlay and added on top of the whole content view; tapping it
     * hides it.
     */
    LinearLayout overlayView;
    ScrollView scrollView;
    ExtendedFloatingActionButton addStudentFab;
    ImageView photoIcon;
    ImageView sortIcon;
    ImageView upgradeIcon;
    /**
     * Whether overlayLayout is acting as an open layer; hideOverlay clears it and makes the layer
     * transparent and non-clickable again.
     */
    boolean overlayOpen;

    /**
     * Per-row view parts, created once for all maxStudents rows in onCreate and re-attached by
     * rebuildGrid; row i shows whichever student the name arrays hold at index i.
     */
    FrameLayout[] cellFrames;
    ImageView[] photoViews;
    TextView[] initialViews;
    LinearLayout[] nameRows;
    TextView[] nameLabels;
    LinearLayout[] logButtons;
    ImageView[] logIcons;
    LinearLayout[] barLayouts;
    ImageView[] barImages;

    /**
     * Row containers, one per possible student, that rebuildGrid refills with the cell, name, log
     * and score views and adds to gridLayout.
     */
    LinearLayout[] rowLayouts;

    /**
     * A plain TextView acting as the class picker; a tap opens selectClassPopup only for premium
     * or bypass users and the purchase dialog otherwise.
     */
    TextView classSpinner;

    // Google Drive API
    GoogleAccountCredential driveCredential;
    /**
     * Built in onResume once a saved account name is applied to driveCredential; it stays null
     * until then.
     */
    Drive driveService;

    /**
     * Shared HTTP transport and JSON factory used to build the Drive client.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();


    /**
     * Built in onResume from the stored credential string and handed to each Dropbox upload task.
     */
    DbxCredential dropboxCredential;
    DbxClientV2 dropboxClient;

    /**
     * Contextual action bar shown while rows are selected, null when inactive. Handlers that open
     * another screen finish it first, and its destroy callback clears the selection.
     */
    ActionMode actionMode;
    ActionMode.Callback actionModeCallback;

    /**
     * Whether the help overlay is shown, used by the help menu item to toggle between showing and
     * hiding it.
     */
    boolean overlayShown;
    /**
     * Ensures the biometric screen is launched at most once per instance of this activity.
     */
    boolean fingerprintChecked = false;

    /**
     * Toggles selection of one row when its photo cell is tapped and keeps the contextual action
     * bar in step with the number of selected rows.
     */
    View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Photo cells are tagged with index + 700 in onCreate, so a tag of 703 yields row 3.
            selectedIndex = (int) v.getTag() - 700;

            if (selectedFlags[selectedIndex] == false) {
                // Select item
                int imageSize = (int) (60.0f * density + 0.5f);
                // The checkmark is drawn on a 60 dp white square with a 10 dp inset on each side;
                // at density 2 that is a 120 px square with the icon in the middle 80 px.
                int borderSize = (int) (10.0f * density);
                selectedFlags[selectedIndex] = true;
                // Initials are cleared so they do not print over the checkmark image.
                initialViews[selectedIndex].setText("");

                // Create the bitmap with border
                Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);

                // Checkmark icon
                Drawable iconDrawable = getDrawable(R.drawable.ic_fluent_checkmark_circle_32_regular);

                // Create a canvas to draw on
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(ContextCompat.getColor(TeacherNotes.this, R.color.white));  // Background color

                // Draw the original drawable within the border
                iconDrawable.setBounds(borderSize, borderSize, imageSize - borderSize, imageSize - borderSize);
                iconDrawable.draw(canvas);

                // Set the bitmap to the ImageView
                RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                // Circular cropping makes the checkmark match the round photos of other rows.
                d.setCircular(true);
                fadeInImage(getApplicationContext(), photoViews[selectedIndex], d);
                rowLayouts[selectedIndex].setBackgroundColor(ContextCompat.getColor(TeacherNotes.this, R.color.colorRowSelect));
            } else {
                // Deselect item
                selectedFlags[selectedIndex] = false;
                // Deselecting restores the row border and reloads the student's photo or initials
                // through refreshPhoto.
                rowLayouts[selectedIndex].setBackgroundResource(R.drawable.darkborder);
                refreshPhoto(selectedIndex);
            }

            // The count is recomputed from all flags before the action bar is updated, since the
            // title and the finish decision depend on it.
            updateSelectionCount();

            // The first selection starts the action bar; later taps invalidate it so
            // onPrepareActionMode runs again and reapplies the rating titles.
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback);
            } else {
                actionMode.invalidate();
            }

            // The title shows the count; when the last row is deselected the bar is finished, and
            // its destroy callback clears all flags and refreshes photos.
            if (selectedCount > 0) {
                actionMode.setTitle("" + selectedCount);
            } else {
                actionMode.finish();
                actionMode = null;
            }
        }
    };

    /**
     * Starts a fade-out on the view and sets the given drawable in the listener when it ends, so
     * the old image stays visible during the fade.
     */
    public static void fadeInImage(Context ctx, final ImageView iv, final Drawable d) {
        Animation fadeOut = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
        Animation fadeIn = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                iv.setImageDrawable(d);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                iv.setImageDrawable(d);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        iv.startAnimation(fadeOut);
    }

    /**
     * Opens a share chooser whose body text depends on the store; any market value other than the
     * three checked keeps the generic shareText body.
     */
    private void shareApp() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.shareText);

        // Later checks cannot override earlier ones because each tests a different exact market
        // value.
        if (market.equals("Google")) shareBody = getString(R.string.shareTextGoogle);
        if (market.equals("Amazon")) shareBody = getString(R.string.shareTextAmazon);
        if (market.equals("SS")) shareBody = getString(R.string.shareTextSS);

        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shareText));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareVia)));
    }

    /**
     * Long-duration toast, used for the exit message.
     */
    private void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Builds a dialog with a four-line text field and three rating labels, and on Save appends the
     * typed note with the chosen rating to every selected student in the current period.
     */
    public void showAddNoteDialog() {
        // Reset so each dialog starts as neutral, which matches the bold neutral label set up
        // below.
        selectedRating = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.addNotes));

        // get note text input
        LinearLayout popupLayout = new LinearLayout(this);
        popupLayout.setOrientation(LinearLayout.VERTICAL);

        final EditText textIn = new EditText(this);
        // Sentence capitalisation keyboard; setSingleLine(false) below allows line breaks, which
        // are escaped before saving.
        textIn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        textIn.setText("");
        textIn.setLines(4);
        textIn.setSingleLine(false);
        popupLayout.addView(textIn);

        // rating buttons
        int widthInPx = (int) (100 * density);
        // Each label acts as a radio button: its click sets selectedRating and restyles all three
        // so only the chosen one is bold and highlighted.
        final TextView tvPositive = new TextView(this); //add a TextView below the edit text
        final TextView tvNegative = new TextView(this);
        final TextView tvNeutral = new TextView(this);
        tvPositive.setText(positiveTitle);
        // Widths derive from a 100 dp base: positive and neutral get 20 px less, negative 40 px
        // more, e.g. 180, 240 and 180 px at density 2.
        tvPositive.setWidth(widthInPx - 20);
        tvPositive.setPadding(gap * 2, gap, gap * 2, gap);
        tvPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "P" is one of the two values recomputeScores counts; anything else is treated as
                // neutral.
                selectedRating = "P";
                tvPositive.setTypeface(null, Typeface.BOLD);
                tvNegative.setTypeface(null, Typeface.NORMAL);
                tvNeutral.setTypeface(null, Typeface.NORMAL);

                tvPositive.setTextColor(ContextCompat.getColor(TeacherNotes.this, R.color.white));
                tvNegative.setTextColor(Color.rgb(150, 150, 150));
                tvNeutral.setTextColor(Color.rgb(150, 150, 150));
            }
        });
        tvNegative.setText(negativeTitle);
        tvNegative.setWidth(widthInPx + 40);
        tvNegative.setPadding(gap * 2, gap, gap * 2, gap);
        tvNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "N" marks a note that counts against the student's positive percentage.
                selectedRating = "N";
                tvNegative.setTextColor(Color.rgb(206, 65, 59));
                tvPositive.setTextColor(Color.rgb(150, 150, 150));
                tvNeutral.setTextColor(Color.rgb(150, 150, 150));
                tvNegative.setTypeface(null, Typeface.BOLD);
                tvPositive.setTypeface(null, Typeface.NORMAL);
                tvNeutral.setTypeface(null, Typeface.NORMAL);
            }
        });
        tvNeutral.setText(neutralTitle);
        tvNeutral.setWidth(widthInPx - 20);
        tvNeutral.setPadding(gap * 2, gap, gap * 2, gap);
        tvNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neutral is stored as an empty rating field and is ignored when scores are
                // computed.
                selectedRating = "";
                tvNeutral.setTypeface(null, Typeface.BOLD);
                tvPositive.setTypeface(null, Typeface.NORMAL);
                tvNegative.setTypeface(null, Typeface.NORMAL);

                tvNeutral.setTextColor(ContextCompat.getColor(TeacherNotes.this, R.color.darkblue));
                tvPositive.setTextColor(Color.rgb(150, 150, 150));
                tvNegative.setTextColor(Color.rgb(150, 150, 150));
            }
        });

        // Initial styling shows neutral as the selected choice, in step with selectedRating being
        // empty.
        tvNeutral.setTypeface(null, Typeface.BOLD);
        tvPositive.setTypeface(null, Typeface.NORMAL);
        tvNegative.setTypeface(null, Typeface.NORMAL);

        tvNeutral.setTextColor(Color.rgb(200, 200, 200));
        tvPositive.setTextColor(Color.rgb(150, 150, 150));
        tvNegative.setTextColor(Color.rgb(150, 150, 150));

        LinearLayout ratingLayout = new LinearLayout(this);
        ratingLayout.setGravity(Gravity.CENTER);
        ratingLayout.setPadding(gap * 2, gap, gap * 2, gap * 2);
        ratingLayout.addView(tvPositive);
        ratingLayout.addView(tvNegative);
        ratingLayout.addView(tvNeutral);
        popupLayout.addView(ratingLayout);

        builder.setView(popupLayout);
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Largest note count found among the selected students before appending, used for
                // the limit warning after saving.
                int maxNotes = 0;

                String theNote = textIn.getText().toString();
                // The record is comma separated, so commas become "#!" and line breaks become "|"
                // to keep the note a single field; loadQuickNotes applies the same reverse mapping
                // for templates.
                theNote = theNote.replace(",", "#!");
                theNote = theNote.replace("\n", "|");

                for (int i = 0; i < classSize; i++) {
                    if (selectedFlags[i]) {
                        // Note key: "sNotes", the period number and the given, family and middle
                        // names joined with no separator.
                        String stringToLoad = "sNotes" + currentPeriod + givenNames[i] + familyNames[i] + middleNames[i];
                        // A missing key falls back to " , ", the shape of an empty note list.
                        String noteString = prefs.getString(stringToLoad, " , ");
                        // A stored list is " ," plus timestamp, text, rating triples and a closing
                        // " ". Splitting " ,123,hi,P, " gives five fields, so (5 - 2) / 3 = 1
                        // note; the empty default gives two fields and 0.
                        int notesLength = noteString.split(",").length;
                        int numberNotes = (notesLength - 2) / 3;
                        if (maxNotes < numberNotes) maxNotes = numberNotes;

                        // A note is appended while the existing count is at most
                        // maxNotesPerStudent.
                        if (numberNotes <= maxNotesPerStudent) {
                            // Trimming turns " ,...P, " into ",...P," so the new triple can follow
                            // the last comma directly.
                            noteString = noteString.trim();
                            noteString += System.currentTimeMillis() + ",";
                            noteString += theNote + ",";
                            // The trailing ", " closes the record; the leading space added on the
                            // next line restores the " ," start.
                            noteString += selectedRating + ", ";

                            prefsEditor.putString(stringToLoad, " " + noteString);
                        }
                    }
                }

                // The action bar is finished before saving completes, which clears the selection
                // through its destroy callback.
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
                // recomputeScores reads the stored strings back, so the edits are committed first.
                prefsEditor.commit();
                recomputeScores();
                refreshScoreIcons();

                // Warns when any selected student already had at least the limit before this note
                // was added.
                if (maxNotes >= maxNotesPerStudent)
                    showMessage(getString(R.string.oops), getString(R.string.maxReached));

                // The keyboard was forced open for the text field, so it is hidden explicitly on
                // both Save and Cancel.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textIn.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textIn.getWindowToken(), 0);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        textIn.requestFocus();
        // SHOW_FORCED keeps the keyboard up as soon as the dialog appears.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Shows the negative templates as a checklist and, on Add, appends every checked template
     * rated N to each selected student of the current period.
     */
    public void addNegativeNotes() {
        // create list
        String list[] = new String[nNoteCount];
        // One flag per template, starting false to match the null initial-checks argument below.
        final boolean[] nNoteCheckedBox = new boolean[nNoteCount];

        for (int i = 0; i < nNoteCount; i++) {
            list[i] = nNotes[i];
        }

        AlertDialog.Builder dialogLogNegative = new AlertDialog.Builder(this);
        dialogLogNegative.setTitle(getString(R.string.addNotes));
        // Passing null for the checked array makes every item start unchecked.
        dialogLogNegative.setMultiChoiceItems(list, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                if (isChecked) nNoteCheckedBox[which] = true;
                else nNoteCheckedBox[which] = false;
            }
        });

        dialogLogNegative.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // Each selected student gets the checked templates in list order, all under the
                // same note key format as the free-text dialog.
                for (int i = 0; i < classSize; i++) {
                    if (selectedFlags[i]) {
                        String stringToLoad = "sNotes" + currentPeriod + givenNames[i] + familyNames[i] + middleNames[i];
                        String noteString = prefs.getString(stringToLoad, " , ");
                        int notesLength = noteString.split(",").length;
                        // Existing note count, derived the same way as in the free-text dialog; it
                        // is then incremented per added template so one tap cannot push a student
                        // past the limit check.
                        int numberNotes = (notesLength - 2) / 3;

                        // Trimmed so the new triples follow the last comma, e.g. " , " becomes
                        // ",".
                        noteString = noteString.trim();
                        for (int ii = 0; ii < nNoteCount; ii++) {
                            // A template is skipped once the student's running count exceeds
                            // maxNotesPerStudent.
                            if (nNoteCheckedBox[ii] && numberNotes <= maxNotesPerStudent) {
                                // Each added note takes the current clock time, so several
                                // templates added together get equal or nearly equal timestamps.
                                noteString += System.currentTimeMillis() + ",";
                                String s = list[ii];
                                // Templates were unescaped when loaded, so the comma and newline
                                // escapes are applied again before storing.
                                s = s.replace(",", "#!");
                                s = s.replace("\n", "|");
                                noteString += s + ",";
                                noteString += "N,";
                                numberNotes++;
                            }
                        }
                        // Wrapping in spaces restores the stored shape: "," plus "123,Late,N,"
                        // becomes " ,123,Late,N, ".
                        prefsEditor.putString(stringToLoad, " " + noteString + " ");
                    }
                }

                // Committed before scoring because recomputeScores reads the stored strings back.
                prefsEditor.commit();
                recomputeScores();
                refreshScoreIcons();

                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
            }
        });

        final AlertDialog alertDialog = dialogLogNegative.create();
        alertDialog.show();
    }

    /**
     * Same flow as addNegativeNotes for the neutral templates, but each note is stored with an
     * empty rating so it never affects scores.
     */
    public void addNeutralNotes() {
        // create list
        String list[] = new String[neutralNoteCount];
        final boolean[] checkedBox = new boolean[neutralNoteCount];

        for (int i = 0; i < neutralNoteCount; i++) {
            list[i] = neutralNotes[i];
        }

        AlertDialog.Builder dialogLogNeutral = new AlertDialog.Builder(this);
        dialogLogNeutral.setTitle(getString(R.string.addNotes));
        dialogLogNeutral.setMultiChoiceItems(list, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                if (isChecked) checkedBox[which] = true;
                else checkedBox[which] = false;
            }
        });

        dialogLogNeutral.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                for (int i = 0; i < classSize; i++) {
                    if (selectedFlags[i]) {
                        String stringToLoad = "sNotes" + currentPeriod + givenNames[i] + familyNames[i] + middleNames[i];
                        String noteString = prefs.getString(stringToLoad, " , ");
                        int notesLength = noteString.split(",").length;
                        int numberNotes = (notesLength - 2) / 3;

                        noteString = noteString.trim();
                        for (int ii = 0; ii < neutralNoteCount; ii++) {
                            // The running count makes the limit apply across all templates added
                            // in this one tap.
                            if (checkedBox[ii] && numberNotes <= maxNotesPerStudent) {
                                noteString += System.currentTimeMillis() + ",";
                                String s = list[ii];
                                s = s.replace(",", "#!");
                                s = s.replace("\n", "|");
                                noteString += s + ",";
                                // The empty third field produces "text,," so later splits still
                                // find a rating slot for the note.
                                noteString += ",";
                                numberNotes++;
                            }
                        }
                        // Restores the leading " ," and trailing " " around the note list.
                        prefsEditor.putString(stringToLoad, " " + noteString + " ");
                    }
                }

                prefsEditor.commit();
                recomputeScores();
                refreshScoreIcons();

                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
            }
        });
        dialogLogNeutral.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog alertDialog = dialogLogNeutral.create();
        alertDialog.show();
    }

    /**
     * Same flow as addNegativeNotes for the positive templates, storing each checked one with
     * rating P.
     */
    public void addPositiveNotes() {
        // create list
        String list[] = new String[pNoteCount];
        final boolean[] checkedBox = new boolean[pNoteCount];

        for (int i = 0; i < pNoteCount; i++) {
            list[i] = pNotes[i];
        }

        AlertDialog.Builder dialogLogPositive = new AlertDialog.Builder(this);
        dialogLogPositive.setTitle(getString(R.string.addNotes));
        dialogLogPositive.setMultiChoiceItems(list, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                if (isChecked) checkedBox[which] = true;
                else checkedBox[which] = false;
            }
        });

        dialogLogPositive.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                for (int i = 0; i < classSize; i++) {
                    if (selectedFlags[i]) {
                        String stringToLoad = "sNotes" + currentPeriod + givenNames[i] + familyNames[i] + middleNames[i];
                        String noteString = prefs.getString(stringToLoad, " , ");
                        int notesLength = noteString.split(",").length;
                        int numberNotes = (notesLength - 2) / 3;

                        noteString = noteString.trim();
                        for (int ii = 0; ii < pNoteCount; ii++) {
                            if (checkedBox[ii] && numberNotes <= maxNotesPerStudent) {
                                noteString += System.currentTimeMillis() + ",";
                                String s = list[ii];
                                s = s.replace(",", "#!");
                                s = s.replace("\n", "|");
                                noteString += s + ",";
                                // "P" marks the note as positive for recomputeScores.
                                noteString += "P,";
                                numberNotes++;
                            }
                        }
                        prefsEditor.putString(stringToLoad, " " + noteString + " ");
                    }
                }

                prefsEditor.commit();
                recomputeScores();
                refreshScoreIcons();

                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
            }
        });
        dialogLogPositive.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog alertDialog = dialogLogPositive.create();
        alertDialog.show();
    }

    /**
     * Fills scores for each row of the current class from that student's stored notes, counting
     * only P and N notes stamped inside the current date range.
     */
    public void recomputeScores() {
        for (int i = 0; i < classSize; i++) {
            // Same key and empty default as the note writers, so a student with no notes yields
            // zero triples.
            String theSNotes = prefs.getString("sNotes" + currentPeriod + givenNames[i] + familyNames[i] + middleNames[i], " , ");
            String[] theSNotesSplit = theSNotes.split(",");
            // Two fields are the leading " " and trailing " " placeholders; the rest come in
            // triples.
            int numberOfNotes = (theSNotesSplit.length - 2) / 3;

            int positiveTotal = 0;
            int negativeTotal = 0;
            for (int ii = 0; ii < numberOfNotes; ii++) {
                // Note k occupies fields 1 + 3k (timestamp), 2 + 3k (text) and 3 + 3k (rating);
                // the timestamp must parse as a long.
                long digitTimeFrom = Long.parseLong(theSNotesSplit[1 + ii * 3]);
                // Both bounds are exclusive, so a note stamped exactly at rangeStartMs is not
                // counted.
                if (digitTimeFrom > rangeStartMs && digitTimeFrom < rangeEndMs) {
                    if (theSNotesSplit[3 + ii * 3].equals("P")) positiveTotal++;
                    else if (theSNotesSplit[3 + ii * 3].equals("N")) negativeTotal++;
                }
            }

            // icon fill amount based on score
            if (positiveTotal + negativeTotal != 0) {
                // Percentage of positive notes among rated ones, truncated: 3 P and 1 N give 300 /
                // 4 = 75; neutral notes are not in the denominator.
                float score = (float) (positiveTotal * 100) / (positiveTotal + negativeTotal);
                scores[i] = (int) score;
            } else {
                // -1 marks "no rated notes" so refreshScoreIcons can show the empty icon and
                // sortByScore puts these rows last.
                scores[i] = -1; //when no notes
            }
        }
    }

    /**
     * Shows a reminder to set up a cloud backup when neither Dropbox nor Drive is configured and
     * enough days have passed since the last reminder.
     */
    public void checkCloudBackup() {
        // Check for backup location
        boolean hasBackupCloud = false;
        // Either a built Dropbox client or a Drive account counts as a configured cloud location;
        // driveCredential is created in onCreate, before onResume calls this.
        if (dropboxClient != null) hasBackupCloud = true;
        if (driveCredential.getSelectedAccount() != null) hasBackupCloud = true;

        long cloudCheck;
        // -1000 acts as the "never stored" marker for this key.
        cloudCheck = prefs.getLong("lastCloudCheck", -1000);
        if (cloudCheck == -1000) { // first time run - set lastCloudCheck to 6 days ago
            // 518400000 ms is six days, so the first reminder is moved earlier than a full wait
            // would allow.
            prefsEditor.putLong("lastCloudCheck", System.currentTimeMillis() - 518400000);
            prefsEditor.commit();
        } else {
            long diff_ms = (System.currentTimeMillis() - cloudCheck);
            // Whole days, truncated: the reminder needs at least 11 days since the stored time, so
            // on a first install it appears five days later because the stored time was set six
            // days back.
            long daysSinceLastCheck = (diff_ms / 86400000);
            if (daysSinceLastCheck > 10 && !hasBackupCloud) {
                // no cloud backup configured - give warning
                if (!hasBackupCloud) showCloudBackupDialog();
                // reset the timer
                prefsEditor.putLong("lastCloudCheck", System.currentTimeMillis());
                // The timer is reset only when the reminder is shown, so it reappears at most
                // every 11 days while no cloud location is set.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Counts the selected rows, records the single selected row when there is one, and finishes
     * the action bar when none remain.
     */
    public void updateSelectionCount() {
        selectedCount = 0;
        int lastSelected = 0;
        for (int i = 0; i < classSize; i++) {
            if (selectedFlags[i]) {
                selectedCount += 1;
                lastSelected = i;
            }
        }
        // With exactly one selection, selectedIndex points at it even if a different row was
        // tapped last.
        if (selectedCount == 1) selectedIndex = lastSelected;
        if (selectedCount == 0) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Fills classNames for all maxClasses periods from the comma-separated classNames preference,
     * using a numbered default label for empty entries.
     */
    public void loadClassNames() {
        // Get the class names
        String classNamesString = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ");
        // Index 0 is the leading placeholder field, so period i is at index 1 + i.
        String[] classNamesSplit = classNamesString.split(",");

        for (int i = 0; i < maxClasses; i++) {
            if (classNamesSplit[1 + i].equals("")) {
                // An empty stored name shows the period resource text plus its number, so period
                // index 0 shows number 1.
                classNames[i] = getString(R.string.period) + " " + (i + 1);
            } else {
                String className = classNamesSplit[1 + i];
                // Commas inside class names are stored as "*!" and restored here.
                className = className.replace("*!", ",");
                classNames[i] = className;
            }
        }
    }

    /**
     * Loads the ten score drawables as bitmaps and scales each to iconSize square with filtering;
     * each score drawable must be a bitmap resource for the cast to succeed.
     */
    public void loadScoreIcons() {
        Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_0)).getBitmap();
        scoreBitmaps[0] = Bitmap.createScaledBitmap(b, iconSize, iconSize, true);

        b = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_1)).getBitmap();
        scoreBitmaps[1] = Bitmap.createScaledBitmap(b, iconSize, iconSize, true);

        b = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_2)).getBitmap();
        scoreBitmaps[2] = Bitmap.createScaledBitmap(b, iconSize, iconSize, true);

        b = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_3)).getBitmap();
        scoreBitmaps[3] = Bitmap.createScaledBitmap(b, iconSize, iconSize, true);

        b = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_4)).getBitmap();
        scoreBitmaps[4] = Bitmap.createScaledBitmap(b, iconSize, iconSize, true);

        b = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_5)).getBitmap();
        scoreBitmaps[5] = Bitmap.createScaledBitmap(b, iconSize, iconSize, true);

        b = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_6)).getBitmap();
        scoreBitmaps[6] = Bitmap.createScaledBitmap(b, iconSize, iconSize, true);

        b = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_7)).getBitmap();
        scoreBitmaps[7] = Bitmap.createScaledBitmap(b, iconSize, iconSize, true);

        b = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_8)).getBitmap();
        scoreBitmaps[8] = Bitmap.createScaledBitmap(b, iconSize, iconSize, true);

        b = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_9)).getBitmap();
        scoreBitmaps[9] = Bitmap.createScaledBitmap(b, iconSize, iconSize, true);
    }

    /**
     * Writes a two-student demo list into period 0, the first with one positive and one negative
     * note and the second with two positive notes.
     */
    public void seedDemoData() {
        // The first note is stamped two days back (172800000 ms) and the second now, so both fall
        // inside an All or Month range when the month has started at least two days earlier.
        String theSNotes = " ," + (System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000) + "," + getString(R.string.quickPNotes1) + ",P,";
        theSNotes += System.currentTimeMillis() + "," + getString(R.string.quickNNotes1) + ",N, ";
        String theSNotesL = " ," + (System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000) + "," + getString(R.string.quickPNotes2) + ",P,";
        theSNotesL += System.currentTimeMillis() + "," + getString(R.string.quickPNotes3) + ",P, ";

        // Student list, per-student info records and note strings all come from resources, so the
        // keys match the names in the resource lists.
        prefsEditor.putString("allStudentsList", getString(R.string.allStudentsList));
        prefsEditor.putString("sInfo" + getString(R.string.studentF1), getString(R.string.studentF));
        prefsEditor.putString("sInfo" + getString(R.string.studentL1), getString(R.string.studentL));

        prefsEditor.putString("sNotes0" + getString(R.string.studentF1), theSNotes);
        prefsEditor.putString("sNotes0" + getString(R.string.studentL1), theSNotesL);

        // put all students in periods
        prefsEditor.putString("classStudentNames0", getString(R.string.allStudentsList));
        // All demo entries are written together in one commit.
        prefsEditor.commit();
    }

    /**
     * Decodes the positive, neutral and negative templates from their preference strings into the
     * template arrays and sets the three counts.
     */
    public void loadQuickNotes() {
        String[] theNotesSplit;

        // Load the quick positive notes
        String theNotes = prefs.getString("quickPNotes", " ," + getString(R.string.quickPNotes1) + "," + getString(R.string.quickPNotes2) + ","
                + getString(R.string.quickPNotes3) + "," + getString(R.string.quickPNotes4) + ", ");
        // The default positive list has four templates: splitting " ,a,b,c,d, " gives six fields,
        // so the count is 6 - 2 = 4.
        theNotesSplit = theNotes.split(",");
        // The leading and trailing placeholder fields are excluded; the arrays hold 50 entries, so
        // a stored list must not exceed that.
        pNoteCount = theNotesSplit.length - 2;
        for (int i = 0; i < pNoteCount; i++) {
            pNotes[i] = theNotesSplit[i + 1];
            String s = pNotes[i];
            // Undoes the storage escapes: "#!" back to a comma and "|" back to a line break.
            s = s.replace("#!", ",");
            s = s.replace("|", "\n");
            pNotes[i] = s;
        }

        // Load the quick neutral notes
        theNotes = prefs.getString("quickNeuNotes", " , ");
        // The neutral default " , " has no templates, so neutralNoteCount is 0 and the neutral
        // action reports that none exist.
        theNotesSplit = theNotes.split(",");
        neutralNoteCount = theNotesSplit.length - 2;
        for (int i = 0; i < neutralNoteCount; i++) {
            neutralNotes[i] = theNotesSplit[i + 1];
            String s = neutralNotes[i];
            s = s.replace("#!", ",");
            s = s.replace("|", "\n");
            neutralNotes[i] = s;
        }

        //load negative
        theNotes = prefs.getString("quickNNotes", " ," + getString(R.string.quickNNotes1) + ","
                + getString(R.string.quickNNotes2) + "," + getString(R.string.quickNNotes3) + ","
                + getString(R.string.quickNNotes4) + "," + getString(R.string.quickNNotes5) + ","
                + getString(R.string.quickNNotes6) + ", ");
        // The default negative list carries six templates, giving a count of 6.
        theNotesSplit = theNotes.split(",");
        nNoteCount = theNotesSplit.length - 2;
        for (int i = 0; i < nNoteCount; i++) {
            nNotes[i] = theNotesSplit[i + 1];
            String s = nNotes[i];
            s = s.replace("#!", ",");
            s = s.replace("|", "\n");
            nNotes[i] = s;
        }
    }

    /**
     * Writes ten sample students into period 0 with info records, fixed note patterns and photos
     * for the first eight, then commits everything at once.
     */
    public void seedSampleStudents() {
        Intent mediaScanIntent;

        // sample students
        String[] expSNames = getString(R.string.allStudentsExp).split(",");

        // The class list for period 0 comes from a separate resource, so the shown roster is
        // whatever that list names.
        prefsEditor.putString("allStudentsList", getString(R.string.allStudentsExp));
        prefsEditor.putString("classStudentNames0", getString(R.string.studentListLoad));


        // Student i uses fields 1 + 3i, 2 + 3i and 3 + 3i of the split list as given, family and
        // middle name, after the leading placeholder.
        for (int i = 0; i < 10; i++) {
            // The info record is " ,given,family,middle" followed by empty fields and a closing "
            // ".
            prefsEditor.putString("sInfo" + expSNames[1 + i * 3] + expSNames[2 + i * 3] + expSNames[3 + i * 3], " ,"
                    + expSNames[1 + i * 3] + "," + expSNames[2 + i * 3] + "," + expSNames[3 + i * 3] + ",,,, ");
            if (i == 0) {
                // The first student gets a full notes string from resources; the patterns below
                // give fixed scores.
                prefsEditor.putString("sNotes0" + expSNames[1 + i * 3] + expSNames[2 + i * 3] + expSNames[3 + i * 3],
                        getString(R.string.studentNotesExp));
            } else if (i == 1 || i == 5 || i == 9) {
                // Four P notes give a score of 100 when the fixed timestamp falls inside the
                // range.
                prefsEditor.putString("sNotes0" + expSNames[1 + i * 3] + expSNames[2 + i * 3] + expSNames[3 + i * 3],
                        " ,1519200000000,,P,1519200000000,,P,1519200000000,,P,1519200000000,,P, ");
            } else if (i == 2 || i == 7) {
                // Three P and one N give 300 / 4 = 75.
                prefsEditor.putString("sNotes0" + expSNames[1 + i * 3] + expSNames[2 + i * 3] + expSNames[3 + i * 3],
                        " ,1519200000000,,P,1519200000000,,N,1519200000000,,P,1519200000000,,P, ");
            } else if (i == 3 || i == 8) {
                // One P and three N give 25; students 4 and 6 get no notes and score -1.
                prefsEditor.putString("sNotes0" + expSNames[1 + i * 3] + expSNames[2 + i * 3] + expSNames[3 + i * 3],
                        " ,1519200000000,,P,1519200000000,,N,1519200000000,,N,1519200000000,,N, ");
            }
        }

        // Sample photos are scaled to 300 px squares before being saved as JPEG.
        int sR = 300;

        // create bitmaps for the images
        Bitmap b1 = ((BitmapDrawable) getResources().getDrawable(R.drawable.b7)).getBitmap();
        b1 = Bitmap.createScaledBitmap(b1, sR, sR, true);
        Bitmap b2 = ((BitmapDrawable) getResources().getDrawable(R.drawable.b1)).getBitmap();
        b2 = Bitmap.createScaledBitmap(b2, sR, sR, true);
        Bitmap b3 = ((BitmapDrawable) getResources().getDrawable(R.drawable.b2)).getBitmap();
        b3 = Bitmap.createScaledBitmap(b3, sR, sR, true);
        Bitmap b4 = ((BitmapDrawable) getResources().getDrawable(R.drawable.b3)).getBitmap();
        b4 = Bitmap.createScaledBitmap(b4, sR, sR, true);
        Bitmap b5 = ((BitmapDrawable) getResources().getDrawable(R.drawable.b8)).getBitmap();
        b5 = Bitmap.createScaledBitmap(b5, sR, sR, true);
        Bitmap b6 = ((BitmapDrawable) getResources().getDrawable(R.drawable.b9)).getBitmap();
        b6 = Bitmap.createScaledBitmap(b6, sR, sR, true);
        Bitmap b7 = ((BitmapDrawable) getResources().getDrawable(R.drawable.b4)).getBitmap();
        b7 = Bitmap.createScaledBitmap(b7, sR, sR, true);
        Bitmap b8 = ((BitmapDrawable) getResources().getDrawable(R.drawable.b10)).getBitmap();
        b8 = Bitmap.createScaledBitmap(b8, sR, sR, true);
        // Eight photos for the first eight students, in this array order; students 8 and 9 show
        // initials.
        Bitmap[] b = {b1, b2, b3, b4, b5, b6, b7, b8};

        String sdPath = getExternalFilesDir(null).toString();
        mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        for (int i = 0; i < 8; i++) {
            // Uses the same Photos folder and given_family_middle.jpg pattern that refreshPhotos
            // reads back.
            String fileName = sdPath + "/Photos/" + expSNames[1 + i * 3] + "_" + expSNames[2 + i * 3] + "_" + expSNames[3 + i * 3] + ".jpg";
            File file = new File(fileName);

            try {
                OutputStream out = new FileOutputStream(file);
                // JPEG quality 75; the stream is flushed and closed before the media scan is
                // requested.
                b[i].compress(Bitmap.CompressFormat.JPEG, 75, out);
                out.flush();
                out.close();

                // Make visible in file selector through media scanner
                Uri contentUri = Uri.fromFile(file);
                // The broadcast asks the media scanner to index the new file so it appears in file
                // pickers.
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // All preference writes queued above are committed together after the photos are saved.
        prefsEditor.commit();
    }

    /**
     * Sets every row's photo cell: a circular thumbnail when the student's photo file loads,
     * otherwise a grey circle with two initials.
     */
    public void refreshPhotos() {
        // 60 dp rounded to the nearest pixel, e.g. 120 px at density 2.
        int imageSize = (int) (60.0f * density + 0.5f);

        Bitmap canvasBitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        // A solid grey 60 dp square, made circular below, serves as the placeholder for rows
        // without a photo.
        canvas.drawColor(Color.rgb(150, 150, 150));
        canvas.drawBitmap(canvasBitmap, 0, 0, null);

        RoundedBitmapDrawable dn = RoundedBitmapDrawableFactory.create(getResources(), canvasBitmap);
        dn.setCircular(true);

        for (int i = 0; i < classSize; i++) {
            String firstName = givenNames[i];
            // Characters not allowed in file names, \ / ? : " * > < and |, are replaced by "-", so
            // "A/B" becomes "A-B"; the same rule applies in refreshPhoto.
            firstName = firstName.replaceAll("[\\\\/?:\"*><|]", "-");
            String familyName = familyNames[i];
            familyName = familyName.replaceAll("[\\\\/?:\"*><|]", "-");
            String middleName = middleNames[i];
            middleName = middleName.replaceAll("[\\\\/?:\"*><|]", "-");

            String sdPath = getExternalFilesDir(null).toString();
            // Photos live at Photos/given_family_middle.jpg in the app's external files folder.
            File file = new File(sdPath + "/Photos/" + firstName + "_" + familyName + "_" + middleName + ".jpg");

            if (file.exists()) {
                try {
                    // A file that fails to load throws into the catch below, which falls back to
                    // the placeholder and initials.
                    Bitmap photo = new BitmapDrawable(getResources(), file.getAbsolutePath()).getBitmap();
                    // extractThumbnail centre-crops the photo to a square of the cell size.
                    photo = ThumbnailUtils.extractThumbnail(photo, imageSize, imageSize);

                    RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), photo);
                    d.setCircular(true);
                    photoViews[i].setImageDrawable(d);

                    // Initials are cleared because the photo fills the cell.
                    initialViews[i].setText("");
                } catch (Exception e) {
                    photoViews[i].setImageDrawable(dn);
                    String initialString = "";

                    // Initials follow the label order: given then family when firstNameFirst, else
                    // family then given; empty names add nothing.
                    if (firstNameFirst) {
                        if (givenNames[i].length() > 0) initialString += givenNames[i].substring(0, 1);
                        if (familyNames[i].length() > 0) initialString += familyNames[i].substring(0, 1);
                        initialViews[i].setText(initialString);
                    } else {
                        if (familyNames[i].length() > 0) initialString += familyNames[i].substring(0, 1);
                        if (givenNames[i].length() > 0) initialString += givenNames[i].substring(0, 1);
                        initialViews[i].setText(initialString);
                    }
                }
            } else {
                photoViews[i].setImageDrawable(dn);
                String initialString = "";

                if (firstNameFirst) {
                    if (givenNames[i].length() > 0) initialString += givenNames[i].substring(0, 1);
                    if (familyNames[i].length() > 0) initialString += familyNames[i].substring(0, 1);
                    initialViews[i].setText(initialString);
                } else {
                    if (familyNames[i].length() > 0) initialString += familyNames[i].substring(0, 1);
                    if (givenNames[i].length() > 0) initialString += givenNames[i].substring(0, 1);
                    initialViews[i].setText(initialString);
                }
            }
        }
    }

    /**
     * Informs the user of changes after an app update; shown by onStart when the stored version is
     * older but nonzero.
     */
    public void showUpdateDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

        builder1.setMessage(getString(R.string.updateMessage));
        builder1.setCancelable(true);
        builder1.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog alertDialog1 = builder1.create();
        alertDialog1.show();
    }

    /**
     * Returns overlayLayout to its passive state so taps reach the content beneath it.
     */
    public void hideOverlay() {
        overlayOpen = false;
        overlayLayout.setClickable(false);
        overlayLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Resets backgrounds and flags of every row in the class; photos are restored separately,
     * which onDestroyActionMode does with refreshPhotos.
     */
    public void clearSelection() {
        for (int i = 0; i < classSize; i++) {
            rowLayouts[i].setBackgroundResource(R.drawable.darkborder);
            selectedFlags[i] = false;
        }
    }

    /**
     * Reloads one row's photo or initials with a fade, used after that row is deselected.
     */
    public void refreshPhoto(int i) {
        // This path uses 50 dp images, e.g. 100 px at density 2, while refreshPhotos uses 60 dp.
        int photoWidth = (int) (50.0f * density + 0.5f);

        // photo
        String firstName = givenNames[i];
        firstName = firstName.replaceAll("[\\\\/?:\"*><|]", "-");
        String familyName = familyNames[i];
        familyName = familyName.replaceAll("[\\\\/?:\"*><|]", "-");
        String middleName = middleNames[i];
        middleName = middleName.replaceAll("[\\\\/?:\"*><|]", "-");

        String sdPath = getExternalFilesDir(null).toString();
        File file = new File(sdPath + "/Photos/" + firstName + "_" + familyName + "_" + middleName + ".jpg");
        Bitmap canvasBitmap = Bitmap.createBitmap(photoWidth, photoWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawColor(Color.rgb(150, 150, 150));
        canvas.drawBitmap(canvasBitmap, 0, 0, null);
        RoundedBitmapDrawable dn = RoundedBitmapDrawableFactory.create(getResources(), canvasBitmap);
        dn.setCircular(true);

        if (file.exists()) {
            try {
                Bitmap photo = new BitmapDrawable(getResources(), file.getAbsolutePath()).getBitmap();
                photo = ThumbnailUtils.extractThumbnail(photo, photoWidth, photoWidth);

                RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), photo);
                d.setCircular(true);
                initialViews[i].setText("");
                fadeInImage(getApplicationContext(), photoViews[i], d);
            } catch (Exception e) {
                fadeInImage(getApplicationContext(), photoViews[i], dn);

                String initialString = "";
                // Given initial G and family initial F give "GF" when firstNameFirst and "FG"
                // otherwise; a missing family name leaves only G.
                if (givenNames[i].length() > 0) initialString = givenNames[i].substring(0, 1);
                if (familyNames[i].length() > 0)
                    initialString = firstNameFirst ? initialString + familyNames[i].substring(0, 1) : familyNames[i].substring(0, 1) + initialString;
                initialViews[i].setText(initialString);
            }
        } else {
            fadeInImage(getApplicationContext(), photoViews[i], dn);
            String initialString = "";
            if (givenNames[i].length() > 0) initialString = givenNames[i].substring(0, 1);
            if (familyNames[i].length() > 0)
                initialString = firstNameFirst ? initialString + familyNames[i].substring(0, 1) : familyNames[i].substring(0, 1) + initialString;
            initialViews[i].setText(initialString);
        }
    }

    /**
     * Creates the six subfolders under the app's external files folder that backups, exports and
     * photos are written to; folders that exist are left as they are.
     */
    public void createFolders() {
        File fileUserBackup = new File(getExternalFilesDir(null) + "/UserBackup");
        File fileAutoBackup = new File(getExternalFilesDir(null) + "/AutoBackup");
        File filePdf = new File(getExternalFilesDir(null) + "/PDF");
        File filePhotos = new File(getExternalFilesDir(null) + "/Photos");
        File filePrintout = new File(getExternalFilesDir(null) + "/CSVExport");
        File fileSync = new File(getExternalFilesDir(null) + "/Sync");

        if (!fileUserBackup.exists()) fileUserBackup.mkdirs();
        if (!fileAutoBackup.exists()) fileAutoBackup.mkdirs();
        if (!filePdf.exists()) filePdf.mkdirs();
        if (!filePrintout.exists()) filePrintout.mkdirs();
        if (!filePhotos.exists()) filePhotos.mkdirs();
        if (!fileSync.exists()) fileSync.mkdirs();
    }

    /**
     * Simple title and message dialog; it is not cancelable, so only the OK button closes it.
     */
    public void showMessage(String title, String msg) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(title);
        builder1.setMessage(msg);
        builder1.setCancelable(false);
        builder1.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog alertDialog1 = builder1.create();
        alertDialog1.show();
    }

    /**
     * Reminder that no cloud backup is set up, with a button that opens the cloud account settings
     * screen.
     */
    public void showCloudBackupDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getString(R.string.oops));
        builder1.setMessage(getString(R.string.autoBackupWarning));
        builder1.setCancelable(true);
        builder1.setPositiveButton(getString(R.string.setUpBackup), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Density, device type and market are passed so the settings screen can size and
                // label itself as this one does.
                Intent iCloudAccounts = new Intent(TeacherNotes.this, SettingsCloudAccount.class);
                iCloudAccounts.putExtra("scale", density);
                iCloudAccounts.putExtra("deviceType", deviceType);
                iCloudAccounts.putExtra("market", market);
                startActivity(iCloudAccounts);
            }
        });
        builder1.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog alertDialog1 = builder1.create();
        alertDialog1.show();
    }

    /**
     * Explains a locked feature and offers to open the in-app purchase screen.
     */
    public void showPurchaseDialog(String Title, String details) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(Title);
        builder1.setMessage(details);
        builder1.setCancelable(true);
        builder1.setPositiveButton(getString(R.string.viewInApp), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent iInAppPurchase = new Intent(TeacherNotes.this, SettingsInAppPurchase.class);
                iInAppPurchase.putExtra("scale", density);
                iInAppPurchase.putExtra("deviceType", deviceType);
                iInAppPurchase.putExtra("market", market);
                startActivity(iInAppPurchase);
            }
        });
        builder1.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog alertDialog1 = builder1.create();
        alertDialog1.show();
    }

    /**
     * Shown on first run; it offers to load demo data or just continue, and both choices show the
     * help overlay once.
     */
    public void showFirstRunDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getString(R.string.firstRunTitle));
        builder1.setMessage(getString(R.string.firstRunMessage));
        builder1.setCancelable(false);

        builder1.setPositiveButton(getString(R.string.seedAndView), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Seeding writes period 0's list, so the reload below shows the demo students only
                // when period 0 is the current class.
                seedDemoData();

                if (!overlayShown) {
                    overlayShown = true;
                    showHelpOverlay();
                }
                // Same refresh sequence as onResume: load the names, rebuild rows, then score,
                // icons and photos, each depending on the one before.
                loadClassStudents();
                rebuildGrid();
                recomputeScores();
                refreshScoreIcons();
                refreshPhotos();
            }
        });
        builder1.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (!overlayShown) {
                    overlayShown = true;
                    showHelpOverlay();
                }
            }
        });

        final AlertDialog alertDialog1 = builder1.create();
        alertDialog1.show();
    }


    /**
     * Builds the help overlay and adds it on top of the whole content view; each call adds a new
     * overlay view.
     */
    public void showHelpOverlay() {
        overlayShown = true;
        int overlayTextSize = 12;
        int alignWidth1;
        int sidePadding;

        // On screens over 900 dp the text aligns with the button columns inside the centred area;
        // at 1200 px width and 80 px icons, 2/3 of the width less five icons gives 400 px before
        // subtracting the gap.
        if (screenWidthDp > 900) {
            // width left of the button columns
            alignWidth1 = (int) (screenWidth * 2 / 3 - iconSize * 5 + 0.5f) - gap * 2;
            sidePadding = screenWidth / 6;
        } else {
            alignWidth1 = (int) (screenWidth - iconSize * 5 + 0.5f) - gap * 2;
            // Narrow screens keep only a 3 dp side margin.
            sidePadding = (int) (density * 3.0f);
        }
        // Fixed row heights so the text lines sit level with the toolbar and button bar
        // underneath.
        int textHeight = (int) (40 * density);
        int alignHeight = (int) (50 * density);

        LinearLayout.LayoutParams overlayLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlayView = new LinearLayout(this);
        overlayView.setOrientation(LinearLayout.VERTICAL);
        overlayView.setBackgroundColor(ContextCompat.getColor(this, R.color.highlight));

        // Tapping anywhere on the overlay hides it and lets the help menu item show it again.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayView.setVisibility(View.GONE);
                overlayShown = false;
            }
        });

        // LinearLayout to hold everything  - align with buttons
        LinearLayout mainHelp = new LinearLayout(this);
        mainHelp.setOrientation(LinearLayout.HORIZONTAL);
        mainHelp.setGravity(Gravity.TOP);
        // A spacer about three 40 dp rows tall pushes the help text down below the toolbar.
        mainHelp.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (3 * 40 * density)));  // 3 extra rows up to fab icons

        // first row
        LinearLayout toolbarInfo = new LinearLayout(this);
        toolbarInfo.setOrientation(LinearLayout.HORIZONTAL);
        toolbarInfo.setPadding(sidePadding, 0, sidePadding, 0);
        toolbarInfo.setGravity(Gravity.TOP);
        TextView buttons1Space = new TextView(this);
        // The spacer is 30 dp wider than the space left of the button columns, so the toolbar hint
        // starts over the buttons.
        buttons1Space.setWidth((int) (alignWidth1 + 30.0f * density));
        buttons1Space.setHeight(textHeight);
        TextView tvToolbarInfo = new TextView(this);
        tvToolbarInfo.setText(getString(R.string.toolbar));
        tvToolbarInfo.setTextSize(overlayTextSize);
        tvToolbarInfo.setTextColor(Color.WHITE);
        tvToolbarInfo.setGravity(Gravity.START);
        tvToolbarInfo.setHeight(textHeight);
        toolbarInfo.addView(buttons1Space);
        toolbarInfo.addView(tvToolbarInfo);

        LinearLayout buttonInfo = new LinearLayout(this);
        buttonInfo.setOrientation(LinearLayout.HORIZONTAL);
        buttonInfo.setPadding(sidePadding, 0, sidePadding, 0);
        buttonInfo.setGravity(Gravity.TOP);
        TextView tvButtonInfo = new TextView(this);
        tvButtonInfo.setText("  \u2022 " + getString(R.string.buttons));
        tvButtonInfo.setTextSize(overlayTextSize);
        tvButtonInfo.setPadding(gap * 3, 0, 0, 0);
        tvButtonInfo.setTextColor(Color.WHITE);
        tvButtonInfo.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tvButtonInfo.setWidth((int) (alignWidth1 + 30.0f * density));
        tvButtonInfo.setHeight(alignHeight);
        buttonInfo.addView(tvButtonInfo);

        TextView tvFabInfo = new TextView(this);
        tvFabInfo.setText(getString(R.string.fabHelp));
        tvFabInfo.setTextSize(overlayTextSize);
        tvFabInfo.setTextColor(Color.WHITE);
        tvFabInfo.setGravity(Gravity.END);
        tvFabInfo.setHeight(alignHeight);
        buttonInfo.addView(tvFabInfo);

        // first column info
        LinearLayout oneOfThreeInfo = new LinearLayout(this);
        oneOfThreeInfo.setOrientation(LinearLayout.HORIZONTAL);
        oneOfThreeInfo.setGravity(Gravity.CENTER);

        int margin = (int) (10.0f * density);

        TextView classInfo = new TextView(this);
        classInfo.setText(getString(R.string.help));
        classInfo.setTextSize(15);
        classInfo.setTextColor(Color.WHITE);
        classInfo.setGravity(Gravity.CENTER);
        // Large top padding separates the central help text from the labels above it.
        classInfo.setPadding(sidePadding, margin * 4, sidePadding, margin);

        oneOfThreeInfo.addView(classInfo);

        // link to help videos
        LinearLayout linkToYoutube = new LinearLayout(this);
        linkToYoutube.setOrientation(LinearLayout.HORIZONTAL);
        linkToYoutube.setGravity(Gravity.CENTER);
        linkToYoutube.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // open link to web
        LinearLayout linkToWeb = new LinearLayout(this);
        linkToWeb.setOrientation(LinearLayout.VERTICAL);
        linkToWeb.setGravity(Gravity.CENTER);

        TextView iconToWeb = new TextView(this);
        iconToWeb.setText(getString(R.string.webHelp));
        iconToWeb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        iconToWeb.setPadding(gap * 2, 0, gap * 2, 0);
        iconToWeb.setTextColor(Color.WHITE);
        iconToWeb.setGravity(Gravity.CENTER_HORIZONTAL);
        iconToWeb.setTypeface(null, Typeface.BOLD);
        iconToWeb.setPadding(0, 3 * gap, 0, 0);

        // Opens the help videos page in a browser.
        iconToWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://help.example/videos"));
                startActivity(browserIntent);
            }
        });

        linkToWeb.addView(iconToWeb);

        linkToYoutube.addView(linkToWeb);

        // add columns to main
        overlayView.addView(mainHelp);
        overlayView.addView(toolbarInfo);
        overlayView.addView(buttonInfo);

        overlayView.addView(oneOfThreeInfo);
        overlayView.addView(linkToYoutube);

        // addContentView places the overlay over the existing layout instead of replacing it.
        addContentView(overlayView, overlayLayoutParam);
    }

    /**
     * Sorts the current class by family name, ignoring case, saves the new order as the period's
     * list and reloads the screen from it.
     */
    public void sortByFamilyName() {
        // Bubble sort: passes repeat until one makes no swap; swapping only on a strictly greater
        // name keeps equal names in their original order.
        boolean sortMade = true;
        // sort class names alphabetically
        while (sortMade) {
            sortMade = false;
            for (int i = 0; i < classSize - 1; i++) {
                if (familyNames[i].compareToIgnoreCase(familyNames[i + 1]) > 0) {
                    // All three name arrays swap together so each row keeps one student's full
                    // name.
                    String tempName = familyNames[i + 1];
                    familyNames[i + 1] = familyNames[i];
                    familyNames[i] = tempName;
                    String tempName1 = givenNames[i + 1];
                    givenNames[i + 1] = givenNames[i];
                    givenNames[i] = tempName1;
                    String tempName2 = middleNames[i + 1];
                    middleNames[i + 1] = middleNames[i];
                    middleNames[i] = tempName2;
                    sortMade = true;
                }
            }
        }

        //save to shared preferences
        String stringToSave = " ,";
        // Rebuilds the list string as " ," plus given, family, middle triples and a closing " ",
        // the format loadClassStudents parses.
        for (int i = 0; i < classSize; i++) {
            stringToSave += givenNames[i] + ",";
            stringToSave += familyNames[i] + ",";
            stringToSave += middleNames[i] + ",";
        }
        stringToSave += " ";

        // Overwrites only the current period's list, leaving other periods untouched.
        prefsEditor.putString("classStudentNames" + currentPeriod, stringToSave);
        prefsEditor.commit();

        // Reloading from the saved string and rebuilding keeps the arrays, rows and scores
        // consistent with storage.
        loadClassStudents();
        rebuildGrid();
        recomputeScores();
        refreshScoreIcons();
        refreshPhotos();
    }

    /**
     * Same sort, save and reload as sortByFamilyName, keyed on the given name.
     */
    public void sortByGivenName() {
        boolean sortMade = true;
        // sort class names alphabetically
        while (sortMade) {
            sortMade = false;
            for (int i = 0; i < classSize - 1; i++) {
                // Case-insensitive comparison; only the key differs from the family-name sort.
                if (givenNames[i].compareToIgnoreCase(givenNames[i + 1]) > 0) {
                    String tempName = familyNames[i + 1];
                    familyNames[i + 1] = familyNames[i];
                    familyNames[i] = tempName;
                    String tempName1 = givenNames[i + 1];
                    givenNames[i + 1] = givenNames[i];
                    givenNames[i] = tempName1;
                    String tempName2 = middleNames[i + 1];
                    middleNames[i + 1] = middleNames[i];
                    middleNames[i] = tempName2;
                    sortMade = true;
                }
            }
        }

        //save to shared preferences
        String stringToSave = " ,";
        for (int i = 0; i < classSize; i++) {
            stringToSave += givenNames[i] + ",";
            stringToSave += familyNames[i] + ",";
            stringToSave += middleNames[i] + ",";
        }
        stringToSave += " ";

        prefsEditor.putString("classStudentNames" + currentPeriod, stringToSave);
        prefsEditor.commit();

        loadClassStudents();
        rebuildGrid();
        recomputeScores();
        refreshScoreIcons();
        refreshPhotos();
    }

    /**
     * Sorts the current class by score from highest to lowest with the same bubble sort, so rows
     * with -1 end up last and equal scores keep their order.
     */
    public void sortByScore() {
        boolean sortMade = true;
        // sort class names from highest to lowest score
        while (sortMade) {
            sortMade = false;
            for (int i = 0; i < classSize - 1; i++) {
                // Swaps when the next row scores higher, producing descending order.
                if (scores[i] < scores[i + 1]) {
                    String tempName = familyNames[i + 1];
                    familyNames[i + 1] = familyNames[i];
                    familyNames[i] = tempName;
                    String tempName1 = givenNames[i + 1];
                    givenNames[i + 1] = givenNames[i];
                    givenNames[i] = tempName1;
                    String tempName2 = middleNames[i + 1];
                    middleNames[i + 1] = middleNames[i];
                    middleNames[i] = tempName2;

                    // Scores move with the names so later passes compare the right values; they
                    // are recomputed after the reload anyway.
                    int tempScore = scores[i + 1];
                    scores[i + 1] = scores[i];
                    scores[i] = tempScore;
                    sortMade = true;
                }
            }
        }

        //save to shared preferences
        String stringToSave = " ,";
        // The new order is saved to storage, so it persists until another sort or list edit.
        for (int i = 0; i < classSize; i++) {
            stringToSave += givenNames[i] + ",";
            stringToSave += familyNames[i] + ",";
            stringToSave += middleNames[i] + ",";
        }
        stringToSave += " ";

        prefsEditor.putString("classStudentNames" + currentPeriod, stringToSave);
        prefsEditor.commit();

        loadClassStudents();
        rebuildGrid();
        recomputeScores();
        refreshScoreIcons();
        refreshPhotos();
    }

    /**
     * Maps each row's score to one of the score icons by threshold; a score of 75 is above 68 and
     * gets icon 6.
     */
    public void refreshScoreIcons() {
        for (int i = 0; i < classSize; i++) {
            // Buckets: -1 uses icon 0, above 94 icon 9, above 82 icon 7, above 68 icon 6, above 56
            // icon 5, above 43 icon 4, above 31 icon 3, above 18 icon 2, above 6 icon 1, and 0 to
            // 6 icon 8.
            if (scores[i] == -1) barImages[i].setImageBitmap(scoreBitmaps[0]);
            else if (scores[i] > 94) barImages[i].setImageBitmap(scoreBitmaps[9]);
            else if (scores[i] > 82) barImages[i].setImageBitmap(scoreBitmaps[7]);
            else if (scores[i] > 68) barImages[i].setImageBitmap(scoreBitmaps[6]);
            else if (scores[i] > 56) barImages[i].setImageBitmap(scoreBitmaps[5]);
            else if (scores[i] > 43) barImages[i].setImageBitmap(scoreBitmaps[4]);
            else if (scores[i] > 31) barImages[i].setImageBitmap(scoreBitmaps[3]);
            else if (scores[i] > 18) barImages[i].setImageBitmap(scoreBitmaps[2]);
            else if (scores[i] > 6) barImages[i].setImageBitmap(scoreBitmaps[1]);
            else barImages[i].setImageBitmap(scoreBitmaps[8]);
        }
    }

    /**
     * Sets rangeStartMs and rangeEndMs from rangeType using the device's calendar; recomputeScores
     * reads them.
     */
    public void computeDateRange() {
        Calendar c;

        // Today
        if (rangeType.equals("Today")) {
            c = Calendar.getInstance();

            int hourInt = c.get(Calendar.HOUR_OF_DAY);
            int minInt = c.get(Calendar.MINUTE);
            // Subtracts the elapsed hours and minutes, so at 14:30:20 the start lands on 00:00:20
            // today and the end 24 hours later.
            rangeStartMs = System.currentTimeMillis() - hourInt * 60 * 60 * 1000 - minInt * 60 * 1000;
            rangeEndMs = rangeStartMs + 1000 * 60 * 60 * 24;
        }

        // This week
        if (rangeType.equals("Week")) {
            c = Calendar.getInstance();
            // Calendar numbers Sunday as 1, so Sunday gives 0 and Saturday 6, and stepping back by
            // it reaches the most recent Sunday.
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;

            // Elapsed hours and minutes as milliseconds; at most about 86 million, which fits an
            // int.
            long hourMS = c.get(Calendar.HOUR_OF_DAY) * 3600000 + c.get(Calendar.MINUTE) * 60000;
            c.add(Calendar.DATE, -dayOfWeek);
            rangeStartMs = c.getTimeInMillis();
            rangeStartMs = rangeStartMs - hourMS;
            // Seven days from the start of that Sunday.
            rangeEndMs = rangeStartMs + 1000 * 60 * 60 * 24 * 7;
        }

        // This Month
        if (rangeType.equals("Month")) {
            c = Calendar.getInstance();
            int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

            // Going back by the day of the month less one lands on the 1st. The range starts there
            // and ends one day after now.
            c.add(Calendar.DATE, -dayOfMonth + 1);
            // Subtracting the current hour and minute moves the start to the beginning of the 1st,
            // to the minute.
            c.add(Calendar.HOUR_OF_DAY, -c.get(Calendar.HOUR_OF_DAY));
            c.add(Calendar.MINUTE, -c.get(Calendar.MINUTE));
            rangeStartMs = c.getTimeInMillis();
            // The end runs one day past now, so notes stamped later today still count.
            rangeEndMs = System.currentTimeMillis() + 1000 * 60 * 60 * 24;
        }

        // Last Month
        if (rangeType.equals("LastMonth")) {
            c = Calendar.getInstance();
            int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

            // On day 15, stepping back 15 days lands on the last day of the previous month, say
            // day 28; one more gives day 27; stepping back 27 lands on the last day of the month
            // before; adding one gives day 1 of the previous month.
            c.add(Calendar.DATE, -dayOfMonth);
            c.add(Calendar.DATE, -1);
            c.add(Calendar.DATE, -c.get(Calendar.DAY_OF_MONTH));
            c.add(Calendar.DATE, 1);
            c.add(Calendar.HOUR_OF_DAY, -c.get(Calendar.HOUR_OF_DAY));
            c.add(Calendar.MINUTE, -c.get(Calendar.MINUTE));
            // Length of the month the calendar now points to, so the range covers exactly that
            // month.
            int numDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);

            rangeStartMs = c.getTimeInMillis();
            // The long literal keeps the multiplication in 64 bits; 28 days gives 2419200000 ms,
            // more than an int holds.
            rangeEndMs = rangeStartMs + numDays * 86400 * 1000L;
        }

        //All
        if (rangeType.equals("All")) {
            // arbitrary old and new numbers
            rangeStartMs = 1483171200000L;
            // The cast makes the year-long span a long product; the end sits a year past now.
            rangeEndMs = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * (long) 365);
        }
        // Do Custom dates by reading from prefs.
        if (rangeType.equals("Custom")) {
            // Custom bounds come from preferences, defaulting to now and now plus seven days.
            rangeStartMs = prefs.getLong("customStartDate", System.currentTimeMillis());
            rangeEndMs = prefs.getLong("customEndDate", System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7);
        }
    }

    /**
     * Asks for confirmation before leaving, instead of closing on the first back press.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(getString(R.string.exitNote));
        builder1.setCancelable(true);

        builder1.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showToast(getString(R.string.exitApp));
                finish();
            }
        });
        builder1.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog alertDialog = builder1.create();
        alertDialog.show();
    }

    @Override //Override the Oncreate method
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context must be a GlobalVar for this cast; the bypass flag is pushed
        // into it before anything reads it.
        globalVar = (GlobalVar) getApplicationContext();
        globalVar.setFeatureEnabled(byPassIap);

        // Initialize market (Google, Amazon ...)
        market = globalVar.getStoreName();

        // get selectableItemBackground style
        final TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable-item background once so every button and row can reuse
        // its resource id.
        this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        // Initialize preferences, get preferences saved sPreference, and setup the editor
        prefs = getSharedPreferences("UserDB", prefMode);
        prefsEditor = prefs.edit();
        // Restores the last backup time so the hourly rule in onPause spans restarts.
        lastBackupTimeMs = prefs.getLong("lastBackupTimeMS", 0);

        // Create folders if they don't exist
        createFolders();

        //Google Drive API
        driveCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(driveScopes))
                .setBackOff(new ExponentialBackOff());

        // Number of visible class periods
        visibleClasses = prefs.getInt("numberClassesVisible", 10);

        // Screen density (for scaling etc)
        density = getResources().getDisplayMetrics().density;

        // Define units
        classNames = new String[maxClasses];
        givenNames = new String[maxStudents];
        familyNames = new String[maxStudents];
        middleNames = new String[maxStudents];

        // UI elements
        cellFrames = new FrameLayout[maxStudents];
        photoViews = new ImageView[maxStudents];
        initialViews = new TextView[maxStudents];
        nameRows = new LinearLayout[maxStudents];
        nameLabels = new TextView[maxStudents];
        logButtons = new LinearLayout[maxStudents];
        logIcons = new ImageView[maxStudents];
        barLayouts = new LinearLayout[maxStudents];
        barImages = new ImageView[maxStudents];
        rowLayouts = new LinearLayout[maxStudents];
        // Ten score icons, filled by loadScoreIcons after the row views exist.
        scoreBitmaps = new Bitmap[10];
        scores = new int[maxStudents];
        selectedFlags = new boolean[maxStudents];
        // Fixed room for 50 templates of each kind, the capacity loadQuickNotes fills.
        pNotes = new String[50];
        nNotes = new String[50];
        neutralNotes = new String[50];

        // Rating button labels
        positiveTitle = prefs.getString("positiveTitle", getString(R.string.positive));
        // The negative label is stored under improvementTitle, not a "negative" key.
        negativeTitle = prefs.getString("improvementTitle", getString(R.string.needsWork));
        neutralTitle = prefs.getString("neutralTitle", getString(R.string.neutral));

        // Get screen width and height
        android.graphics.Point screenSize = new android.graphics.Point();
        // Usable window size in pixels; width, height and width in dp drive the layout thresholds
        // below.
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        screenWidthDp = (int) (screenWidth / density);
        gap = (int) (5 * density);

        // Determine if phone, tablet etc
        DisplayMetrics metrics = new DisplayMetrics();
        // Real display metrics include system bars, so the device class does not change with bar
        // visibility.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realWidthDp = (int) (metrics.widthPixels / density);
        int realHeightDp = (int) (metrics.heightPixels / density);
        int minDp;
        if (realWidthDp > realHeightDp) minDp = realHeightDp;
        else minDp = realWidthDp;

        // Smallest side under 480 dp is a phone, under 720 dp a medium tablet, otherwise a large
        // tablet; e.g. 411 dp gives phone and font 15.
        if (minDp < 480) {
            deviceType = "phone";
            fontSize = 15;
        } else if (minDp < 720) {
            deviceType = "mtablet";
            fontSize = 16;
        } else {
            deviceType = "ltablet";
            fontSize = 18;
        }

        // Only phones are locked to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // This is main holding view of program
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Create toolbar and set as main actionbar
        Toolbar toolbar = new Toolbar(this);
        // The Toolbar becomes the action bar so the options menu and contextual bar appear in it.
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        toolbar.setElevation(10.0f);
        rootLayout.addView(toolbar);


        // Add toolbar inset
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            // Get the system bars (status + navigation)
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

            // Apply the margin
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Only the status bar height is applied as a top margin, keeping the toolbar below it;
            // consuming the insets stops further dispatch.
            params.topMargin = systemBars.top;
            v.setLayoutParams(params);

            return WindowInsetsCompat.CONSUMED;
        });

        // Create main toolbar
        int resizeWidth;

        LinearLayout toolBar = new LinearLayout(this);
        toolBar.setOrientation(LinearLayout.HORIZONTAL);
        toolBar.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        toolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));
        toolBar.setElevation(10.0f);

        // If on a big screen, set padding and resize for the large screen
        if (screenWidthDp > 600) {
            // On screens over 600 dp, equal side padding centres a 600 dp wide strip; at density 2
            // and 1600 px width that is (1600 - 1200) / 2 = 200 px each side.
            resizeWidth = (int) (screenWidth - ((600 * density)));
            resizeWidth = resizeWidth / 2;
            toolBar.setPadding(resizeWidth, 0, resizeWidth, 0);
        }

        // Create an upgrade layout
        upgradeLayout = new LinearLayout(this);
        upgradeLayout.setGravity(Gravity.CENTER);
        // The star takes a fixed width of five gaps; onStart hides it for premium users.
        upgradeLayout.setLayoutParams(new LinearLayout.LayoutParams(5 * gap, ViewGroup.LayoutParams.MATCH_PARENT));
        upgradeIcon = new ImageView(this);
        upgradeIcon.setImageResource(R.drawable.star);
        upgradeIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIcon), PorterDuff.Mode.MULTIPLY);
        upgradeLayout.addView(upgradeIcon);

        classSpinner = new TextView(this);
        classSpinner.setTextSize(19);
        classSpinner.setWidth(screenWidth / 3);
        classSpinner.setPadding(gap * 2, gap, gap, gap * 2);
        classSpinner.setTextColor(ContextCompat.getColor(this, R.color.white));
        classSpinner.setSingleLine(true);
        classSpinner.setClickable(true);
        classSpinner.setBackgroundResource(outValue.resourceId);


        classSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching classes is a premium feature; others get the purchase dialog.
                if (byPassIap || premium) {
                    selectClassPopup(classSpinner);
                } else {
                    showPurchaseDialog(getString(R.string.oops), getString(R.string.featureNotAvailable));
                }
            }
        });

        // add layouts to toolbar
        toolBar.addView(upgradeLayout);
        toolBar.addView(classSpinner);

        // add toolBar to root rootLayout
        rootLayout.addView(toolBar);

        // Main buttons
        int halfIconSize = (int) (density * 20.0f + 0.5f);
        // iconSize is exactly twice the rounded half size so the two-icon columns line up with the
        // photo column.
        iconSize = halfIconSize * 2;
        // Name column width is whatever remains after five icon widths and two gaps: at density 2
        // and 1080 px, 1080 - 400 - 20 = 660 px, and 80 + 660 + 160 + 160 plus 20 px row padding
        // fills 1080 px.
        int widthBased = (int) (screenWidth - halfIconSize * 10 + 0.5f);
        widthBased = widthBased - gap * 2;
        // If on a big screen, set padding and resize for the large screen
        if (screenWidthDp > 600) {
            // Large screens compute the name column from the centred 600 dp strip instead, e.g.
            // 1200 - 400 - 20 = 780 px at density 2.
            int wPadding = (int) ((int) (600 * density) - halfIconSize * 10 + 0.5f);
            widthBased = wPadding - gap * 2;
        }

        // Button bar
        buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlueBackground));
        buttonLayout.setElevation(10.0f);
        buttonLayout.setPadding(0, gap, 0, gap);
        buttonLayout.setGravity(Gravity.CENTER);

        // If on a big screen, set padding and resize for the large screen
        if (screenWidthDp > 600) {
            resizeWidth = (int) (screenWidth - ((600 * density)));
            resizeWidth = resizeWidth / 2;
            // Same centring padding as the toolbar so the buttons line up with the rows.
            buttonLayout.setPadding(resizeWidth, 0, resizeWidth, 0);
        }

        // Scale icons etc
        int buttonHeight = (int) (50 * density);

        // Create the buttons
        // Photos button
        photoIcon = new ImageView(this);
        photoIcon.setImageResource(R.drawable.picture);
        photoIcon.setColorFilter(ContextCompat.getColor(this, R.color.icon), PorterDuff.Mode.MULTIPLY);
        photoButton = new LinearLayout(this);
        photoButton.setOrientation(LinearLayout.VERTICAL);
        photoButton.setGravity(Gravity.CENTER);
        photoButton.setBackgroundResource(outValue.resourceId);
        photoButton.setLayoutParams(new LinearLayout.LayoutParams(iconSize, buttonHeight));
        // Opens the photo screen for the current class; the action bar is finished first so the
        // selection is cleared.
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }

                Intent iStudentPhotos = new Intent(TeacherNotes.this, StudentPhotos.class);
                iStudentPhotos.putExtra("currentPeriod", currentPeriod);
                iStudentPhotos.putExtra("scale", density);
                iStudentPhotos.putExtra("deviceType", deviceType);
                iStudentPhotos.putExtra("className", classNames[currentPeriod]);
                iStudentPhotos.putExtra("byPassIAP", byPassIap);
                iStudentPhotos.putExtra("market", market);
                startActivity(iStudentPhotos);
            }
        });

        // Sort button
        sortIcon = new ImageView(this);
        sortIcon.setImageResource(R.drawable.sort);
        sortIcon.setColorFilter(ContextCompat.getColor(this, R.color.icon), PorterDuff.Mode.MULTIPLY);
        sortButton = new LinearLayout(this);
        sortButton.setOrientation(LinearLayout.VERTICAL);
        // The sort button spans the name column width, keeping the bar aligned with the rows.
        sortButton.setLayoutParams(new LinearLayout.LayoutParams(widthBased, buttonHeight));
        sortButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        sortButton.setBackgroundResource(outValue.resourceId);

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }

                // Sort options are offered in a popup anchored to the button.
                sortPopup(sortButton);
            }
        });

        final ImageView logIcon = new ImageView(this);
        logIcon.setImageResource(R.drawable.log);
        logIcon.setColorFilter(ContextCompat.getColor(this, R.color.icon), PorterDuff.Mode.MULTIPLY);
        logButton = new LinearLayout(this);
        logButton.setOrientation(LinearLayout.VERTICAL);
        logButton.setGravity(Gravity.CENTER);
        logButton.setBackgroundResource(outValue.resourceId);
        logButton.setLayoutParams(new LinearLayout.LayoutParams(2 * iconSize, buttonHeight));
        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the overall log for the current class.
                Intent iLogOverall = new Intent(TeacherNotes.this, LogOverallUI.class);
                iLogOverall.putExtra("scale", density);
                iLogOverall.putExtra("deviceType", deviceType);
                iLogOverall.putExtra("currentClass", currentPeriod);
                iLogOverall.putExtra("market", market);
                startActivity(iLogOverall);
            }
        });

        final ImageView extraIcon;
        extraButton = new LinearLayout(this);
        extraButton.setOrientation(LinearLayout.VERTICAL);
        extraButton.setGravity(Gravity.CENTER);
        extraButton.setBackgroundResource(outValue.resourceId);
        // Takes two icon widths so the bar's columns match the log and score columns of the rows.
        extraButton.setLayoutParams(new LinearLayout.LayoutParams(2 * iconSize, buttonHeight));
        extraIcon = new ImageView(this);
        extraIcon.setImageResource(R.drawable.log2);
        extraIcon.setColorFilter(ContextCompat.getColor(this, R.color.icon), PorterDuff.Mode.MULTIPLY);

        photoButton.addView(photoIcon);
        sortButton.addView(sortIcon);

        logButton.addView(logIcon);

        buttonLayout.addView(photoButton);
        buttonLayout.addView(sortButton);
        buttonLayout.addView(logButton);
        buttonLayout.addView(extraButton);

        // Floating Action Button (main fab)
        fabContainer = new LinearLayout(this);
        fabContainer.setOrientation(LinearLayout.HORIZONTAL);
        fabContainer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Screens wider than 720 dp get less bottom padding and more right padding for the
        // floating button.
        if (screenWidthDp > 720) {
            fabContainer.setPadding(gap, gap,
                    gap * 5, 6 * gap);
        } else {
            fabContainer.setPadding(gap, gap,
                    gap * 3, 8 * gap);
        }
        // Turning off clipping lets the button's shadow draw beyond its container.
        fabContainer.setClipToPadding(false);
        fabContainer.setClipChildren(false);

        addStudentFab = new ExtendedFloatingActionButton(this);
        Drawable addIcon = getDrawable(R.drawable.personadd);

        addStudentFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.duereview)));
        addIcon.setColorFilter(ContextCompat.getColor(this, R.color.fabForeground), PorterDuff.Mode.MULTIPLY);
        addStudentFab.setTextColor(ContextCompat.getColor(this, R.color.fabForeground));
        addStudentFab.setIcon(addIcon);
        addStudentFab.setText(getString(R.string.addStudents));
        addStudentFab.setTextSize(20);

        addStudentFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }

                // Opens student management for the current class; the same screen is reachable
                // from the menu.
                Intent iManageStudents = new Intent(TeacherNotes.this, ManageStudents.class);
                iManageStudents.putExtra("currentClass", currentPeriod);
                iManageStudents.putExtra("deviceType", deviceType);
                iManageStudents.putExtra("market", market);
                startActivity(iManageStudents);
            }
        });

        fabContainer.addView(addStudentFab);

        LinearLayout fabLayout = new LinearLayout(this);
        fabLayout.setOrientation(LinearLayout.HORIZONTAL);
        fabLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        fabLayout.addView(fabContainer);

        // Overlay layout
        overlayLayout = new LinearLayout(this);
        overlayLayout.setOrientation(LinearLayout.VERTICAL);
        overlayLayout.setGravity(Gravity.BOTTOM | Gravity.END);

        // A tap on the layer closes it when open, through hideOverlay.
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayOpen) {
                    overlayOpen = false;
                    hideOverlay();
                }
            }
        });

        // Not clickable by default so taps pass through to the rows beneath.
        overlayLayout.setClickable(false);

        overlayLayout.addView(fabLayout);

        // Grid Layout to Hold List (holds each rowLayout)
        gridLayout = new LinearLayout(this);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));
        gridLayout.setElevation(5.0f);
        gridLayout.setClipToPadding(false);
        gridLayout.setClipChildren(false);

        // Over 1000 dp the list is 3/5 of the screen width; scrollView adds a 1/5 left padding, so
        // the list sits with 1/5 margins each side.
        if (screenWidthDp > 1000) {
            // Define full width for individual rowLayout
            int spaceAvailable = screenWidth;
            int columnWidth = (spaceAvailable * 3) / 5;

            // Layout rowLayout width is column width
            gridLayout.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            // Use full width for individual boxes
            gridLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        int nameLabelFontSize;
        // Portrait phones get a name font 1 point above the base size, other cases 3 above; e.g.
        // 16 versus 18 on a phone.
        if (screenWidth < screenHeight && (deviceType.equals("phone") || deviceType.equals("stablet")) ) {
            // add to portrait sizes
            nameLabelFontSize = fontSize + 1;

        } else {
            // else keep regular sizes
            nameLabelFontSize = fontSize + 3;

        }

        // Initialize row views
        for (int i = 0; i < maxStudents; i++) {
            // Student photos
            cellFrames[i] = new FrameLayout(this);        // create new square layout
            // The 700 offset is what cellClickListener subtracts to recover the row; name rows,
            // log icons and score images get 100, 300 and 500 offsets.
            cellFrames[i].setTag(i + 700);               // tag (with unique number for teacher notes
            cellFrames[i].setLayoutParams(                   // configure the layout
                    new LinearLayout.LayoutParams(iconSize, iconSize));
            // One shared listener serves every cell because the row comes from the tag.
            cellFrames[i].setOnClickListener(cellClickListener);

            photoViews[i] = new ImageView(this);              // create an image
            initialViews[i] = new TextView(this);             // create persons initials
            initialViews[i].setTextSize(fontSize + 1);
            initialViews[i].setTextColor(Color.WHITE);
            initialViews[i].setGravity(Gravity.CENTER);

            cellFrames[i].addView(photoViews[i]);             // add image to container
            // Initials are layered over the image in the FrameLayout so either can show.
            cellFrames[i].addView(initialViews[i]);           // add name initials to container


            // Student names
            // layout to hold family and given name
            final int rowNo = i;
            nameRows[i] = new LinearLayout(this);
            nameRows[i].setTag(i + 100);             // top tag set to +100
            nameRows[i].setOrientation(LinearLayout.VERTICAL);
            nameRows[i].setPadding(0, gap * 2, 0, gap * 2);
            nameRows[i].setBackgroundResource(outValue.resourceId);
            // Opens the editor for whoever occupies this row when tapped, since names are read at
            // click time.
            nameRows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                    Intent iEditStudent = new Intent(TeacherNotes.this, EditStudent.class);
                    iEditStudent.putExtra("scale", density);
                    iEditStudent.putExtra("market", market);
                    iEditStudent.putExtra("deviceType", deviceType);
                    iEditStudent.putExtra("classInt", currentPeriod);
                    iEditStudent.putExtra("newStudent", false);
                    // The student is identified by given, family and middle names joined with no
                    // separator, the same suffix used in note keys.
                    iEditStudent.putExtra("loadNameString", "" + givenNames[rowNo]
                            + familyNames[rowNo] + middleNames[rowNo]);
                    startActivity(iEditStudent);
                }
            });

            // name label
            nameLabels[i] = new TextView(this);
            nameLabels[i].setSingleLine(true);
            nameLabels[i].setPadding(gap * 3, 0, 0, 0);
            nameLabels[i].setHeight(iconSize);
            nameLabels[i].setWidth(widthBased);
            nameLabels[i].setTextSize(nameLabelFontSize);
            nameLabels[i].setTextColor(ContextCompat.getColor(this, R.color.icon));
            nameLabels[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            nameRows[i].addView(nameLabels[i]);

            // Log clicks
            final int refNo = i;
            logButtons[i] = new LinearLayout(this);
            logButtons[i].setGravity(Gravity.CENTER);
            logButtons[i].setLayoutParams(new LinearLayout.LayoutParams(2 * iconSize, iconSize));
            logButtons[i].setBackgroundResource(outValue.resourceId);

            logIcons[i] = new ImageView(this);
            logIcons[i].setImageResource(R.drawable.log);
            logIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
            logIcons[i].setTag(i + 300);

            logButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }

                    Intent iLogClass = new Intent(TeacherNotes.this, LogUI.class);
                    // Passes the row index rather than a name; the log screen works from that
                    // index.
                    iLogClass.putExtra("i", refNo);
                    iLogClass.putExtra("scale", density);
                    iLogClass.putExtra("deviceType", deviceType);
                    iLogClass.putExtra("market", market);
                    startActivity(iLogClass);
                }
            });

            logButtons[i].addView(logIcons[i]);

            // Score bar
            barLayouts[i] = new LinearLayout(this);
            barLayouts[i].setGravity(Gravity.CENTER);
            barLayouts[i].setBackgroundResource(outValue.resourceId);
            barLayouts[i].setLayoutParams(new LinearLayout.LayoutParams(iconSize * 2, iconSize));
            barImages[i] = new ImageView(this);
            // Each score image gets a tag of index + 500.
            barImages[i].setTag(i + 500);
            barLayouts[i].addView(barImages[i]);
        }
        //Load the score image bitmaps
        loadScoreIcons();

        // holding layout - for floating button over scrollview
        FrameLayout holdingLayout = new FrameLayout(this);
        // The ScrollView holds the list; the FrameLayout above stacks the button overlay over
        // everything.
        scrollView = new ScrollView(this);

        // Set up empty rows
        for (int i = 0; i < maxStudents; i++) {
            // All possible rows are prepared now so rebuildGrid only has to attach children.
            rowLayouts[i] = new LinearLayout(this);
            rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
            rowLayouts[i].setGravity(Gravity.CENTER);
            rowLayouts[i].setBackgroundResource(R.drawable.darkborder);
            rowLayouts[i].setPadding(gap * 2, 0, 0, 0);
        }

        // Set up scrollview to hold rows
        scrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setClipToPadding(false);
        scrollView.setFillViewport(true);

        // If on a big screen, add padding for the large screen
        if (screenWidthDp > 1000) scrollView.setPadding(screenWidth / 5, 0, 0, 0);
        // Hides the add-student button after scrolling down more than 40 px and shows it again
        // after scrolling up more than 40 px, only for non-premium users.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int currentY = scrollView.getScrollY();
                if (currentY - lastScrollY > 40) {
                    addStudentFab.hide();
                    // The reference point moves only when the button toggles, so small
                    // back-and-forth scrolling does nothing.
                    lastScrollY = currentY;
                } else if (currentY - lastScrollY < -40) {
                    if (!premium) addStudentFab.show();
                    lastScrollY = currentY;
                }
            }
        });

        // Add class names (with scrollview) to main view
        scrollView.addView(gridLayout);

        rootLayout.addView(buttonLayout);
        rootLayout.addView(scrollView);
        holdingLayout.addView(rootLayout);
        // overlayLayout is added after rootLayout so it draws above it.
        holdingLayout.addView(overlayLayout);

        // Set view to the main layout
        setContentView(holdingLayout);

        // Drives the contextual action bar shown while rows are selected: its menu offers a free
        // note and the three template lists.
        actionModeCallback = new ActionMode.Callback() {
            // Sets the rating titles on the contextual menu items
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Rating titles can change in settings, so they are applied every time the bar is
                // prepared.
                menu.findItem(R.id.action_cab_minus).setTitle(negativeTitle);
                menu.findItem(R.id.action_cab_plus).setTitle(positiveTitle);
                return true;
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.action_cab_note:
                        showAddNoteDialog();
                        return true;

                    case R.id.action_cab_plus:
                        // Template dialogs open only when at least one template exists; otherwise
                        // an explanation is shown.
                        if (pNoteCount > 0) addPositiveNotes();
                        else
                            showMessage(getString(R.string.oops), getString(R.string.noneExist));
                        return true;

                    case R.id.action_cab_minus:
                        if (nNoteCount > 0) addNegativeNotes();
                        else
                            showMessage(getString(R.string.oops), getString(R.string.noneExist));
                        return true;

                    case R.id.action_cab_neutral:
                        if (neutralNoteCount > 0) addNeutralNotes();
                        else
                            showMessage(getString(R.string.oops), getString(R.string.noneExist));
                        return true;

                    default:
                        return false;
                }
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Ending the bar clears every selection and restores photos, whether it was closed
                // by the user or by code.
                clearSelection();
                actionMode = null;
                selectedCount = 0;
                refreshPhotos();
            }

            // Inflates the contextual menu
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The title starts with the count known when the bar is created.
                mode.setTitle("" + selectedCount);
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_cab_choice, menu);
                return true;
            }
        };

        // Biometric sign-in is opened only when enabled in preferences and the device can
        // authenticate, and only once per instance.
        if (!fingerprintChecked) {
            if (prefs.getBoolean("useFingerPrint", false))
                if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                    fingerprintChecked = true;
                    Intent iFingerprintAuthentication = new Intent(TeacherNotes.this, BiometricAuthentication.class);
                    iFingerprintAuthentication.putExtra("scale", density);
                    startActivity(iFingerprintAuthentication);
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help item toggles the overlay: it builds a new one when hidden and hides the current
        // one otherwise.
        switch (item.getItemId()) {
            case R.id.action_view_help:
                if (!overlayShown) {
                    showHelpOverlay();
                } else {
                    overlayView.setVisibility(View.GONE);
                    overlayShown = false;
                }

                break;

            case R.id.action_feedback:
                // Opens a send intent prefilled with a feedback recipient and subject.
                Intent message = new Intent(android.content.Intent.ACTION_SEND);
                message.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@notes-app.example"});
                message.putExtra(Intent.EXTRA_SUBJECT, "Regarding Teacher Notes");
                message.setType("text/plain");
                startActivity(message);
                break;

            case R.id.memory_manage_main:
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }

                Intent iManageStudents = new Intent(TeacherNotes.this, ManageStudents.class);
                iManageStudents.putExtra("currentClass", currentPeriod);
                iManageStudents.putExtra("deviceType", deviceType);
                iManageStudents.putExtra("market", market);
                startActivity(iManageStudents);
                break;

            case R.id.action_rateApp:
                // Store link
                Uri uri = Uri.parse("");

                // Each known market gets its store link; any other market keeps the empty URI.
                if (market.equals("Google"))
                    uri = Uri.parse("market://details?id=com.apps.ips.teachernotes3");
                if (market.equals("Amazon"))
                    uri = Uri.parse("amzn://apps/android?p=com.apps.ips.teachernotes3");
                if (market.equals("SS"))
                    uri = Uri.parse("samsungapps://ProductDetail/com.apps.ips.teachernotes3");

                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
                break;

            case R.id.action_other_apps:
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }

                Intent iOtherApps = new Intent(TeacherNotes.this, OtherApps.class);
                iOtherApps.putExtra("market", market);
                iOtherApps.putExtra("deviceType", deviceType);
                startActivity(iOtherApps);
                break;

            case R.id.action_get_premium:
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }

                Intent iInAppPurchase = new Intent(TeacherNotes.this, SettingsInAppPurchase.class);
                iInAppPurchase.putExtra("scale", density);
                iInAppPurchase.putExtra("deviceType", deviceType);
                iInAppPurchase.putExtra("market", market);
                startActivity(iInAppPurchase);
                break;

            case R.id.action_help_us_improve:
                Uri uriSurvey = Uri.parse("https://survey.example/feedback");
                Intent surveyWebPage = new Intent(Intent.ACTION_VIEW, uriSurvey);
                startActivity(surveyWebPage);
                break;

            case R.id.action_share:
                shareApp();
                break;


            case R.id.action_settings:
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }

                Intent iSettings = new Intent(TeacherNotes.this, SettingsMain.class);
                iSettings.putExtra("scale", density);
                iSettings.putExtra("fontSize", fontSize);
                iSettings.putExtra("deviceType", deviceType);
                iSettings.putExtra("market", market);
                iSettings.putExtra("byPassIAP", byPassIap);
                // Passes the premium flag explicitly as a boolean extra.
                if (premium) iSettings.putExtra("hasPremium", premium);
                else iSettings.putExtra("hasPremium", false);
                startActivity(iSettings);
                break;
        }
        // The superclass call lets unhandled items be processed after this switch.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes an automatic backup file and starts a cloud upload when more than an hour has passed
     * since the last one or the activity is finishing.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Minutes since the last backup, truncated: 61 minutes or more passes the test below.
        long diff_ms = (System.currentTimeMillis() - lastBackupTimeMs);
        long minutesSinceLastBackup = (diff_ms / (60 * 1000));
        // Auto backup if sufficient time has passed (minutesSinceLastBackup)
        // or if the activity is finishing
        if ((minutesSinceLastBackup > 60) || this.isFinishing()) {
            // The new time is committed before the backup starts, so a failing write still counts
            // as a backup for the hourly rule.
            lastBackupTimeMs = System.currentTimeMillis();
            prefsEditor.putLong("lastBackupTimeMS", lastBackupTimeMs);
            prefsEditor.commit();

            // get date, time and format
            Date date = new Date(System.currentTimeMillis());

            // format it using SimpleDateFormat class
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd",
                    Locale.getDefault());
            // The file name carries only the date, so backups on the same day reuse one name and
            // overwrite each other locally and in the cloud.
            String dateString = sdf.format(date);

            // get the name for the backup file
            String backupName = "TeacherNotes_AutoBackup_" + dateString + ".txt";

            // backup to file
            NotesBackup nb = new NotesBackup();
            // NotesBackup writes the backup file into AutoBackup under the app's external files
            // folder.
            nb.writeBackup(this, getExternalFilesDir(null).toString() + "/AutoBackup/" + backupName);

            // Upload to cloud (if backup location is configured)
            if (dropboxToken != null) {
                backupFileName = backupName;
                // Dropbox is tried when a token exists; Drive is used only when no Dropbox token
                // is stored.
                new TeacherNotes.DropboxUploadTask(this, "AutoBackup", backupFileName, dropboxClient, dropboxCredential, prefsEditor).execute(new String[]{"hi", null, null});
            } else {
                // Check if Drive backup is configured
                if (driveCredential.getSelectedAccount() != null) {
                    backupFileName = backupName;
                    // The Drive upload needs driveService, which onResume builds when an account
                    // name is stored.
                    new TeacherNotes.DriveUploadTask(this, "AutoBackup", backupFileName, driveService).execute(new String[]{"hi", null, null});
                }
            }
        }
    }

    /**
     * Tints menu icons and chooses between the get-premium and rate-app items based on the premium
     * state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.memory_manage_main).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.icon), PorterDuff.Mode.MULTIPLY);

        // Menu Item - get premium
        MenuItem itemIAP = menu.findItem(R.id.action_get_premium);
        // Premium or bypass users never see the get-premium item.
        if (byPassIap || premium) {
            itemIAP.setVisible(false);
        }
        SpannableString s1 = new SpannableString(getString(R.string.premium));
        s1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, s1.length(), 0);
        itemIAP.setTitle(s1);

        MenuItem iGetPremium = menu.findItem(R.id.action_get_premium);
        MenuItem iHasPremium = menu.findItem(R.id.action_rateApp);
        // Non-premium users see get-premium and not the rate item; premium users the reverse.
        if (!premium && !byPassIap) {
            // does not have premium - hide rate app and show get premium
            iHasPremium.setVisible(false);
        } else {
            // has premium - hide get premium
            iGetPremium.setVisible(false);
            iHasPremium.setVisible(true);
        }

        MenuItem mShareApp = menu.findItem(R.id.action_share);
        MenuItem mViewHelp = menu.findItem(R.id.action_view_help);
        mShareApp.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.icon), PorterDuff.Mode.MULTIPLY);
        mViewHelp.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.icon), PorterDuff.Mode.MULTIPLY);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // dropbox
        dropboxToken = prefs.getString("dropboxCredential", null);
        // The stored credential string is parsed back into a credential and client; a parse
        // failure leaves the previous client in place.
        if (dropboxToken != null) {
            try {
                dropboxCredential = DbxCredential.Reader.readFully(dropboxToken);
                DbxRequestConfig requestConfig = new DbxRequestConfig("TeacherNotes3");
                dropboxClient = new DbxClientV2(requestConfig, dropboxCredential);
            } catch (JsonReadException e) {
                e.printStackTrace();
            }

        }

        // Premium or bypass raises the note limit here too, since onStart's callback may not have
        // returned yet.
        if (byPassIap || premium) maxNotesPerStudent = 400;

        // Forces onPrepareOptionsMenu to run again so menu items reflect the latest premium state.
        invalidateOptionsMenu();

        // Google Drive
        String googleAccount = prefs.getString("driveAccountName", null);
        // If no google account is set, but one was previously set
        if (googleAccount != null && driveCredential.getSelectedAccountName() == null) {
            // The Drive account and service are set up only once per instance, while the
            // credential has no account yet.
            driveCredential.setSelectedAccountName(googleAccount);
            driveService = new Drive.Builder(httpTransport, jsonFactory, driveCredential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
        }

        // Name display order
        firstNameFirst = prefs.getBoolean("nameOrder", false);

        // Runs after onStart has set currentPeriod and the date range, so the names, rows and
        // scores match the chosen class and range.
        loadClassStudents();
        rebuildGrid();
        recomputeScores();
        refreshScoreIcons();
        // Photos last, since they depend on the names just loaded and on the cells attached by
        // rebuildGrid.
        refreshPhotos();

        // Check for backup location
        checkCloudBackup();
    }

    /**
     * Reads display settings and the current period, checks the premium entitlement and shows
     * first-run, update or review prompts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Visible number of classes
        visibleClasses = prefs.getInt("numberClassesVisible", 10);

        // get the date range
        rangeType = prefs.getString("rangeType", "All");
        // The range must be set before onResume runs recomputeScores.
        computeDateRange();

        // Check if user has premium
        if (market.equals("Google") || market.equals("Amazon")) {
            // The result arrives later through this callback, so code running after this call in
            // onStart sees the previous premium value.
            Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                @Override
                public void onError(PurchasesError error) {
                    // handle error if necessary
                }

                // use revenuecat, check for entitlement and set variable
                @Override
                public void onReceived(CustomerInfo customerInfo) {
                    // An absent Premium entitlement is handled like an inactive one, except that
                    // bypass users keep the star hidden.
                    if (customerInfo.getEntitlements().get("Premium") != null) {
                        // entitlement exists
                        if (customerInfo.getEntitlements().get("Premium").isActive()) {
                            // user has subscribed
                            globalVar.setPremiumEnabled(true);
                            // An active entitlement sets the shared flag, raises the note limit
                            // and hides the upgrade star and add-student button.
                            premium = true;
                            maxNotesPerStudent = 400;
                            upgradeLayout.setVisibility(View.GONE);
                            addStudentFab.setVisibility(View.GONE);
                        } else {
                            // user has not subscribed
                            premium = false;
                            // Inactive entitlement reverts to the 100-note limit and shows the
                            // upgrade star again.
                            maxNotesPerStudent = 100;
                            globalVar.setPremiumEnabled(false);
                            upgradeLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // something is wrong - this entitlement doesn't exist in store
                        if (byPassIap) upgradeLayout.setVisibility(View.GONE);
                        else {
                            premium = false;
                            maxNotesPerStudent = 100;
                            globalVar.setPremiumEnabled(false);
                            upgradeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        // Class names are needed before the class label is set below.
        loadClassNames();

        if (seedOnStart) seedSampleStudents();
        // Restores the last chosen class; it must be a valid index into classNames.
        currentPeriod = prefs.getInt("currentPeriod", 0);
        loadQuickNotes();

        classSpinner.setText(classNames[currentPeriod]);

        int installedVersion = prefs.getInt("firstRunDialog", 0);
        // A stored version of 0 means this is the first run.
        if (installedVersion == 0) showFirstRunDialog();

        if (installedVersion < firstRunVersion) {
            // An older but nonzero version means the app was updated since its last run.
            if (installedVersion > 0) showUpdateDialog();

            // set version
            prefsEditor.putInt("firstRunDialog", firstRunVersion);
            prefsEditor.commit();
        } else {
            // The review prompt is considered only on runs where the version was already current
            // and the user is premium.
            if (premium) {
                // this checks for app rating if user has subscription
                // and updates fewer than every 3 months
                int lastCheckInt;
                // The first eligible run only stores the time, so the prompt comes at least 91
                // whole days later.
                if (prefs.contains("reviewCheckMS")) {
                    long lastCheck = prefs.getLong("reviewCheckMS", System.currentTimeMillis());
                    long diff_ms = (System.currentTimeMillis() - lastCheck);
                    lastCheckInt = (int) (diff_ms / 86400000);
                    // Whole days since the last review check; it must exceed 90.
                    if (lastCheckInt > 90) {
                        // Create ReviewManager instance
                        ReviewManager manager = ReviewManagerFactory.create(this);
                        Task<ReviewInfo> request = manager.requestReviewFlow();

                        request.addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                // We got the ReviewInfo object
                                ReviewInfo reviewInfo = task.getResult();
                                // update prefs to avoid showing this again
                                prefsEditor.putLong("reviewCheckMS", System.currentTimeMillis());
                                // The time is saved as soon as the review info arrives, before the
                                // flow is launched.
                                prefsEditor.commit();
                                Task<Void> flow = manager.launchReviewFlow(TeacherNotes.this, reviewInfo);
                                flow.addOnCompleteListener(t2 -> {
                                    // do nothing
                                    if (t2.isSuccessful()) {
                                    }
                                });
                            }
                        });
                    }
                } else {
                    prefsEditor.putLong("reviewCheckMS", System.currentTimeMillis());
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Re-attaches row views for the current class: every row is emptied first, then the first
     * classSize rows get their four parts and are added to the grid.
     */
    public void rebuildGrid() {
        // Emptying every row first matters because a child view can have only one parent;
        // re-adding a cell still attached elsewhere would throw.
        gridLayout.removeAllViews();                // delete any existing rowLayouts in grid
        for (int i = 0; i < maxStudents; i++) {     // for every student, remove all views
            rowLayouts[i].removeAllViews();
        }

        // Fill rows for the current class
        for (int i = 0; i < classSize; i++) {
            if (firstNameFirst) {
                // Label order follows firstNameFirst: "Given Family" or "Family, Given".
                nameLabels[i].setText(givenNames[i] + " " + familyNames[i]);
            } else {
                nameLabels[i].setText(familyNames[i] + ", " + givenNames[i]);
            }
            rowLayouts[i].addView(cellFrames[i]);
            rowLayouts[i].addView(nameRows[i]);
            rowLayouts[i].addView(logButtons[i]);
            rowLayouts[i].addView(barLayouts[i]);
        }

        // Add rows to grid
        for (int i = 0; i < classSize; i++) {
            // Rows are added in index order, so the display order equals the order of the stored
            // list.
            gridLayout.addView(rowLayouts[i]);
        }
    }

    /**
     * Parses the current period's stored list into the name arrays and sets classSize.
     */
    public void loadClassStudents() {
        // Load the names for the current period (currentPeriod) from shared preferences
        // this short term memory list is used to update all aspects of the view
        String tempString = prefs.getString("classStudentNames" + currentPeriod, " , ");
        String[] tempArray = tempString.split(",");
        // " ,G,F,M, " splits into five fields, so (5 - 2) / 3 = 1 student; the empty default " , "
        // gives 0.
        classSize = (tempArray.length - 2) / 3; // total -2 when empty, remove commas
        for (int i = 0; i < classSize; i++) {
            // Triples start at field 1 after the leading placeholder: given, family, middle.
            givenNames[i] = tempArray[1 + i * 3];
            familyNames[i] = tempArray[2 + i * 3];
            middleNames[i] = tempArray[3 + i * 3];
        }

    }

    /**
     * Lists the visible class periods in a popup and switches to the picked one, saving it and
     * reloading the screen.
     */
    public void selectClassPopup(View v) {
        PopupMenu popup = new PopupMenu(TeacherNotes.this, v);

        // add class names
        for (int i = 0; i < visibleClasses; i++) {
            // Item ids equal the class index, so the picked id can be used directly as
            // currentPeriod.
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, classNames[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // since they will be added sequentially starting at zero
                currentPeriod = item.getItemId();

                // Now load data for the current class and refresh the rows
                prefsEditor.putInt("currentPeriod", currentPeriod);
                // Saved immediately so onStart restores this class next time.
                prefsEditor.commit();

                classSpinner.setText(classNames[currentPeriod]);

                // If previous selection
                if (actionMode != null) {
                    // Any selection belongs to the previous class, so the action bar is ended
                    // before the rows change.
                    actionMode.finish();
                    actionMode = null;
                }

                // Same load-and-refresh sequence as onResume, in the same order.
                loadClassStudents();
                rebuildGrid();
                recomputeScores();
                refreshScoreIcons();
                refreshPhotos();

                // show the fab
                if (!premium) addStudentFab.show();

                return true;
            }
        });

        popup.show();
    }

    /**
     * Offers the three sort orders; item ids 0, 1 and 2 select given name, family name and score.
     */
    public void sortPopup(View v) {
        PopupMenu popup = new PopupMenu(TeacherNotes.this, v);
        popup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.byGiven));
        popup.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.byFamily));
        popup.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.byScore));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // since they will be added sequentially starting at zero
                if (item.getItemId() == 0) sortByGivenName();
                if (item.getItemId() == 1) sortByFamilyName();
                if (item.getItemId() == 2) sortByScore();
                return true;
            }
        });

        popup.show();
    }

    /**
     * Uploads a backup file from its local folder to the same folder on Dropbox off the main
     * thread. The result is always null and the finish handler does nothing.
     */
    static class DropboxUploadTask extends AsyncTask {
        /**
         * Set from the backup folder and file name at the start of the upload.
         */
        File localDropboxUploadFile;
        Context context;
        String folder;
        String backupFileName;
        /**
         * Replaced with a new client when the credential is refreshed after a failed upload.
         */
        DbxClientV2 dropboxClient;
        DbxCredential dropboxCredential;
        /**
         * Editor used to save a refreshed credential so later runs read the updated value.
         */
        SharedPreferences.Editor prefsEditor;

        DropboxUploadTask(Context context, String folder, String backupFileName, DbxClientV2 dropboxClient, DbxCredential dropboxCredential, SharedPreferences.Editor prefsEditor) {
            this.context = context;
            this.folder = folder;
            this.backupFileName = backupFileName;
            this.dropboxClient = dropboxClient;
            this.dropboxCredential = dropboxCredential;
            this.prefsEditor = prefsEditor;
        }
        @Override
        protected Object doInBackground(Object[] objects) { return uploadToDropbox((String[]) objects); }
        @Override
        protected void onPostExecute(Object onPostExecuteInput) { onUploadFinished((String) onPostExecuteInput); }
        @Override
        protected void onPreExecute() { super.onPreExecute(); }

        /**
         * Uploads the local backup to the same folder name in Dropbox, refreshing the credential
         * and retrying once if the first attempt fails.
         */
        protected String uploadToDropbox(String[] args) {
            // The local path is the app's external files folder plus the folder name, e.g.
            // AutoBackup/.
            String externalDirectory = context.getExternalFilesDir(null) + "/" + folder + "/";
            localDropboxUploadFile = new File(externalDirectory, backupFileName);

            // try-with-resources closes the file stream after the upload or on failure.
            try (InputStream in = new FileInputStream(localDropboxUploadFile)) {
                // The remote path mirrors the local folder. OVERWRITE replaces a
                // same-name file, so one file is kept per day.
                dropboxClient.files().uploadBuilder("/" + folder + "/" + backupFileName)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);
                // Do nothing if this works!
            } catch (DbxException | IOException e) {

                // May need to refresh token
                try {
                    // Any upload or read failure triggers one credential refresh, since an expired
                    // access token surfaces as a failure here.
                    DbxRequestConfig requestConfig = new DbxRequestConfig("TeacherNotes3");
                    dropboxCredential.refresh(requestConfig);

                    // The refreshed credential's string form is stored under the same key onResume
                    // reads.
                    prefsEditor.putString("dropboxCredential", dropboxCredential.toString());
                    prefsEditor.commit();

                    // Update users Dropbox client..
                    dropboxClient = new DbxClientV2(requestConfig, dropboxCredential);

                    // Attempt upload again
                    try (InputStream in = new FileInputStream(localDropboxUploadFile)) {
                        // Second and last attempt; a failure here is only logged.
                        dropboxClient.files().uploadBuilder("/" + folder + "/" + backupFileName)
                                .withMode(WriteMode.OVERWRITE)
                                .uploadAndFinish(in);
                        // Do nothing if this works!
                    } catch (DbxException | IOException e2) {
                        e2.printStackTrace();
                    }

                } catch (DbxException dbxe) {
                    dbxe.printStackTrace();
                }
            }
            // The result is null whether the upload succeeded or not.
            return null;
        }

        protected void onUploadFinished(String s) {
        }
    }

    /**
     * Finds or creates a "TeacherNotes" folder, then the backup's folder inside it, all within
     * the app data folder, and uploads the backup there. It runs off the main thread because
     * each Drive call is a blocking network request.
     */
    static class DriveUploadTask extends AsyncTask {
        /**
         * Context is used only to locate the external files folder for the local backup.
         */
        Context context;
        String folder;
        String backupFileName;
        /**
         * Must be a built Drive client; onPause starts this task only when an account is selected.
         */
        Drive driveService;

        DriveUploadTask(Context context, String folder, String backupFileName, Drive driveService) {
            this.context = context;
            this.folder = folder;
            this.backupFileName = backupFileName;
            this.driveService = driveService;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return uploadToDrive((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object onPostExecuteInput) {
            onUploadFinished((String) onPostExecuteInput);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Runs three lookups in the app data space: the TeacherNotes folder, the backup folder
         * inside it and the backup file inside that, creating the folders when missing and
         * replacing the file.
         */
        protected String uploadToDrive(String[] args) {

            boolean foundRootFolder = false;
            boolean foundAutoFolder = false;

            // Ids stay empty until a lookup finds or creates the matching item.
            String rootFolderId = "";
            String autoFolderId = "";
            String fileId = "";

            try {
                FileList result;
                com.google.api.services.drive.model.File file;
                String pageToken = null;
                // Pages through the results until there is no next-page token; when several
                // folders match, the last one listed is used.
                do {
                    result = driveService.files().list()
                            .setQ("name='TeacherNotes'"
                                    + " and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();

                    for (com.google.api.services.drive.model.File found : result.getFiles()) {
                        rootFolderId = found.getId();
                        foundRootFolder = true;
                    }
                    // A null token ends the paging loop.
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // if root folder doesn't exist, create it
                if (!foundRootFolder) {
                    // Created with appDataFolder as parent so it stays in the hidden app data
                    // space.
                    file = new com.google.api.services.drive.model.File();
                    file.setParents(Collections.singletonList("appDataFolder"));
                    file.setName("TeacherNotes");
                    file.setMimeType("application/vnd.google-apps.folder");
                    file = driveService.files().create(file)
                            .setFields("id")
                            .execute();

                    // The new folder's id becomes the parent for the next lookup.
                    rootFolderId = file.getId();
                }

                // files.list()
                pageToken = null;

                do {
                    // Searches by name, parent and folder type, so only the folder inside
                    // TeacherNotes matches.
                    result = driveService.files().list()
                            .setQ("name='" + folder + "'"
                                    + " and '" + rootFolderId + "'"
                                    + " in parents"
                                    + " and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();

                    for (com.google.api.services.drive.model.File found : result.getFiles()) {
                        autoFolderId = found.getId();
                        foundAutoFolder = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // if auto folder doesn't exist, create it
                if (!foundAutoFolder) {
                    file = new com.google.api.services.drive.model.File();
                    // The backup folder is created under TeacherNotes, mirroring the local folder
                    // name.
                    file.setParents(Collections.singletonList(rootFolderId));
                    file.setName(folder);
                    file.setMimeType("application/vnd.google-apps.folder");
                    Drive.Files.Create create = driveService.files().create(file)
                            .setFields("id");
                    file = create.execute();

                    autoFolderId = file.getId();
                }

                // See if file exists in the folder
                boolean fileExists = false;
                // files.list()
                pageToken = null;

                do {
                    // Looks for a file with the backup's name in that folder; the last match is
                    // the one replaced.
                    result = driveService.files().list()
                            .setQ("name='" + backupFileName + "'"
                                    + " and '" + autoFolderId + "'"
                                    + " in parents").setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();

                    for (com.google.api.services.drive.model.File found : result.getFiles()) {
                        fileId = found.getId();
                        fileExists = true;
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // Now upload
                String sdPath = context.getExternalFilesDir(null).toString();
                // The upload reads the same local file the backup writer created in onPause.
                File gFile = new File(sdPath + "/" + folder + "/" + backupFileName);
                // Uploaded as plain text with the backup's name and the backup folder as its only
                // parent.
                FileContent mediaContent = new FileContent("text/plain", gFile);
                com.google.api.services.drive.model.File newGFile = new com.google.api.services.drive.model.File();
                newGFile.setName(backupFileName);
                newGFile.setParents(Collections.singletonList(autoFolderId));
                if (fileExists) {
                    // An existing file is deleted before the new one is created, so the folder
                    // keeps a single copy per name.
                    driveService.files().delete(fileId).execute();
                    driveService.files().create(newGFile, mediaContent)
                            .setFields("id")
                            .execute();
                } else {
                    driveService.files().create(newGFile, mediaContent)
                            .setFields("id")
                            .execute();
                }

            } catch (IOException e) {
            }
            // Returns null in every case; any network or file error stops the remaining steps, and
            // folders already created stay.
            return null;
        }

        /**
         * Receives the null result on the main thread and takes no action.
         */
        protected void onUploadFinished(String s) {
        }
    }
}
