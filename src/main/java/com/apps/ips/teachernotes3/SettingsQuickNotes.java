/*
 * Lets the user edit four lists of quick notes (the "positive", "negative" and "neutral" student
 * lists and a parent list) and rename the three student list titles, all stored in the "UserDB"
 * shared preferences. onCreate builds the whole view tree in code, loads each list from a
 * comma-joined preference string into a fixed 50-slot array with a count, and draws the student
 * columns. Every edit, move, delete or add changes the array, calls saveNotes for that list, then
 * calls the matching populate method to redraw it. A students/parents switch chooses which columns
 * fill the scrolling container: bottom navigation below 600dp, a toggle group at 600dp and wider.
 * onStart re-applies the saved tab, and a floating button opens an overlay for adding notes, where
 * free users may add a student note only while that list holds fewer than five.
 */
package com.apps.ips.teachernotes3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;

public class SettingsQuickNotes extends AppCompatActivity {

    /**
     * Mode passed to getSharedPreferences in onCreate, so the "UserDB" file is opened private to
     * the app.
     */
    int privateMode = Context.MODE_PRIVATE;
    /**
     * Screen metrics are filled once in onCreate. density comes from the launching intent, spacing
     * is 5dp in pixels, and screenWidthDp is the pixel width divided by density; the populate
     * methods and the layout code derive every width and padding from these.
     */
    String deviceType; int spacing; int screenWidth; int screenHeight; int screenWidthDp; float density;
    /**
     * Resolved theme attribute whose resourceId gives the borderless ripple background set on the
     * header buttons and the edit icons.
     */
    TypedValue selectableBackground;
    /**
     * Read from GlobalVar in onCreate; either flag being true lifts the five-note check in the add
     * handlers for the three student lists.
     */
    boolean isSubscribed;
    boolean isPurchased;

    /**
     * Column containers kept for the activity's life and re-added to notesContainer whenever the
     * tab changes; each populate method clears and refills one of them.
     */
    LinearLayout parentColumn; LinearLayout negativeColumn; LinearLayout positiveColumn; LinearLayout neutralColumn;

    /**
     * Number of valid notes at the front of each array. Entries at or past the count are ignored
     * by drawing and saving, so the count is the only record of a list's length.
     */
    int positiveCount = 0; int negativeCount = 0; int neutralCount = 0; int parentCount = 0;

    /**
     * Fixed capacity of 50 per list, matching the 50 edit icons per list and the cap checked in
     * showNoteEditDialog.
     */
    String[] parentNotes = new String[50]; String[] positiveNotes = new String[50]; String[] negativeNotes = new String[50]; String[] neutralNotes = new String[50];

    /**
     * Titles of the three student columns, loaded from preferences with string resource defaults
     * and changed only through showTitleDialog.
     */
    String positiveTitle; String improvementTitle; String neutralTitle;
    /**
     * Header title views; showTitleDialog sets their text directly, so a rename shows without
     * redrawing the column.
     */
    TextView positiveTitleView; TextView neutralTitleView; TextView improvementTitleView;

    /**
     * Header buttons; each opens showTitleDialog for its own column.
     */
    ImageView positiveAddButton; ImageView improvementAddButton; ImageView neutralAddButton;

    /**
     * Labels beside the add buttons in the edit overlay; they carry the same text as the column
     * titles and are updated together with them.
     */
    TextView positiveActionLabel; TextView neutralActionLabel; TextView improvementActionLabel;

    /**
     * Edit icons created once in onCreate, one per slot. The icon at index i opens the menu for
     * note i of its list, and the populate methods move each one into a freshly built row.
     */
    ImageView[] positiveEditIcons = new ImageView[50]; ImageView[] negativeEditIcons = new ImageView[50]; ImageView[] neutralEditIcons = new ImageView[50]; ImageView[] parentEditIcons = new ImageView[50];

    /**
     * True while the add overlay is open; the main FAB uses it to tell the opening tap from the
     * second tap that adds a neutral note.
     */
    boolean editMode = false;

    LinearLayout rootLayout;
    MaterialButtonToggleGroup modeToggle;
    BottomNavigationView bottomNav;

    /**
     * Either "students" or "parents"; saved in onSaveInstanceState under "mode" and read by the
     * main FAB and by onStart.
     */
    String currentTab = "students";

    /**
     * Preferences and a single shared editor; each write here is followed by commit, so changes
     * are stored before the method returns.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Vertical container inside the ScrollView that holds whichever columns the current tab shows.
     */
    LinearLayout notesContainer;

    /**
     * Header rows created once in onCreate; the populate methods re-add them as the first child
     * after clearing a column.
     */
    LinearLayout positiveHeaderRow; LinearLayout negativeHeaderRow; LinearLayout neutralHeaderRow;

    /**
     * Main FAB, the bar holding it with its label, and the positive and negative add bars that
     * appear above it during edit mode.
     */
    FloatingActionButton mainFab;
    private FloatingActionButton positiveFab;
    private FloatingActionButton negativeFab;
    LinearLayout mainBar;
    LinearLayout positiveBar;
    LinearLayout negativeBar;

    /**
     * Wrappers around the add bars that the show and hide animations run on, so each bar moves as
     * one unit with its label and mini FAB.
     */
    LinearLayout positiveRow;
    LinearLayout negativeRow;

    /**
     * Overlay from the layout that stacks the FAB rows at the bottom end; in edit mode it dims the
     * screen and a tap on it closes edit mode.
     */
    LinearLayout editPanel;

    /**
     * Loaded once in onCreate. The positive and negative rows each use their own pair of show and
     * hide animations.
     */
    private Animation showPositiveAnim;
    private Animation hidePositiveAnim;
    private Animation showNegativeAnim;
    private Animation hideNegativeAnim;

    /**
     * Rebuilds the negative column from negativeNotes: clear it, free every edit icon from the row
     * it sat in, re-add the header, then add one row per note up to negativeCount. It relies on
     * onCreate having built the icons and the header row first.
     */
    public void populateNegativeColumn() // Draw all the Negative Column elements for the editable list.
    {
        // Column width takes one of three cases by screen width in dp. Example: 360dp at density 2
        // gives screenWidth 720, spacing 10 and colWidth 720 - 120 = 600 pixels; a 700dp screen
        // gets a fixed 500dp; above 1000dp each column takes half the screen less eight spacings.
        int colWidth;
        if (screenWidthDp > 1000) colWidth = (int) (screenWidth * 0.5 - spacing * 8);
        else {
            if (screenWidthDp > 600) colWidth = (int) (500 * density);
            else colWidth = screenWidth - spacing * 12;
        }

        // Clearing the column drops the old rows, but those rows still own their edit icons.
        negativeColumn.removeAllViews();

        // A view can have only one parent and addView throws if it already has one, so each icon's
        // old row is emptied before the icon is reused below. All 50 are checked because rows
        // taken out of the column still hold icons, including icons past the new count after a
        // delete.
        for (int i = 0; i < 50; i++) { // Remove editDropDown icons from previous parent
            if (negativeEditIcons[i].getParent() != null) ((ViewGroup) negativeEditIcons[i].getParent()).removeAllViews();
        }

        // The header comes back first because removeAllViews took it out as well.
        negativeColumn.addView(negativeHeaderRow);

        // One row per note: its text and its edit icon
        for (int i = 0; i < negativeCount; i++) {
            final LinearLayout singleNoteRow = new LinearLayout(this);
            singleNoteRow.setOrientation(LinearLayout.HORIZONTAL);
            singleNoteRow.setGravity(Gravity.CENTER_VERTICAL);

            final TextView noteName = new TextView(this);
            noteName.setText(negativeNotes[i]);
            // The text takes the column width less twelve spacings, leaving room for the icon at
            // the row's end; with the 600-pixel example that is 480 pixels.
            noteName.setWidth(colWidth - spacing * 12);
            noteName.setTextSize(16);
            noteName.setTextColor(ContextCompat.getColor(this, R.color.bgBlackGrayOpposite));

            singleNoteRow.addView(noteName);
            // Icon i keeps its click handler from onCreate, so it opens the menu for note i of
            // this list.
            singleNoteRow.addView(negativeEditIcons[i]);

            negativeColumn.addView(singleNoteRow);
        }
    }

    /**
     * Same rebuild as the negative column, using neutralNotes, neutralCount and the neutral header
     * row.
     */
    public void populateNeutralColumn() // Draw all the Neutral Column elements for the editable list.
    {
        int colWidth;
        if (screenWidthDp > 1000) colWidth = (int) (screenWidth * 0.5 - spacing * 8);
        else {
            if (screenWidthDp > 600) colWidth = (int) (500 * density);
            else colWidth = screenWidth - spacing * 12;
        }
        neutralColumn.removeAllViews();

        for (int i = 0; i < 50; i++) { // Remove editDropDown icons from previous parent
            if (neutralEditIcons[i].getParent() != null) ((ViewGroup) neutralEditIcons[i].getParent()).removeAllViews();
        }

        neutralColumn.addView(neutralHeaderRow);

        // One row per note: its text and its edit icon
        for (int i = 0; i < neutralCount; i++) {
            final LinearLayout singleNoteRow = new LinearLayout(this);
            singleNoteRow.setOrientation(LinearLayout.HORIZONTAL);
            singleNoteRow.setGravity(Gravity.CENTER_VERTICAL);

            final TextView noteName = new TextView(this);
            noteName.setText(neutralNotes[i]);
            noteName.setWidth(colWidth - spacing * 12);
            noteName.setTextSize(16);
            noteName.setTextColor(ContextCompat.getColor(this, R.color.bgBlackGrayOpposite));

            singleNoteRow.addView(noteName);
            singleNoteRow.addView(neutralEditIcons[i]);

            neutralColumn.addView(singleNoteRow);
        }
    }

    /**
     * Rebuilds the parent column like the others but adds no header row, so this column holds only
     * note rows.
     */
    public void populateParentColumn() // Draw all the Parent Column elements for the editable list.
    {
        int colWidth;
        if (screenWidthDp > 1000) colWidth = (int) (screenWidth * 0.5 - spacing * 8);
        else {
            if (screenWidthDp > 600) colWidth = (int) (500 * density);
            else colWidth = screenWidth - spacing * 12;
        }
        parentColumn.removeAllViews();

        for (int i = 0; i < 50; i++) // Remove editDropDown icons from previous parent
        {
            if (parentEditIcons[i].getParent() != null) ((ViewGroup) parentEditIcons[i].getParent()).removeAllViews();
        }

        for (int i = 0; i < parentCount; i++) // One row per note: its text and its edit icon
        {
            final LinearLayout singleNoteRow = new LinearLayout(this);
            singleNoteRow.setOrientation(LinearLayout.HORIZONTAL);
            singleNoteRow.setGravity(Gravity.CENTER_VERTICAL);

            final TextView noteName = new TextView(this);
            noteName.setText(parentNotes[i]);
            noteName.setWidth(colWidth - spacing * 12);
            noteName.setTextSize(16);
            noteName.setTextColor(ContextCompat.getColor(this, R.color.bgBlackGrayOpposite));

            singleNoteRow.addView(noteName);
            singleNoteRow.addView(parentEditIcons[i]);

            parentColumn.addView(singleNoteRow);
        }
    }

    /**
     * Same rebuild for positiveNotes and positiveCount, with the positive header row first.
     */
    public void populatePositiveColumn() // Draw all the Positive Column elements for the editable list.
    {
        int colWidth;
        if (screenWidthDp > 1000) colWidth = (int) (screenWidth * 0.5 - spacing * 8);
        else {
            if (screenWidthDp > 600) colWidth = (int) (500 * density);
            else colWidth = screenWidth - spacing * 12;
        }
        positiveColumn.removeAllViews();

        for (int i = 0; i < 50; i++) // Remove editDropDown icons from previous parent
        {
            if (positiveEditIcons[i].getParent() != null) ((ViewGroup) positiveEditIcons[i].getParent()).removeAllViews();
        }

        positiveColumn.addView(positiveHeaderRow);

        // One row per note: its text and its edit icon
        for (int i = 0; i < positiveCount; i++) {
            final LinearLayout singleNoteRow = new LinearLayout(this);
            singleNoteRow.setOrientation(LinearLayout.HORIZONTAL);
            singleNoteRow.setGravity(Gravity.CENTER_VERTICAL);

            final TextView noteName = new TextView(this);
            noteName.setText(positiveNotes[i]);
            noteName.setWidth(colWidth - spacing * 12);
            noteName.setTextSize(16);
            noteName.setTextColor(ContextCompat.getColor(this, R.color.bgBlackGrayOpposite));

            singleNoteRow.addView(noteName);
            singleNoteRow.addView(positiveEditIcons[i]);

            positiveColumn.addView(singleNoteRow);
        }
    }

    /**
     * Removes one note by shifting the later entries down one slot, then saves and redraws that
     * list. Any type other than "positive", "negative" or "neutral" is treated as the parent list.
     */
    public void deleteNote(String type, int position) {
        if (type.equals("positive")) {
            // Example: notes a, b, c, d with count 4, deleting position 1 gives a, c, d, d and
            // count 3; the extra d at index 3 lies past the count and is ignored by saving and
            // drawing.
            for (int moveBackPos = position; moveBackPos < positiveCount - 1; moveBackPos++)
                positiveNotes[moveBackPos] = positiveNotes[moveBackPos + 1];

            positiveCount--;

            // Saving before drawing keeps the stored list and the shown list in step; every change
            // in this class uses the same save-then-populate order.
            saveNotes("positive");
            populatePositiveColumn();
        }
        else if (type.equals("negative")) {
            for (int moveBackPos = position; moveBackPos < negativeCount - 1; moveBackPos++)
                negativeNotes[moveBackPos] = negativeNotes[moveBackPos + 1];

            negativeCount--;

            saveNotes("negative");
            populateNegativeColumn();
        }
        else if (type.equals("neutral")) {
            for (int moveBackPos = position; moveBackPos < neutralCount - 1; moveBackPos++)
                neutralNotes[moveBackPos] = neutralNotes[moveBackPos + 1];

            neutralCount--;

            saveNotes("neutral");
            populateNeutralColumn();
        }
        else {
            for (int moveBackPos = position; moveBackPos < parentCount - 1; moveBackPos++)
                parentNotes[moveBackPos] = parentNotes[moveBackPos + 1];

            parentCount--;

            saveNotes("parent");
            populateParentColumn();
        }
    }

    /**
     * When isNew is true, position is ignored and the text is appended at index count. The arrays
     * have 50 slots, so no dialog opens for a new note once count is 50. When editing, position
     * selects the note to overwrite. Only the four exact type names trigger a redraw below.
     */
    public void showNoteEditDialog(final String noteType, final boolean isNew, final int position) {
        // A nested choice picks the count for the type, with any unknown type using parentCount.
        // Example: with positiveCount at 50 and isNew true, the method returns before any dialog
        // is built.
        if (isNew && (noteType.equals("positive") ? positiveCount : noteType.equals("negative") ? negativeCount
                : noteType.equals("neutral") ? neutralCount : parentCount) >= 50) return;

        // Prompt user for a note, either new or editing an existing one and edit/save
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through Save or Cancel, and each of those
        // hides the keyboard.
        alert.setCancelable(false);

        if (isNew) alert.setTitle(getString(R.string.title_new_reason));
        else alert.setTitle(getString(R.string.title_rename));

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(spacing * 2, spacing, spacing * 2, spacing);

        // Input width is 180dp in pixels, e.g. 360 at density 2.
        final int dWidth = (int) (180 * density);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setWidth(dWidth);
        input.setSingleLine(true);

        // Editing pre-fills the chosen note's current text; a new note starts empty.
        if (!isNew) {
            input.setHint(getString(R.string.hint_newnote));

            if (noteType.equals("positive")) input.setText(positiveNotes[position]);
            else if (noteType.equals("negative")) input.setText(negativeNotes[position]);
            else if (noteType.equals("neutral")) input.setText(neutralNotes[position]);
            else input.setText(parentNotes[position]);
        }

        layout.addView(input);

        alert.setView(layout);
        alert.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is stored as typed, commas and line breaks included; saveNotes encodes
                // them when it writes the preference.
                String dInput = input.getText().toString();

                if (isNew) {
                    // Writes at index count and then increments, so a new note always lands at the
                    // end of its list.
                    if (noteType.equals("positive")) { positiveNotes[positiveCount] = dInput; positiveCount++; saveNotes("positive"); }
                    else if (noteType.equals("negative")) { negativeNotes[negativeCount] = dInput; negativeCount++; saveNotes("negative"); }
                    else if (noteType.equals("neutral")) { neutralNotes[neutralCount] = dInput; neutralCount++; saveNotes("neutral"); }
                    else { parentNotes[parentCount] = dInput; parentCount++; saveNotes("parent"); }
                }
                else {
                    if (noteType.equals("positive")) { positiveNotes[position] = dInput; saveNotes("positive"); }
                    else if (noteType.equals("negative")) { negativeNotes[position] = dInput; saveNotes("negative"); }
                    else if (noteType.equals("neutral")) { neutralNotes[position] = dInput; saveNotes("neutral"); }
                    else { parentNotes[position] = dInput; saveNotes("parent"); }
                }

                // Separate checks rather than else-if; at most one matches because the names
                // differ.
                if (noteType.equals("positive")) populatePositiveColumn();
                if (noteType.equals("negative")) populateNegativeColumn();
                if (noteType.equals("neutral")) populateNeutralColumn();
                if (noteType.equals("parent")) populateParentColumn();

                // Hides the soft keyboard the EditText opened, using the input's window token.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        alert.create().show();
    }

    /**
     * Opens a rename dialog for one student column title. "positive" and "improvement" select
     * those titles; any other value renames the neutral title. Saving updates the preference, the
     * field, the header view and the overlay label together.
     */
    public void showTitleDialog(final String type) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.title_rename_title));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(spacing * 2, spacing, spacing * 2, spacing);

        int dWidth = (int) (180 * density);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setWidth(dWidth);

        if (type.equals("positive")) {
            input.setText(positiveTitle);
            input.setHint(getString(R.string.hint_new_title));
        }
        else if (type.equals("improvement")) {
            input.setText(improvementTitle);
            input.setHint(getString(R.string.hint_improvement));
        }
        else {
            input.setText(neutralTitle);
            input.setHint(getString(R.string.title_neutral));
        }

        layout.addView(input);

        alert.setView(layout);
        alert.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // Commas and line breaks are stripped from titles. Example: typing "Great, job"
                // saves "Great job".
                value = value.replace(",", "");
                value = value.replace("\n", "");

                if (type.equals("positive")) {
                    prefsEditor.putString("positiveTitle", value);
                    positiveTitleView.setText(value); positiveTitle = value;
                    positiveActionLabel.setText(value);
                }
                else if (type.equals("improvement")) {
                    prefsEditor.putString("improvementTitle", value);
                    improvementTitleView.setText(value); improvementTitle = value;
                    improvementActionLabel.setText(value);
                }
                else {
                    prefsEditor.putString("neutralTitle", value);
                    neutralTitleView.setText(value); neutralTitle = value;
                    neutralActionLabel.setText(value);
                }

                // commit writes synchronously, so the title is stored before the keyboard is
                // hidden.
                prefsEditor.commit();

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        alert.create().show();
    }

    /**
     * Reverses switchToEditMode: restores the menu icon and colour, hides the neutral label, plays
     * the hide animations and turns off clicks on both add bars. In the shown code it is called
     * only from exitEditMode.
     */
    public void switchToViewMode() {
        mainFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.bgWhiteBlue)));

        Drawable menuIcon = getDrawable(R.drawable.ic_menu);
        menuIcon.setColorFilter(ContextCompat.getColor(this, R.color.bgWhiteBlueOpposite), PorterDuff.Mode.MULTIPLY);
        mainFab.setImageDrawable(menuIcon);
        neutralActionLabel.setVisibility(View.GONE);

        positiveRow.startAnimation(hidePositiveAnim);
        positiveBar.setClickable(false);

        negativeRow.startAnimation(hideNegativeAnim);
        negativeBar.setClickable(false);
    }

    /**
     * Fills all four arrays and counts from preferences. Each stored list is a comma-joined string
     * with a padding item at each end, which is why the count is the split length minus two and
     * item i comes from index i + 1. Inside a note, "#!" stands for a comma and "|" for a line
     * break.
     */
    public void loadNotes(){
        // The default positive list holds four resource strings between the padding items, so a
        // first run starts with four positive notes.
        String positiveNotesPrefs = prefs.getString("quickPNotes", " ," + getString(R.string.simple_good_work) + "," + getString(R.string.simple_hwk_handed_in) + "," + getString(R.string.simple_homework_handed_in) + "," + getString(R.string.simple_active_listening) + ", ");

        // Example: " ,Good,Late, " splits into [" ", "Good", "Late", " "], length 4, so
        // positiveCount is 2. The trailing padding item is a space, not an empty string, so split
        // keeps it and the count comes out right.
        String[] pList = positiveNotesPrefs.split(",");
        positiveCount = pList.length - 2;
        for (int i = 0; i < positiveCount; i++) {
            positiveNotes[i] = pList[i + 1];
            positiveNotes[i] = positiveNotes[i].replace("#!", ",");
            positiveNotes[i] = positiveNotes[i].replace("|", "\n");
        }

        // The default negative list holds six resource strings, so a first run starts with six
        // negative notes.
        String negativeNotesPrefs = prefs.getString("quickNNotes", " ," + getString(R.string.simple_disruption) + "," + getString(R.string.simple_homework_not_done) + "," + getString(R.string.simple_hwk_not_handed_in) + "," + getString(R.string.simple_hwk_not_handed_in_late) + "," + getString(R.string.simple_talking) + "," + getString(R.string.simple_missed_class) + ", ");

        String[] nList = negativeNotesPrefs.split(",");
        negativeCount = nList.length - 2;
        for (int i = 0; i < negativeCount; i++) {
            negativeNotes[i] = nList[i + 1];
            negativeNotes[i] = negativeNotes[i].replace("#!", ",");
            negativeNotes[i] = negativeNotes[i].replace("|", "\n");
        }

        // The default " , " splits into just the two padding items, giving a count of zero.
        String neutralNotesPrefs = prefs.getString("quickNeuNotes", " , ");

        String[] nuList = neutralNotesPrefs.split(",");
        neutralCount = nuList.length - 2;
        for (int i = 0; i < neutralCount; i++) {
            neutralNotes[i] = nuList[i + 1];
            neutralNotes[i] = neutralNotes[i].replace("#!", ",");
            neutralNotes[i] = neutralNotes[i].replace("|", "\n");
        }

        // The parent list uses the same empty default, so it starts with no notes.
        String parentNotesPrefs = prefs.getString("quickParentNotes", " , ");

        String[] iList = parentNotesPrefs.split(",");
        parentCount = iList.length - 2;
        for (int i = 0; i < parentCount; i++) {
            parentNotes[i] = iList[i + 1];
            parentNotes[i] = parentNotes[i].replace("#!", ",");
            parentNotes[i] = parentNotes[i].replace("|", "\n");
        }
    }

    /**
     * Swaps the note at notePosition with the next one, then saves and redraws. showNoteMenu
     * offers this only when the note is not the last, so notePosition + 1 stays within the count.
     * Unknown types act on the parent list.
     */
    public void moveNoteDown(String noteType, int notePosition) {
        if (noteType.equals("positive")) {
            String moveText = positiveNotes[notePosition];
            positiveNotes[notePosition] = positiveNotes[notePosition + 1];
            positiveNotes[notePosition + 1] = moveText;
            saveNotes("positive");
            populatePositiveColumn();
        }
        else if (noteType.equals("negative")) {
            String moveText = negativeNotes[notePosition];
            negativeNotes[notePosition] = negativeNotes[notePosition + 1];
            negativeNotes[notePosition + 1] = moveText;
            saveNotes("negative");
            populateNegativeColumn();
        }
        else if (noteType.equals("neutral")) {
            String moveText = neutralNotes[notePosition];
            neutralNotes[notePosition] = neutralNotes[notePosition + 1];
            neutralNotes[notePosition + 1] = moveText;
            saveNotes("neutral");
            populateNeutralColumn();
        }
        else {
            String moveText = parentNotes[notePosition];
            parentNotes[notePosition] = parentNotes[notePosition + 1];
            parentNotes[notePosition + 1] = moveText;
            saveNotes("parent");
            populateParentColumn();
        }
    }

    /**
     * Swaps the note with the one before it; showNoteMenu offers this only when notePosition is
     * above zero, so the index never goes below zero.
     */
    public void moveNoteUp(String noteType, int notePosition) {
        if (noteType.equals("positive")) {
            String moveText = positiveNotes[notePosition];
            positiveNotes[notePosition] = positiveNotes[notePosition - 1];
            positiveNotes[notePosition - 1] = moveText;
            saveNotes("positive");
            populatePositiveColumn();
        }
        else if (noteType.equals("negative")) {
            String moveText = negativeNotes[notePosition];
            negativeNotes[notePosition] = negativeNotes[notePosition - 1];
            negativeNotes[notePosition - 1] = moveText;
            saveNotes("negative");
            populateNegativeColumn();
        }
        else if (noteType.equals("neutral")) {
            String moveText = neutralNotes[notePosition];
            neutralNotes[notePosition] = neutralNotes[notePosition - 1];
            neutralNotes[notePosition - 1] = moveText;
            saveNotes("neutral");
            populateNeutralColumn();
        }
        else {
            String moveText = parentNotes[notePosition];
            parentNotes[notePosition] = parentNotes[notePosition - 1];
            parentNotes[notePosition - 1] = moveText;
            saveNotes("parent");
            populateParentColumn();
        }
    }

    /**
     * Builds a popup for one note, anchored at its edit icon. The item ids carry the action: 0
     * edit, 1 move up, 2 move down, 3 delete. The first note gets no move up and the last gets no
     * move down; a lone note (position 0, count 1) gets only edit and delete.
     */
    public void showNoteMenu(View view, final int position, final String noteType) {
        PopupMenu notePopup = new PopupMenu(this, view);

        if (noteType.equals("positive")){
            if (position == 0) { // If first item, no move up option
                if (positiveCount > 1) {
                    notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                    notePopup.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.popup_movedown));
                    notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
                }

                else {
                    notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                    notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
                }
            }
            else if (position == positiveCount - 1) { // If last item, no move down
                notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                notePopup.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.popup_moveup));
                notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
            }
            else {
                notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                notePopup.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.popup_moveup));
                notePopup.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.popup_movedown));
                notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
            }
        }
        else if (noteType.equals("negative")){
            if (position == 0) { // If first item, no move up option
                if (negativeCount > 1) {
                    notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                    notePopup.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.popup_movedown));
                    notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
                }

                else {
                    notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                    notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
                }
            }
            else if (position == negativeCount - 1) { // If last item, no move down
                notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                notePopup.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.popup_moveup));
                notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
            }
            else {
                notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                notePopup.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.popup_moveup));
                notePopup.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.popup_movedown));
                notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
            }
        }
        else if (noteType.equals("neutral")){
            if (position == 0) { // If first item, no move up option
                if (neutralCount > 1) {
                    notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                    notePopup.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.popup_movedown));
                    notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
                }

                else {
                    notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                    notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
                }
            }
            else if (position == neutralCount - 1) { // If last item, no move down
                notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                notePopup.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.popup_moveup));
                notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
            }
            else {
                notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                notePopup.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.popup_moveup));
                notePopup.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.popup_movedown));
                notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
            }
        }
        else {
            if (position == 0) { // If first item, no move up option
                if (parentCount > 1) {
                    notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                    notePopup.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.popup_movedown));
                    notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
                }
                else {
                    notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                    notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
                }
            }
            else if (position == parentCount - 1) { // If last item, no move down
                notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                notePopup.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.popup_moveup));
                notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
            }
            else {
                notePopup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.popup_edit));
                notePopup.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.popup_moveup));
                notePopup.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.popup_movedown));
                notePopup.getMenu().add(Menu.NONE, 3, Menu.NONE, getString(R.string.popup_delete));
            }
        }

        // Runs one action chosen by item id, using the position and type captured when the menu
        // was built.
        notePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) showNoteEditDialog(noteType, false, position);
                if (item.getItemId() == 1) moveNoteUp(noteType, position);
                if (item.getItemId() == 2) moveNoteDown(noteType, position);
                if (item.getItemId() == 3) deleteNote(noteType, position);
                return true;
            }});

        notePopup.show();
    }

    /**
     * Closes edit mode: clears the flag, makes the overlay transparent and unclickable so taps
     * reach the notes again, then resets the FAB stack.
     */
    public void exitEditMode() {
        editMode = false;
        editPanel.setClickable(false);
        editPanel.setBackgroundColor(Color.TRANSPARENT);
        switchToViewMode();
    }

    /**
     * Writes one list back as " ," followed by each note plus a comma, then " ", the format
     * loadNotes expects. Commas become "#!", line breaks become "|" and carriage returns are
     * dropped, so no note text adds split points. Example: notes "Hi, you" and "Ok" save as "
     * ,Hi#! you,Ok, ".
     */
    public void saveNotes(String colType) {
        if (colType.equals("positive")) {
            String saveStringPN = " ,";
            for (int i = 0; i < positiveCount; i++) {
                saveStringPN = saveStringPN + positiveNotes[i].replace(",", "#!").replace("\n", "|").replace("\r", "") + ",";
            }

            saveStringPN = saveStringPN + " ";
            prefsEditor.putString("quickPNotes", saveStringPN);
        }
        else if (colType.equals("negative")) {
            String saveStringNN = " ,";
            for (int i = 0; i < negativeCount; i++) {
                saveStringNN = saveStringNN + negativeNotes[i].replace(",", "#!").replace("\n", "|").replace("\r", "") + ",";
            }

            saveStringNN = saveStringNN + " ";
            prefsEditor.putString("quickNNotes", saveStringNN);
        }
        else if (colType.equals("neutral")) {
            String saveStringGN = " ,";
            for (int i = 0; i < neutralCount; i++) {
                saveStringGN = saveStringGN + neutralNotes[i].replace(",", "#!").replace("\n", "|").replace("\r", "") + ",";
            }

            saveStringGN = saveStringGN + " ";
            prefsEditor.putString("quickNeuNotes", saveStringGN);
        }
        else {
            String saveStringAN = " ,";
            for (int i = 0; i < parentCount; i++) {
                saveStringAN = saveStringAN + parentNotes[i].replace(",", "#!").replace("\n", "|").replace("\r", "") + ",";
            }

            saveStringAN = saveStringAN + " ";
            prefsEditor.putString("quickParentNotes", saveStringAN);
        }

        // commit stores synchronously whichever key was put above.
        prefsEditor.commit();
    }

    /**
     * Shows a non-cancelable message whose single OK button only closes it; in this class it
     * carries the premium notice when a free user hits the five-note check.
     */
    public void showAlertDialog(String title, String desc) {
        // This opens a general info dialog box
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // Set the dialog box texts
        alert.setTitle(title).setMessage(desc).setCancelable(false).setNegativeButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });

        // Show dialog box
        alert.create().show();
    }

    /**
     * Opens the add overlay: the FAB turns into a close button, both add bars become clickable,
     * the neutral label appears and the two rows play their show animations. The caller sets
     * editMode and the dimmed overlay before calling this.
     */
    public void switchToEditMode()
    {
        Drawable drawable = getDrawable(R.drawable.ic_close);
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.bgLightWhiteBlue), PorterDuff.Mode.MULTIPLY);

        // Assign the color filtered drawable to the main FAB
        mainFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.bgLightButton)));
        mainFab.setImageDrawable(drawable);

        positiveBar.setClickable(true);
        negativeBar.setClickable(true);

        neutralActionLabel.setVisibility(View.VISIBLE);

        positiveRow.startAnimation(showPositiveAnim);
        negativeRow.startAnimation(showNegativeAnim);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the activity.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings_quick_notes, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab so onCreate can restore it and onStart can select it again after the
        // activity is recreated.
        outState.putString("mode", currentTab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The premium flags come from the application object, which must be a GlobalVar.
        GlobalVar globalVariable = (GlobalVar) getApplicationContext();
        isSubscribed = globalVariable.isPremiumEnabled();
        isPurchased = globalVariable.isFeatureEnabled();

        // All notes and titles live in the "UserDB" preferences file, written through the single
        // editor kept here.
        prefs = getSharedPreferences("UserDB", privateMode);
        prefsEditor = prefs.edit();

        selectableBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectableBackground, true);

        // Animations are loaded before any view is built, so switchToEditMode and switchToViewMode
        // can start them at any later time.
        showPositiveAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_show);
        hidePositiveAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_hide);
        showNegativeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_showsec);
        hideNegativeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_hidesec);

        // The launching intent must carry "scale" and "deviceType"; without extras the calls below
        // would fail on a null Bundle.
        Bundle extras = getIntent().getExtras(); // Getting and retrieving extras
        density = extras.getFloat("scale");

        deviceType = extras.getString("deviceType");

        // Only "ltablet" and "mtablet" may rotate; every other device type is held in portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Force portrait on mobile phones
        }

        // Titles fall back to string resources until the user renames them.
        positiveTitle = prefs.getString("positiveTitle", getString(R.string.title_positive));
        improvementTitle = prefs.getString("improvementTitle", getString(R.string.title_improvement));
        neutralTitle = prefs.getString("neutralTitle", getString(R.string.title_neutral));

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: a 1080-pixel width at density 3 gives screenWidthDp 360 and spacing 15.
        screenWidth = size.x; screenHeight = size.y; // device screen width/height in pixels
        screenWidthDp = (int) (screenWidth / density); // device screen width in dp

        spacing = (int) (5 * density); // Initialize device specific spacing

        // Same three-case width as in the populate methods, used here for the columns' layout
        // params and the header title widths.
        int colWidth;
        if (screenWidthDp > 1000) colWidth = (int) (screenWidth * 0.5 - spacing * 8);
        else {
            if (screenWidthDp > 600) colWidth = (int) (500 * density);
            else colWidth = screenWidth - spacing * 12;
        }

        setContentView(R.layout.activity_scroll_view);

        // The ScrollView holds notesContainer and is added to rootLayout near the end, below the
        // toolbar and, on wide screens, the toggle.
        final ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFFFFFFFF);

        rootLayout = (LinearLayout) findViewById(R.id.linear_layout);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.bgWhiteGrayOpposite));

        // Toolbar built in code and set as the support action bar to show the up arrow; its title
        // is left blank.
        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.bgWhiteBlack));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.bgWhiteGrayOpposite));
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rootLayout.addView(toolbar);

        // Pushes the toolbar down by the status bar height so it is not drawn underneath it, then
        // consumes the insets so no other view receives them.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            mlp.topMargin = statusBarInsets.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        // --- BOTTOM NAV for Phones ---
        bottomNav = findViewById(R.id.bottom_navigation_main_menu);
        bottomNav.setBackgroundColor(ContextCompat.getColor(this, R.color.bgWhiteGray));
        bottomNav.setElevation(20);
        bottomNav.inflateMenu(R.menu.settings_quick_nav);
        // Rebuilds the container for the chosen tab. For students the three columns are added with
        // blank text views as gaps and each is refilled; for parents only the parent column is
        // shown and filled.
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // removeAllViews frees the columns from the container first, since they are
                // re-added on each switch and addView would throw on a view that still has a
                // parent.
                if (item.getItemId() == R.id.nav_students) { currentTab = "students";
                    notesContainer.removeAllViews(); notesContainer.addView(positiveColumn);

                    TextView breakText = new TextView(SettingsQuickNotes.this);
                    breakText.setText(" ");
                    notesContainer.addView(breakText);

                    notesContainer.addView(negativeColumn);

                    TextView breakText2 = new TextView(SettingsQuickNotes.this);
                    breakText2.setText(" ");
                    notesContainer.addView(breakText2);

                    notesContainer.addView(neutralColumn);

                    populatePositiveColumn();
                    populateNegativeColumn();
                    populateNeutralColumn();
                }
                else {
                    currentTab = "parents";
                    notesContainer.removeAllViews(); notesContainer.addView(parentColumn);
                    populateParentColumn();
                }

                return true;
            }});

        // --- Toggle for Tablets ---
        modeToggle = new MaterialButtonToggleGroup(this, null, R.attr.materialButtonToggleGroupStyle);
        modeToggle.setGravity(Gravity.CENTER);

        // Button ids 1 and 2 are set by hand so the checked listener and onStart can refer to
        // them.
        MaterialButton btnStudents = new MaterialButton(this, null, com.google.android.material.R.attr.borderlessButtonStyle);
        btnStudents.setText(getString(R.string.pref_tab_students)); btnStudents.setId(1);

        MaterialButton btnParents = new MaterialButton(this, null, com.google.android.material.R.attr.borderlessButtonStyle);
        btnParents.setText(getString(R.string.pref_tab_parents)); btnParents.setId(2);

        modeToggle.addView(btnStudents); modeToggle.addView(btnParents);
        // Single selection with selection required keeps exactly one of the two buttons checked
        // once one has been checked.
        modeToggle.setSingleSelection(true); modeToggle.setSelectionRequired(true);
        modeToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The listener also runs for the button being unchecked, which is ignored here;
                // the checked one rebuilds the container the same way as the bottom navigation.
                if (isChecked) {
                    if (checkedId == 1) { currentTab = "students";
                        notesContainer.removeAllViews(); notesContainer.addView(positiveColumn);

                        TextView breakText = new TextView(SettingsQuickNotes.this);
                        breakText.setText(" ");
                        notesContainer.addView(breakText);

                        notesContainer.addView(negativeColumn);

                        TextView breakText2 = new TextView(SettingsQuickNotes.this);
                        breakText2.setText(" ");
                        notesContainer.addView(breakText2);

                        notesContainer.addView(neutralColumn);

                        populatePositiveColumn();
                        populateNegativeColumn();
                        populateNeutralColumn();
                    }

                    if (checkedId == 2) { currentTab = "parents";
                        notesContainer.removeAllViews(); notesContainer.addView(parentColumn);
                        populateParentColumn();
                    }
                }
            }
        });

        // A restored tab replaces the default; the controls are set to it only in onStart, after
        // the whole view tree exists.
        if (savedInstanceState != null) currentTab = savedInstanceState.getString("mode");
        else currentTab = "students";
        // The toggle is shown only at 600dp and wider, the same threshold onStart uses to choose
        // between the toggle and the bottom navigation.
        if (screenWidthDp >= 600) rootLayout.addView(modeToggle);

        // notesContainer is created after the tab listeners are registered; those listeners run
        // only when a tab is selected, which happens after onCreate has finished.
        notesContainer = new LinearLayout(this);
        notesContainer.setOrientation(LinearLayout.VERTICAL);
        notesContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.bgWhiteGrayOpposite));

        notesContainer.setPadding(spacing * 4, spacing * 2, spacing * 4, spacing * 8);
        notesContainer.setClipToPadding(false);
        notesContainer.setGravity(Gravity.CENTER);

        int rrShadow = (int) (5 * density);
        // The four columns share one style: a tinted rounded background, raised elevation and the
        // width chosen above, so they line up when stacked in the container.
        positiveColumn = new LinearLayout(this); positiveColumn.setOrientation(LinearLayout.VERTICAL);
        positiveColumn.setBackgroundResource(R.drawable.rounded_rect); positiveColumn.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.bgSuperLightGray), PorterDuff.Mode.MULTIPLY);
        positiveColumn.setPadding(spacing * 2, rrShadow * 2, spacing * 2, rrShadow * 4);
        positiveColumn.setLayoutParams(new LinearLayout.LayoutParams(colWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        positiveColumn.setElevation(5);

        negativeColumn = new LinearLayout(this); negativeColumn.setOrientation(LinearLayout.VERTICAL);
        negativeColumn.setPadding(spacing * 2, rrShadow * 2, spacing * 2, rrShadow * 4);
        negativeColumn.setBackgroundResource(R.drawable.rounded_rect); negativeColumn.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.bgSuperLightGray), PorterDuff.Mode.MULTIPLY);
        negativeColumn.setLayoutParams(new LinearLayout.LayoutParams(colWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        negativeColumn.setElevation(5);
        negativeColumn.setClipToPadding(false);

        neutralColumn = new LinearLayout(this); neutralColumn.setOrientation(LinearLayout.VERTICAL);
        neutralColumn.setPadding(spacing * 2, rrShadow * 2, spacing * 2, rrShadow * 4);
        neutralColumn.setBackgroundResource(R.drawable.rounded_rect); neutralColumn.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.bgSuperLightGray), PorterDuff.Mode.MULTIPLY);
        neutralColumn.setLayoutParams(new LinearLayout.LayoutParams(colWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        neutralColumn.setElevation(5);
        neutralColumn.setClipToPadding(false);

        parentColumn = new LinearLayout(this); parentColumn.setOrientation(LinearLayout.VERTICAL);
        parentColumn.setPadding(spacing * 2, rrShadow * 2, spacing * 2, rrShadow * 4);
        parentColumn.setBackgroundResource(R.drawable.rounded_rect); parentColumn.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.bgSuperLightGray), PorterDuff.Mode.MULTIPLY);
        parentColumn.setLayoutParams(new LinearLayout.LayoutParams(colWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        parentColumn.setElevation(5);
        parentColumn.setClipToPadding(false);

        LinearLayout hHalfLeft = new LinearLayout(this); hHalfLeft.setOrientation(LinearLayout.VERTICAL); hHalfLeft.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 2 - spacing * 4, LinearLayout.LayoutParams.MATCH_PARENT));
        hHalfLeft.setGravity(Gravity.CENTER_HORIZONTAL);
        hHalfLeft.setPadding(spacing ,spacing, spacing, spacing * 3);
        hHalfLeft.setClipToPadding(false);

        LinearLayout hHalfRight = new LinearLayout(this); hHalfRight.setOrientation(LinearLayout.VERTICAL); hHalfRight.setGravity(Gravity.CENTER_HORIZONTAL);
        hHalfRight.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 2 - spacing * 4, LinearLayout.LayoutParams.MATCH_PARENT));
        hHalfRight.setPadding(spacing, spacing, spacing, spacing * 3);
        hHalfRight.setClipToPadding(false);

        LinearLayout topLayerNew = new LinearLayout(this); topLayerNew.setOrientation(LinearLayout.HORIZONTAL);
        topLayerNew.setPadding(spacing, spacing, spacing, spacing);
        topLayerNew.addView(hHalfLeft);

        // Column headers
        positiveHeaderRow = new LinearLayout(this); positiveHeaderRow.setOrientation(LinearLayout.HORIZONTAL);
        // Header row: the title takes the column width less fourteen spacings so the button fits
        // beside it, and the button opens the rename dialog for this title.
        positiveTitleView = new TextView(this); positiveTitleView.setTextSize(20); positiveTitleView.setText(positiveTitle);
        positiveTitleView.setWidth(colWidth - spacing * 14);
        positiveTitleView.setTextColor(ContextCompat.getColor(this, R.color.bgTeal));
        positiveTitleView.setGravity(Gravity.CENTER);
        positiveAddButton = new ImageView(this); positiveAddButton.setPadding(spacing * 2, spacing * 2, spacing * 2, spacing * 2); positiveAddButton.setClickable(true); positiveAddButton.setBackgroundResource(selectableBackground.resourceId);
        positiveAddButton.setImageDrawable(getDrawable(R.drawable.ic_add)); positiveAddButton.setColorFilter(ContextCompat.getColor(this, R.color.bgTeal), PorterDuff.Mode.MULTIPLY);
        positiveAddButton.setOnClickListener(new OnClickListener() { public void onClick(View v) { showTitleDialog("positive"); } });

        positiveHeaderRow.addView(positiveTitleView); positiveHeaderRow.addView(positiveAddButton);

        // The negative column's header shows improvementTitle and renames it through the
        // "improvement" type.
        negativeHeaderRow = new LinearLayout(this); negativeHeaderRow.setOrientation(LinearLayout.HORIZONTAL);
        improvementTitleView = new TextView(this); improvementTitleView.setTextSize(20); improvementTitleView.setText(improvementTitle);
        improvementTitleView.setWidth(colWidth - spacing * 14);
        improvementTitleView.setTextColor(ContextCompat.getColor(this, R.color.bgMarigold));
        improvementTitleView.setGravity(Gravity.CENTER);

        improvementAddButton = new ImageView(this); improvementAddButton.setPadding(spacing * 2, spacing * 2, spacing * 2, spacing * 2); improvementAddButton.setClickable(true); improvementAddButton.setBackgroundResource(selectableBackground.resourceId);
        improvementAddButton.setImageDrawable(getDrawable(R.drawable.ic_add)); improvementAddButton.setColorFilter(ContextCompat.getColor(this, R.color.bgTeal), PorterDuff.Mode.MULTIPLY);
        improvementAddButton.setOnClickListener(new OnClickListener() { public void onClick(View v) { showTitleDialog("improvement"); } });

        negativeHeaderRow.addView(improvementTitleView); negativeHeaderRow.addView(improvementAddButton);

        // Neutral header; showTitleDialog handles "neutral" in its default branch.
        neutralHeaderRow = new LinearLayout(this); neutralHeaderRow.setOrientation(LinearLayout.HORIZONTAL);
        neutralTitleView = new TextView(this); neutralTitleView.setTextSize(20); neutralTitleView.setText(neutralTitle);
        neutralTitleView.setWidth(colWidth - spacing * 14);
        neutralTitleView.setTextColor(ContextCompat.getColor(this, R.color.bgBlackGrayOpposite));
        neutralTitleView.setGravity(Gravity.CENTER);
        neutralAddButton = new ImageView(this); neutralAddButton.setPadding(spacing * 2, spacing * 2, spacing * 2, spacing * 2); neutralAddButton.setClickable(true); neutralAddButton.setBackgroundResource(selectableBackground.resourceId);
        neutralAddButton.setImageDrawable(getDrawable(R.drawable.ic_add)); neutralAddButton.setColorFilter(ContextCompat.getColor(this, R.color.bgTeal), PorterDuff.Mode.MULTIPLY);
        neutralAddButton.setOnClickListener(new OnClickListener() { public void onClick(View v) { showTitleDialog("neutral"); } });

        neutralHeaderRow.addView(neutralTitleView); neutralHeaderRow.addView(neutralAddButton);

        // Headers are added once here; from then on the populate methods re-add them after each
        // clear.
        positiveColumn.addView(positiveHeaderRow); negativeColumn.addView(negativeHeaderRow); neutralColumn.addView(neutralHeaderRow);

        // Creates the 50 edit icons for each list up front, so a note row only borrows the icon
        // for its index.
        for (int i = 0; i < 50; i++)
        {
            // The anonymous listeners need a final copy of the loop index; each captures its own
            // n.
            final int n = i;

            positiveEditIcons[i] = new ImageView(this); positiveEditIcons[i].setPadding(spacing * 2, spacing * 2, spacing * 2, spacing * 2); positiveEditIcons[i].setClickable(true); positiveEditIcons[i].setBackgroundResource(selectableBackground.resourceId);
            positiveEditIcons[i].setImageDrawable(getDrawable(R.drawable.ic_add));
            positiveEditIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.bgTeal), PorterDuff.Mode.MULTIPLY);
            positiveEditIcons[i].setTag(Integer.valueOf(i));
            positiveEditIcons[i].setOnClickListener(new OnClickListener(){
                // The clicked icon anchors the popup, and n is the note position it stands for.
                public void onClick(View v) { showNoteMenu(positiveEditIcons[n], n,"positive"); } });

            negativeEditIcons[i] = new ImageView(this); negativeEditIcons[i].setPadding(spacing * 2, spacing * 2, spacing * 2, spacing * 2); negativeEditIcons[i].setClickable(true); negativeEditIcons[i].setBackgroundResource(selectableBackground.resourceId);
            negativeEditIcons[i].setImageDrawable(getDrawable(R.drawable.ic_add));
            negativeEditIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.bgTeal), PorterDuff.Mode.MULTIPLY);
            negativeEditIcons[i].setTag(Integer.valueOf(i));
            negativeEditIcons[i].setOnClickListener(new OnClickListener() {
                public void onClick(View v) { showNoteMenu(negativeEditIcons[n], n, "negative"); } });

            neutralEditIcons[i] = new ImageView(this); neutralEditIcons[i].setPadding(spacing * 2, spacing * 2, spacing * 2, spacing * 2); neutralEditIcons[i].setClickable(true); neutralEditIcons[i].setBackgroundResource(selectableBackground.resourceId);
            neutralEditIcons[i].setImageDrawable(getDrawable(R.drawable.ic_add));
            neutralEditIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.bgTeal), PorterDuff.Mode.MULTIPLY);
            neutralEditIcons[i].setTag(Integer.valueOf(i));
            neutralEditIcons[i].setOnClickListener(new OnClickListener() {
                public void onClick(View v) { showNoteMenu(neutralEditIcons[n], n, "neutral"); } });

            parentEditIcons[i] = new ImageView(this); parentEditIcons[i].setPadding(spacing * 2, spacing * 2, spacing * 2, spacing * 2); parentEditIcons[i].setClickable(true); parentEditIcons[i].setBackgroundResource(selectableBackground.resourceId);
            parentEditIcons[i].setImageDrawable(getDrawable(R.drawable.ic_add));
            parentEditIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.bgTeal), PorterDuff.Mode.MULTIPLY);
            parentEditIcons[i].setTag(Integer.valueOf(i));
            parentEditIcons[i].setOnClickListener(new OnClickListener() {
                public void onClick(View v) { showNoteMenu(parentEditIcons[n], n, "parent"); }});
        }

        // The initial content is the students layout, matching the default tab; onStart may switch
        // it.
        notesContainer.setOrientation(LinearLayout.VERTICAL);

        notesContainer.addView(positiveColumn);

        TextView breakText = new TextView(SettingsQuickNotes.this);
        breakText.setText(" ");
        notesContainer.addView(breakText);

        notesContainer.addView(negativeColumn);

        TextView breakText2 = new TextView(SettingsQuickNotes.this);
        breakText2.setText(" ");
        notesContainer.addView(breakText2);

        notesContainer.addView(neutralColumn);

        // --- POSITIONING FABs ---
        mainBar = new LinearLayout(this);
        mainBar.setOrientation(LinearLayout.HORIZONTAL);
        mainBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        mainBar.setClipChildren(false);
        mainBar.setClipToPadding(false);

        // Screens wider than 720dp get more end and bottom padding around the FAB; the add bars
        // below use the same threshold.
        if (screenWidthDp > 720) mainBar.setPadding(spacing, spacing, spacing * 5, spacing * 6);
        else mainBar.setPadding(spacing, spacing, spacing * 3, spacing * 3);

        mainFab = new FloatingActionButton(this);
        Drawable fIcon = getDrawable(R.drawable.ic_menu);
        mainFab.setImageDrawable(fIcon);
        fIcon.setColorFilter(ContextCompat.getColor(this, R.color.bgWhiteTeal), PorterDuff.Mode.MULTIPLY);
        mainFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.bgWhiteBlue)));
        // The main FAB's behaviour depends on tab and mode. On the parents tab it opens a new
        // parent note at once, subject only to the 50-note cap. On the students tab the first tap
        // enters edit mode and the second adds a neutral note, then closes edit mode.
        mainFab.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (currentTab.equals("parents")) showNoteEditDialog("parent", true, 0);
                else {
                    if (!editMode) {
                        editMode = true;
                        editPanel.setClickable(true);
                        editPanel.setBackgroundColor(ContextCompat.getColor(SettingsQuickNotes.this, R.color.bgTransLightGray));

                        switchToEditMode();
                    } else {
                        // Free users may add a neutral note only while fewer than five exist.
                        // Example: neutralCount 5 with neither flag set shows the premium notice
                        // instead of the dialog.
                        if (neutralCount < 5 || isPurchased || isSubscribed)  showNoteEditDialog("neutral", true, 0);
                        else showAlertDialog(getString(R.string.title_premium_feature), getString(R.string.msg_premium_feature));

                        // Edit mode closes at once, while the dialog, if shown, stays open above
                        // the screen.
                        exitEditMode();
                    }
                }
            }
        });

        // Label for the neutral action, shown beside the main FAB only in edit mode.
        neutralActionLabel = new TextView(this);
        neutralActionLabel.setText(neutralTitle);
        neutralActionLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        neutralActionLabel.setTextSize(14);
        neutralActionLabel.setTextColor(ContextCompat.getColor(this, R.color.bgWhiteBlack));
        neutralActionLabel.setPadding(spacing, spacing, spacing, spacing);
        // A tap on the main bar outside the FAB runs the same neutral add as the FAB's second tap,
        // followed by exitEditMode; this listener does not read editMode or currentTab.
        mainBar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (neutralCount < 5 || isPurchased || isSubscribed)  showNoteEditDialog("neutral", true, 0);
                else showAlertDialog(getString(R.string.title_premium_feature), getString(R.string.msg_premium_feature));
                exitEditMode();
            }});

        // Empty text with end padding serves as a gap between the label and the FAB.
        TextView breakText3 = new TextView(SettingsQuickNotes.this);
        breakText3.setText("");
        breakText3.setPadding(0, 0, spacing * 5, 0);
        mainBar.addView(neutralActionLabel); mainBar.addView(breakText3); mainBar.addView(mainFab);

        LinearLayout fabwPosition = new LinearLayout(this);
        fabwPosition.setOrientation(LinearLayout.HORIZONTAL);
        fabwPosition.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        fabwPosition.addView(mainBar);

        // -------------------------------

        positiveBar = new LinearLayout(this);
        positiveBar.setOrientation(LinearLayout.HORIZONTAL);
        positiveBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        if (screenWidthDp > 720) positiveBar.setPadding(spacing, spacing,  spacing * 6, spacing * 4);
        else positiveBar.setPadding(spacing,0, spacing * 4, spacing * 4);

        positiveBar.setClipToPadding(false);
        positiveBar.setClipChildren(false);

        positiveBar.setClickable(false);
        positiveBar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            // Positive adds follow the same five-note check for free users, then edit mode closes.
            if (positiveCount < 5 || isPurchased || isSubscribed)  showNoteEditDialog("positive", true, 0);
            else showAlertDialog(getString(R.string.title_premium_feature), getString(R.string.msg_premium_feature));
            exitEditMode();
        }});

        // The row wraps the bar so the show and hide animations move label and mini FAB together.
        positiveRow = new LinearLayout(this);
        positiveRow.setOrientation(LinearLayout.HORIZONTAL);
        positiveRow.setGravity(Gravity.BOTTOM | Gravity.END);
        positiveRow.addView(positiveBar);

        // The mini FAB is not clickable itself, so touches on it fall through to the surrounding
        // bar, whose listener adds the note.
        positiveFab = new FloatingActionButton(this); // Sec Fab
        Drawable fIcon2 = getDrawable(R.drawable.ic_positive_note);
        fIcon2.setColorFilter(ContextCompat.getColor(this, R.color.bgTeal), PorterDuff.Mode.MULTIPLY);
        positiveFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.bgWhiteBlue)));
        positiveFab.setImageDrawable(fIcon2);
        positiveFab.setSize(FloatingActionButton.SIZE_MINI);
        positiveFab.setClickable(false);
        // Shows positiveTitle and is updated whenever that title is renamed.
        positiveActionLabel = new TextView(this); // FAB description
        positiveActionLabel.setTextSize(14);
        positiveActionLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        positiveActionLabel.setTextSize(14);
        positiveActionLabel.setTextColor(ContextCompat.getColor(this, R.color.bgWhiteBlack));
        positiveActionLabel.setPadding(spacing, spacing, spacing, spacing);

        positiveActionLabel.setText(positiveTitle);
        positiveActionLabel.setElevation(3);

        TextView breakText4 = new TextView(SettingsQuickNotes.this);
        breakText4.setText("");
        breakText4.setPadding(0, 0, spacing * 6, 0);
        positiveBar.addView(positiveActionLabel);
        positiveBar.addView(breakText4);
        positiveBar.addView(positiveFab);

        // -------------------------------

        negativeBar = new LinearLayout(this);
        negativeBar.setOrientation(LinearLayout.HORIZONTAL);
        negativeBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        if (screenWidthDp > 720) negativeBar.setPadding(spacing, spacing,  spacing * 6, spacing * 4);
        else negativeBar.setPadding(spacing,0, spacing * 4, spacing * 4);

        negativeBar.setClipToPadding(false);
        negativeBar.setClipChildren(false);

        negativeBar.setClickable(false);
        negativeBar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            // Negative adds use negativeCount for the free-user check, then edit mode closes.
            if (negativeCount < 5 || isPurchased || isSubscribed)  showNoteEditDialog("negative", true, 0);
            else showAlertDialog(getString(R.string.title_premium_feature), getString(R.string.msg_premium_feature));
            exitEditMode();
        }});

        negativeRow = new LinearLayout(this);
        negativeRow.setOrientation(LinearLayout.HORIZONTAL);
        negativeRow.setGravity(Gravity.BOTTOM | Gravity.END);
        negativeRow.addView(negativeBar);

        negativeFab = new FloatingActionButton(this); // Thrd Fab
        Drawable fIcon3 = getDrawable(R.drawable.ic_negative_note);
        fIcon3.setColorFilter(Color.rgb(206, 65, 59), PorterDuff.Mode.MULTIPLY);
        negativeFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.bgWhiteBlue)));
        negativeFab.setImageDrawable(fIcon3);
        negativeFab.setSize(FloatingActionButton.SIZE_MINI);
        negativeFab.setClickable(false);
        // Shows improvementTitle and follows its renames.
        improvementActionLabel = new TextView(this); // FAB description
        improvementActionLabel.setTextSize(14);
        improvementActionLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        improvementActionLabel.setTextSize(14);
        improvementActionLabel.setTextColor(ContextCompat.getColor(this, R.color.bgWhiteBlack));
        improvementActionLabel.setText(improvementTitle);
        improvementActionLabel.setPadding(spacing, spacing, spacing, spacing);

        TextView breakText5 = new TextView(SettingsQuickNotes.this);
        breakText5.setText("");
        breakText5.setPadding(0, 0, spacing * 6, 0);
        negativeBar.addView(improvementActionLabel);
        negativeBar.addView(breakText5);
        negativeBar.addView(negativeFab);

        // -------------------------------

        editPanel = (LinearLayout) findViewById(R.id.edit_panel);
        editPanel.setOrientation(LinearLayout.VERTICAL);
        editPanel.setGravity(Gravity.BOTTOM | Gravity.END);
        editPanel.setClipToPadding(false);
        editPanel.setClipChildren(false);

        // A tap on the dimmed overlay outside the buttons leaves edit mode.
        editPanel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (editMode) {
                    editMode = false;
                    exitEditMode();
                }
            }
        });

        editPanel.setClickable(false);

        // Children stack top to bottom: the negative row, the positive row, then the main FAB row,
        // all pushed to the bottom end.
        editPanel.addView(negativeRow); editPanel.addView(positiveRow); editPanel.addView(fabwPosition);

        // The add rows start invisible and the neutral label gone, matching view mode.
        negativeRow.setVisibility(View.INVISIBLE); positiveRow.setVisibility(View.INVISIBLE);
        neutralActionLabel.setVisibility(View.GONE);

        // The ScrollView goes below the toolbar and the optional toggle.
        rootLayout.addView(scroll); scroll.addView(notesContainer);

        // Notes load only after all icons and headers exist, because the populate methods reuse
        // them. Only the student columns are drawn here; the parent column is drawn when its tab
        // is chosen.
        loadNotes();
        populatePositiveColumn();
        populateNegativeColumn();
        populateNeutralColumn();
    }

    /**
     * Selects the current tab on whichever control is in use, the toggle at 600dp and wider and
     * the bottom navigation below, so a restored "parents" tab is shown again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (screenWidthDp >= 600) {
            if (currentTab.equals("students")) {
                // check with id 1 runs the toggle listener when that button was not already
                // checked, which rebuilds the container.
                modeToggle.check(1);
            } else {
                modeToggle.check(2);
            }
        } else {
            if (currentTab.equals("students")) {
                bottomNav.setSelectedItemId(R.id.nav_students);
            } else {
                bottomNav.setSelectedItemId(R.id.nav_parents);
            }
        }
    }
}
