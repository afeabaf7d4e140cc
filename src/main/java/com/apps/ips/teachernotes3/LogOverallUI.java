/*
 * Shows every student of one class with their logged notes, read from the shared preferences file.
 * It lets the user add notes, filter them by a date range, switch between student notes and parent
 * notes, and export them as CSV or PDF. onCreate reads the launch extras, sizes the layout from
 * the screen and loads class and student names; onStart recomputes the saved range and selects the
 * note mode through the toggle or bottom bar, whose listeners call rebuildList and then
 * updateVisibility. rebuildList parses each student's stored record into the shared note arrays
 * and builds or reuses the row widgets, and updateVisibility hides rows whose times fall outside
 * rangeStart and rangeEnd. Every way of adding a note fills the next free slot, then calls
 * sortNoteTimes, saveNotes, rebuildList and updateVisibility in that order, and the PDF paths
 * render built HTML in an off-screen WebView.
 */
package com.apps.ips.teachernotes3;

import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.navigation.NavigationBarView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Expects to be started with the extras currentClass, scale, deviceType and market, and expects
 * the application object to be a GlobalVar; onCreate reads all of these without checking for null.
 */
public class LogOverallUI extends AppCompatActivity {
    BottomNavigationView bottomNav;
    /**
     * Two alternative mode switches: typeToggle is added to the layout only when dpWidth is at
     * least 600, and bottomNav is used otherwise. onStart selects the current mode in whichever
     * one applies.
     */
    MaterialButtonToggleGroup typeToggle;
    SharedPreferences.Editor prefsEditor;  // KEY VARIABLES
    /**
     * Opened as "UserDB" in onCreate. Class names, student lists, note records, quick notes and
     * the chosen range are all read from and written back to this one file.
     */
    SharedPreferences prefs;

    /**
     * Chosen in onCreate from dpWidth (1.1, 1.3 or 1.5) and multiplied into the note date column
     * width, so wider screens get a wider date column.
     */
    double densityFactor;
    /**
     * currentNoteType is "P", "N" or "" as set by the note dialog's toggles. pickerTarget is
     * "startDate" or "endDate" and tells the date listener which field to fill. rangeType is
     * persisted under allRangeType, and onStart maps any value it does not recognise to the
     * all-time range.
     */
    String deviceType, market, rangeType, currentNoteType, improvementTitle, neutralTitle, positiveTitle, pickerTarget="";
    /**
     * The two premium flags come from GlobalVar in onCreate. Either one raises maxNotes and
     * unlocks the PDF menu item. showStudentNotes selects which record, student or parent, the
     * shared note arrays hold.
     */
    boolean isPremiumA, isPremiumB, hasDocsApp, docsInstalled, showStudentNotes;
    /**
     * maxNotes starts at 100 and onCreate raises it to maxNotesPerStudent (400) when either
     * premium flag is set; the add buttons compare a student's count against maxNotes - 1.
     * createdRows counts the students whose row widgets already exist, so rebuildList creates
     * widgets only for indices at or beyond it.
     */
    int currentClass, createdRows, maxClasses=20, maxStudents=200, maxNotes=100, maxNotesPerStudent=400,
            studentCount, textSizeSp, screenWidth, dpWidth, screenHeight, noteDateWidth,
            quickPCount, quickNCount, quickNeuCount, quickParentCount, padUnit, prefMode=Context.MODE_PRIVATE, noteTextWidth;
    /**
     * Instance field initializers run in the order written, so these sizes use maxStudents from
     * the line above; declaring the arrays before it would make them zero-length. rowBuilt[i]
     * counts the note-row widgets already built for student i in student mode.
     */
    int[] studentNoteCounts=new int[maxStudents], parentNoteCounts=new int[maxStudents], rowBuilt=new int[maxStudents];
    /**
     * rangeStart and rangeEnd are epoch milliseconds bounding which notes are listed and exported.
     * pickerStart and pickerEnd hold the custom range while its dialog is open and are copied into
     * the range only when OK is pressed.
     */
    long rangeStart, rangeEnd, pickerStart, pickerEnd;
    /**
     * The 50-slot quick-note lists are filled by loadQuickNotes with commas and line breaks
     * already restored; quickPCount and the other counts say how many slots are in use.
     */
    String[] quickPNotes=new String[50], quickNNotes=new String[50], quickNeuNotes=new String[50],
            quickParentNotes=new String[50], classNames=new String[maxClasses], nameSuffixes=new String[maxStudents],
            firstNames=new String[maxStudents], lastNames=new String[maxStudents];
    /**
     * Both modes share these arrays. After rebuildList they hold student notes when
     * showStudentNotes is true and parent notes otherwise. The counts live apart in
     * studentNoteCounts and parentNoteCounts, so the mode must not change between filling a
     * student's slots and saving them. Each array has 200 x 400 = 80,000 slots.
     */
    long[][] noteTimes = new long[maxStudents][maxNotesPerStudent];
    String[][] noteTexts = new String[maxStudents][maxNotesPerStudent];
    String[][] noteTypes = new String[maxStudents][maxNotesPerStudent];

    // UI WIDGETS: LAYOUTS, BUTTONS AND TEXTVIEWS
    ImageView[] positiveButtons=new ImageView[maxStudents], neutralButtons=new ImageView[maxStudents];
    ImageView[] improvementButtons=new ImageView[maxStudents], customNoteButtons=new ImageView[maxStudents];
    /**
     * listLayout holds one row per student and is emptied at the start of each rebuild. mainLayout
     * wraps the optional type toggle and listLayout inside the ScrollView built in onCreate.
     */
    LinearLayout mainLayout, listLayout;
    LinearLayout[] studentRows=new LinearLayout[maxStudents], studentBlocks=new LinearLayout[maxStudents];
    /**
     * noteRows[i][t] is a horizontal row holding noteDateViews[i][t] and noteTextViews[i][t] for
     * note t of student i; updateVisibility shows or hides these rows.
     */
    LinearLayout[][] noteRows = new LinearLayout[maxStudents][maxNotesPerStudent];
    TextView[] nameViews=new TextView[maxStudents];
    TextView[][] noteDateViews = new TextView[maxStudents][maxNotesPerStudent];  // TWO DIMENSIONAL ARRAY
    TextView[][] noteTextViews = new TextView[maxStudents][maxNotesPerStudent];
    /**
     * startDateView and endDateView are created by showCustomRangeDialog and updated by the date
     * picker's listener, so the dialog must exist before a picker is shown.
     */
    TextView rangeView, titleView, startDateView, endDateView;
    /**
     * Pixels per dp, passed in by the launching screen. Every dp size here is a product with it;
     * for example padUnit is 5 * scale, which is 10 px at scale 2.
     */
    float scale;
    Calendar calendar; // FOR CUSTOM RANGE FEATURE
    DatePickerFragment datePicker; // FOR CUSTOM RANGE FEATURE
    /**
     * Resolved once in onCreate from the theme's selectableItemBackground attribute; its
     * resourceId is used as the touch-feedback background for the name views and the range label.
     */
    TypedValue selectableBackground;
    private void showToast(String message) {Toast.makeText(this, message, Toast.LENGTH_SHORT).show();}

    /**
     * Sets docsInstalled by asking the package manager about one fixed viewer package; the PDF
     * export paths call it just before opening the file.
     */
    public void checkDocsInstalled() {
        // CHECK WHETHER USER HAS APP INSTALLED THAT CAN OPEN A PDF (e.g. Docs)
        hasDocsApp = false;
        docsInstalled = false;
        try { // CHECK WHETHER THE GOOGLE DOCS APP IS INSTALLED ON DEVICE
            // getApplicationInfo throws NameNotFoundException when the package is absent, so the
            // assignment below it runs only when the package is found.
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            docsInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {docsInstalled = false;}
    }

    /**
     * Builds and shows the free-text note dialog for student i. On OK the text is appended at slot
     * studentNoteCounts[i] or parentNoteCounts[i], depending on the mode. Callers open it only
     * after comparing the stored note count with maxNotes - 1.
     */
    public void showNoteDialog(int i) {
        // Toggle widths come from a 100 dp square, with the positive and neutral toggles 20 px
        // narrower and the improvement toggle 40 px wider; at scale 2 that gives 180, 240 and 180
        // px.
        int squareWidth=(int)(100*scale);
        // Reset so each dialog starts as a neutral note, matching the bold neutral toggle set up
        // below.
        currentNoteType="";
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.input_note) + " " + firstNames[i] + " " + lastNames[i]);
        LinearLayout outerLayout = new LinearLayout(this); outerLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padUnit * 2, padUnit * 2, padUnit * 2, padUnit * 2);
        // Sentence capitalisation for typed notes; the field wraps and shows up to four lines.
        final EditText text_message = new EditText(this); text_message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        text_message.setText(""); text_message.setSingleLine(false); text_message.setMaxLines(4);
        layout.addView(text_message);

        final TextView toggle_positive = new TextView(this); final TextView toggle_improvement = new TextView(this);
        final TextView toggle_neutral = new TextView(this);
        toggle_positive.setText(positiveTitle); toggle_positive.setWidth(squareWidth-20);
        toggle_positive.setPadding(padUnit*2,padUnit,padUnit*2,padUnit); // left top right bottom
        // Each toggle stores its type code ("P" here) and restyles all three, so exactly one is
        // bold and coloured at a time.
        toggle_positive.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                currentNoteType="P";
                toggle_positive.setTypeface(null,Typeface.BOLD);
                toggle_improvement.setTypeface(null,Typeface.NORMAL);
                toggle_neutral.setTypeface(null,Typeface.NORMAL);
                toggle_positive.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.colorPositive));
                toggle_improvement.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.colorOffWhite));
                toggle_neutral.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.colorOffWhite));} });
        toggle_improvement.setText(improvementTitle);
        toggle_improvement.setPadding(padUnit * 2, padUnit, padUnit * 2, padUnit);
        toggle_improvement.setWidth(squareWidth+40);
        // Improvement notes are stored with type "N", which rebuildList colours with colorAccent
        // and the HTML export colours red.
        toggle_improvement.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                currentNoteType="N";
                toggle_improvement.setTextColor(ContextCompat.getColor(LogOverallUI.this,R.color.colorAccent));
                toggle_improvement.setTypeface(null,Typeface.BOLD);
                toggle_positive.setTypeface(null,Typeface.NORMAL);
                toggle_neutral.setTypeface(null,Typeface.NORMAL);
                toggle_positive.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.colorOffWhite));
                toggle_neutral.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.colorOffWhite));} });
        toggle_neutral.setText(neutralTitle); toggle_neutral.setWidth(squareWidth-20);
        toggle_neutral.setPadding(padUnit*2,padUnit,padUnit*2,padUnit); // left top right bottom
        // Neutral notes store an empty type, which every renderer treats as "no colour".
        toggle_neutral.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                currentNoteType="";
                toggle_neutral.setTypeface(null,Typeface.BOLD);
                toggle_positive.setTypeface(null,Typeface.NORMAL);
                toggle_improvement.setTypeface(null,Typeface.NORMAL);
                toggle_neutral.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.colorNeutral));
                toggle_positive.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.colorOffWhite));
                toggle_improvement.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.colorOffWhite));} });

        // Initial highlight matches currentNoteType being "" at this point.
        toggle_neutral.setTypeface(null,Typeface.BOLD);
        toggle_positive.setTypeface(null,Typeface.NORMAL);
        toggle_improvement.setTypeface(null,Typeface.NORMAL);
        toggle_neutral.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.colorNeutral));
        toggle_positive.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.colorOffWhite));
        toggle_improvement.setTextColor(ContextCompat.getColor(LogOverallUI.this, R.color.colorOffWhite));

        LinearLayout sub_layout = new LinearLayout(this);
        sub_layout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
        sub_layout.setPadding(padUnit,padUnit,padUnit,padUnit*2);
        sub_layout.addView(toggle_positive); sub_layout.addView(toggle_improvement); sub_layout.addView(toggle_neutral);
        // The type row is only shown for student notes. Parent records have no type field, so
        // currentNoteType is ignored in parent mode.
        if (showStudentNotes) layout.addView(sub_layout);


        builder.setView(layout); builder.setCancelable(false); // Do not allow alertDialog to cancel with outside touch
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {              // positive
                // Stored records are split on commas, so commas become "#!" and line breaks become
                // "|". For example, "Good, kind" followed by a new line and "helpful" is stored as
                // "Good#! kind|helpful".
                String rep=text_message.getText().toString().replace(",","#!").replace("\n","|");
                if (showStudentNotes) {
                    // Writes the next free slot and then bumps the count. Sorting must precede
                    // saveNotes so the stored record stays in time order, and saving must precede
                    // rebuildList because rebuildList re-reads the record from prefs.
                    noteTimes[i][ studentNoteCounts[i] ] = System.currentTimeMillis();
                    noteTexts[i][ studentNoteCounts[i] ] = rep; // change all "," into another symbol combination. ACTUALLY "#!"
                    noteTypes[i][ studentNoteCounts[i] ] = currentNoteType;
                    studentNoteCounts[i]=studentNoteCounts[i]+1;
                    sortNoteTimes(i);
                    saveNotes(i);
                } else {
                    // Parent notes have no type slot; saveNotes writes only time and text in this
                    // mode.
                    noteTimes[i][ parentNoteCounts[i] ] = System.currentTimeMillis();
                    noteTexts[i][ parentNoteCounts[i] ] = rep; // change all "," into another symbol combination. ACTUALLY "#!"
                    parentNoteCounts[i]=parentNoteCounts[i]+1;
                    sortNoteTimes(i);
                    saveNotes(i);
                }
                // rebuildList rebuilds every row from prefs but applies no range, so
                // updateVisibility must follow it to hide out-of-range notes.
                rebuildList();
                updateVisibility();
                // Hides the keyboard that was forced open when the dialog appeared.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(text_message.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {                 // negative
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(text_message.getWindowToken(), 0); }
        });
        AlertDialog alertNote=builder.create();
        alertNote.show();
        // Focus then forced keyboard, so the user can type straight away without tapping the
        // field.
        text_message.requestFocus();
        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    /**
     * Writes the current mode's in-range notes to a CSV file under the app's external files
     * directory and offers it through a share intent. It reads the displayed TextViews, so
     * rebuildList must already have built the views for the current mode.
     */
    public void exportCsv() { // 1. CREATE FILE AND DIRECTORIES. 2. SEND AS EMAIL ATTACHMENT FILE
        File sd = getExternalFilesDir(null); final String strFilePath = sd.toString();
        // mkdirs creates the whole nested path; if it fails, the FileWriter below throws an
        // IOException, which is caught at the end.
        File file = new File(strFilePath+"/"+"TeacherNotes/ArchiveCSV/"); if (!file.isDirectory()) {file.mkdirs();}
        try {
            String className;
            // A blank class name becomes the class label plus its one-based number, so index 2
            // gives "... 3". Otherwise characters not allowed in file names are replaced with a
            // dash, so "7/8 Math" becomes "7-8 Math".
            if (classNames[currentClass].equals("")) { className=getString(R.string.class_text)+" "+(currentClass+1); }
            else { className=classNames[currentClass].replaceAll("[\\\\/?:\"*><|]","-"); } // REMOVE ILLEGAL CHARACTERS
            // 1. WRITE THE CSV FILE
            File csvFile = new File(strFilePath,"/TeacherNotes/ArchiveCSV/TeacherNotes-StudentCSV_"+className+".csv");
            // FileWriter truncates an existing file of the same name, so each export of a class
            // replaces the previous CSV.
            BufferedWriter out = new BufferedWriter(new FileWriter(csvFile));
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            // Layout is the class name, a blank line, then for each student a blank line, the
            // student's name followed by a comma, and one line per in-range note.
            out.write(className+"\n\n");
            for (int i=0; i<studentCount; i++) {
                out.write("\n"+nameViews[i].getText().toString()+",\n");
                if (showStudentNotes) {
                    for (int t2=0; t2<studentNoteCounts[i]; t2++) {
                        // Strict comparisons: a note timed exactly at rangeStart or rangeEnd is
                        // left out. The date is quoted because the "MMM d, yyyy" format contains a
                        // comma that would otherwise split the field, and line breaks in the text
                        // become two spaces so each note stays on one CSV line.
                        if (noteTimes[i][t2]> rangeStart && noteTimes[i][t2]< rangeEnd) {
                            out.write("\""+sdf.format(new Date(noteTimes[i][t2]))+"\",\""
                                    +noteTextViews[i][t2].getText().toString().replace("\n","  ")+"\"\n");
                        }
                    }
                } else {
                    for (int t2=0; t2< parentNoteCounts[i]; t2++) {
                        if (noteTimes[i][t2] > rangeStart && noteTimes[i][t2] < rangeEnd) {
                            if (noteTimes[i][t2]> rangeStart && noteTimes[i][t2]< rangeEnd) {
                                // Parent rows reuse the list's displayed date, which is the "MMM
                                // d" form with a leading space; it has no comma and is written
                                // unquoted.
                                out.write(noteDateViews[i][t2].getText().toString() + ",\"" +
                                        noteTextViews[i][t2].getText().toString().replace("\n","  ") + "\"\n");
                            }
                        }
                    }
                }
            }
            // Flushed and closed before sharing, so the receiving app sees the complete file.
            out.flush();
            out.close();

            // 2. SEND CSV AS AN EMAIL ATTACHMENT
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_archive_subject)+className);
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_message));
                // The FileProvider authority is the package name plus ".provider" and must match
                // the provider the app declares, or getUriForFile throws.
                i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".provider", csvFile));
                i.setType("text/plain");
                startActivity(i);
            } catch (ActivityNotFoundException ex) {
                showToast("Feature not available until email account set up on device");
            }
        } catch (IOException e) {
            // Write failures are only printed to the log, so the user sees no message.
            e.printStackTrace();
        }
    }

    /**
     * Confirmation dialog for the CSV export: Create runs exportCsv and Cancel does nothing.
     * Reached from the action_settings menu item.
     */
    public void showExportDialog() {
        int mpad = (int) (5 * scale);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ScrollView scroller = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        TextView dialogTxt1 = new TextView(this);
        dialogTxt1.setText(getString(R.string.export_student_xlsx_msg));
        dialogTxt1.setTextSize(textSizeSp + 2);
        dialogTxt1.setPadding(4 * mpad, mpad, 4 * mpad, 3 * mpad);
        layout.addView(dialogTxt1);
        scroller.addView(layout);

        builder.setTitle(getString(R.string.export_student_xlsx_hdr));
        builder.setView(scroller);
        builder.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { exportCsv(); }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        builder.show();
    }




    // **********************************************************************
    // *************************** EXPORT STUFF *****************************
    // **********************************************************************

    public String buildStyleHtml() {
        // The roundLeft and roundRight classes give the green header cells their rounded top
        // corners in both HTML builders.
        String s="";
        s+="<style>\n"+"th.roundRight {border-radius: 0 10px 0 0;\n    color: #FFFFFF}\n"
                +"th.roundLeft {border-radius: 10px 0 0 0;\ncolor: #FFFFFF}\n"
                +"td.roundBottomRight {border-radius: 0 0 10px 0}\n"
                +"td.roundBottomLeft {border-radius: 0 0 0 10px}\n"
                +".watermark {\n"+"    position: absolute;\n"+"    color: #929292;\n"+"    opacity: 0.25;\n"+"    font-size: 130;\n"
                +"    width: 100%;\n"+"    top: 10%;    \n"+"    text-align: center;\n"+"    z-index: 0;\n"+"}"
                +"</style>\n\n";
        return s;
    }
    /**
     * Builds one table for the whole class with name, date and note columns, for the summary PDF.
     * It parses the prefs records into local arrays that shadow the fields, so it neither needs
     * rebuildList nor disturbs the shared note arrays.
     */
    public String buildSummaryHtml() {
        int counter,rowBackColor=0,at;
        String tempNote,tempText,cellOpenerText="",currentDate,lastDate="";
        long[] noteTimes;
        String[] noteTexts;
        String[] noteTypes;
        // Weekday, month abbreviation and day of month; no year is shown.
        SimpleDateFormat sdf = new SimpleDateFormat("E, MMM d", Locale.getDefault());
        StringBuilder sb=new StringBuilder();
        sb.append("<body style='margin:20;'><FONT SIZE=3>" + classNames[currentClass] + "<br>");
        sb.append("<html><head>" + buildStyleHtml() + "</head>");

        if (showStudentNotes) sb.append(getString(R.string.all_class_students)+"<br>");
        else sb.append(getString(R.string.all_class_parents)+"<br>");

        // ADD LOG KEY (NOTE(P) & IMPROVEMENT NOTE(N))
        if (showStudentNotes) {
            // The colour key appears only for student notes. Its hex colours are the same ones
            // used to colour each note's text below.
            sb.append(getString(R.string.log_type)+":&nbsp");
            sb.append("<FONT COLOR =\"00A600\">");
            sb.append(positiveTitle+"&nbsp&nbsp&nbsp");
            sb.append("<FONT COLOR =\"C14F60\">");
            sb.append(improvementTitle+"&nbsp&nbsp&nbsp");
            sb.append("<FONT COLOR =\"000000\">");
            sb.append(neutralTitle);
            sb.append("<BR><BR>");
        }
        // Zero spacing with four-pixel padding; the header row uses the roundLeft and roundRight
        // classes from buildStyleHtml.
        sb.append("<table border=\"0\" cellspacing = \"0\" cellpadding = \"4\">");
        sb.append("<tr><th class=\"roundLeft\" bgcolor=\"188F46\">&nbsp</th>"+
                "<td bgcolor=\"188F46\"><FONT COLOR = \"FFFFFF\"><b>&nbsp"+getString(R.string.title_name)+
                "</b></td><th class=\"roundRight\" bgcolor=\"188F46\"><FONT SIZE=3>"+
                "<B>&nbsp"+getString(R.string.title_note)+"&nbsp</B></th></tr>");
        // LOAD NOTE ARRAYS----------------------------------------------------------------------
        if (showStudentNotes) { // ARRAYS
            String key="";
            for (int t1=0; t1<studentCount; t1++) {
                // Fresh arrays for each student, so entries from the previous student cannot show
                // up under the next one.
                noteTimes=new long[maxNotesPerStudent];  noteTexts=new String[maxNotesPerStudent]; noteTypes=new String[maxNotesPerStudent];
                key="sNotes"+currentClass+ firstNames[t1]+ lastNames[t1]+ nameSuffixes[t1];
                // A missing key falls back to " , ", which splits into two parts and gives (2 - 2)
                // / 3 = 0 notes.
                tempNote=prefs.getString(key, " , ");
                String[] tempNotesArray = tempNote.split(",");
                // Each record has a blank part at each end around the note triples. For example, "
                // ,t1,x1,P,t2,x2,, " splits into 8 parts, so (8 - 2) / 3 = 2. An empty neutral
                // type in the middle is kept by split, and the trailing blank stops split from
                // dropping it.
                counter=(tempNotesArray.length-2)/3;  // NUMBER OF NOTES STORED AS [ TIME ] [ NOTE ] [ TYPE ]
                for (int z=0; z<counter; z++) {
                    // Note z occupies parts 3z+1 (time), 3z+2 (text) and 3z+3 (type).
                    noteTimes[z]=Long.parseLong(tempNotesArray[3*z+1]);
                    noteTexts[z]=tempNotesArray[3*z+2];
                    noteTypes[z]=tempNotesArray[3*z+3];}
                // Counts the in-range notes first, so students with none are left out of the table
                // entirely.
                int counter2=0;
                for (int t3=0; t3<counter; t3++) {
                    if (noteTimes[t3]> rangeStart && noteTimes[t3]< rangeEnd) counter2++;}
                if (counter2> 0) {
                    // Stripes alternate only among the students that actually appear: the first
                    // shown gets F5F5F5, the second EBEBEB, the third F5F5F5 again.
                    if (rowBackColor % 2 == 0) {cellOpenerText="BGCOLOR=\"#F5F5F5\"";} else {cellOpenerText="BGCOLOR=\"#EBEBEB\"";}
                    rowBackColor++; at=0;
                    lastDate="";
                    for (int t4=0; t4<counter; t4++) {
                        if (noteTimes[t4]> rangeStart && noteTimes[t4]< rangeEnd) {
                            currentDate=sdf.format(new Date(noteTimes[t4]));
                            // Saved notes are kept in time order, so same-day notes are adjacent.
                            // Two notes on the same day print the date only on the first row.
                            if (currentDate.equals(lastDate)) {currentDate="";}
                            else {lastDate=currentDate;} // END ELIMINATE REPEATING DATES
                            // at counts the rows already written for this student; only the first
                            // row carries the name, and later rows leave that cell empty.
                            if (at==0) { // FIRST ROW
                                sb.append("<TR "+cellOpenerText+"><TD>"
                                        +firstNames[t1]+"&nbsp"+lastNames[t1]+"</TD>"
                                        +"<TD><FONT SIZE=3>&nbsp"+currentDate+"&nbsp</TD>");
                            } else { // OTHER ROWS
                                sb.append("<TR "+cellOpenerText+"><TD></TD>"+
                                        "<TD><FONT SIZE=3>&nbsp"+currentDate+"&nbsp</TD>"); }
                            sb.append("<TD>");
                            // "P" and "N" open a coloured font; an empty type leaves the default
                            // black text.
                            if (noteTypes[t4].equals("P")) sb.append("<FONT COLOR =\"00A600\">");
                            if (noteTypes[t4].equals("N")) sb.append("<FONT COLOR =\"C14F60\">");
                            // The "|" line-break marker also becomes an HTML <br> here.
                            tempText=noteTexts[t4].replace("#!",",").replace("|","<br>"); // IF NECESSARY - PUT BACK IN "," IN NOTE TEXT
                            sb.append(tempText+"&nbsp&nbsp");
                            sb.append("</TD></TR>");
                            at++;
                        }
                    }
                }
            }
        } // END IF-SHOW_STUDENT_NOTES
        else { // SHOW PARENT NOTES
            String key="";
            for (int t1=0; t1<studentCount; t1++) {
                noteTimes=new long[maxNotesPerStudent];  noteTexts=new String[maxNotesPerStudent];
                key="pNotes"+currentClass+ firstNames[t1]+ lastNames[t1]+ nameSuffixes[t1];
                tempNote=prefs.getString(key, " , ");
                String[] tempNotesArray = tempNote.split(",");
                // Parent records hold pairs, for example " ,t1,x1,t2,x2, " splits into 6 parts, so
                // (6 - 2) / 2 = 2 notes.
                counter=(tempNotesArray.length-2)/2;  // NUMBER OF NOTES STORED AS [ TIME ] [ NOTE ]
                for (int z=0; z<counter; z++) { noteTimes[z]=Long.parseLong(tempNotesArray[2*z+1]); noteTexts[z]=tempNotesArray[2*z+2]; }
                int counter2=0;
                for (int t3=0; t3<counter; t3++) {
                    if (noteTimes[t3]> rangeStart && noteTimes[t3]< rangeEnd) counter2++;}
                // Same striping and single-name-per-student rules as the student branch, but
                // without a type colour.
                if (counter2> 0) {
                    if (rowBackColor % 2 == 0) {cellOpenerText="BGCOLOR=\"#F5F5F5\"";} else {cellOpenerText="BGCOLOR=\"#EBEBEB\"";}
                    rowBackColor++; at=0;
                    lastDate="";
                    for (int t4=0; t4<counter; t4++) {
                        if (noteTimes[t4]> rangeStart && noteTimes[t4]< rangeEnd) {
                            currentDate=sdf.format(new Date(noteTimes[t4]));
                            if (currentDate.equals(lastDate)) {currentDate="";}
                            else {lastDate=currentDate;} // END ELIMINATE REPEATING DATES
                            if (at==0) { // FIRST ROW
                                sb.append("<TR "+cellOpenerText+"><TD>"
                                        +firstNames[t1]+"&nbsp"+lastNames[t1]+"</TD>"
                                        +"<TD><FONT SIZE=3>&nbsp"+currentDate+"&nbsp</TD>");
                            } else { // OTHER ROWS
                                sb.append("<TR "+cellOpenerText+"><TD></TD>"+
                                        "<TD><FONT SIZE=3>&nbsp"+currentDate+"&nbsp</TD>"); }
                            tempText=noteTexts[t4].replace("#!",",").replace("|","<br>"); // IF NECESSARY - PUT BACK IN "," IN NOTE TEXT
                            sb.append("<TD>"+tempText+"&nbsp&nbsp</TD></TR>");
                            at++;
                        }
                    }
                }
            }
        }  // END PARENT_NOTES ELSE
        // The returned markup is loaded into a WebView by exportParentPdf.
        sb.append("</TABLE>");
        return sb.toString();
    }
    /**
     * Builds one section per student, each with its own heading, colour key and a date and note
     * table, separated by page breaks for the per-student PDF. Like buildSummaryHtml it reads
     * prefs directly into local arrays rather than using the shared fields.
     */
    public String buildPerStudentHtml() {
        int counter;
        String tempNote,tempText,currentDate,lastDate,cellOpenerText="";
        long[] noteTimes;
        String[] noteTexts;
        String[] noteTypes;
        SimpleDateFormat sdf;
        StringBuilder sb=new StringBuilder();
        // NOTE: \n <br> </br> are all useable new line in the string for viewing by user
        for (int t1=0; t1<studentCount; t1++) {
            // Each section starts with the student's name, then the mode label and the class name.
            sb.append("<body style='margin:20;'><FONT COLOR =\"000000\"><FONT SIZE=3>" + firstNames[t1]+"&nbsp"+lastNames[t1] + "<br>");
            sb.append("<html><head>" + buildStyleHtml() + "</head>");
            if (showStudentNotes) sb.append(getString(R.string.all_class_students)+"<br>");
            else sb.append(getString(R.string.all_class_parents)+"<br>");
            sb.append(classNames[currentClass] + "<BR><BR>");
            // ADD LOG KEY (NOTE(P) & IMPROVEMENT NOTE(N))
            if (showStudentNotes) {
                // This key lists only the positive and improvement titles; neutral notes appear in
                // the default colour.
                sb.append(getString(R.string.log_type)+":&nbsp");
                sb.append("<FONT COLOR =\"00A600\">");
                sb.append(positiveTitle+"&nbsp&nbsp&nbsp");
                sb.append("<FONT COLOR =\"C14F60\">");
                sb.append(improvementTitle);
                sb.append("<BR><BR>");
            }
            // LOAD NOTE ARRAYS
            sdf = new SimpleDateFormat("E, MMM d", Locale.getDefault());
            noteTimes=new long[maxNotesPerStudent];  noteTexts=new String[maxNotesPerStudent];  noteTypes=new String[maxNotesPerStudent];     // CLEAR NOTE ARRAYS
            // The record is parsed exactly as in buildSummaryHtml: triples for student notes,
            // pairs for parent notes, with a blank part at each end.
            if (showStudentNotes) {
                String key="sNotes" +currentClass+ firstNames[t1]+ lastNames[t1]+ nameSuffixes[t1];
                tempNote=prefs.getString(key, " , ");
                String[] tempNotesArray = tempNote.split(",");
                counter=(tempNotesArray.length-2)/3;  // NUMBER OF NOTES STORED AS [ TIME ] [ NOTE ] [ TYPE ]
                for (int z=0; z<counter; z++) { noteTimes[z]=Long.parseLong(tempNotesArray[3*z+1]); noteTexts[z]=tempNotesArray[3*z+2];  noteTypes[z]=tempNotesArray[3*z+3];}       // LOAD NOTES IN THE STUDENT'S NOTE ARRAYS
            } else {
                String key="pNotes" +currentClass+ firstNames[t1]+ lastNames[t1]+ nameSuffixes[t1];
                tempNote=prefs.getString(key, " , ");
                String[] tempNotesArray = tempNote.split(",");
                counter=(tempNotesArray.length-2)/2;  // NUMBER OF NOTES STORED AS [ TIME ] [ NOTE ]
                for (int z=0; z<counter; z++) { noteTimes[z]=Long.parseLong(tempNotesArray[2*z+1]); noteTexts[z]=tempNotesArray[2*z+2]; }
            }
            int counter2=0;
            for (int t3=0; t3<counter; t3++) { if (noteTimes[t3]> rangeStart && noteTimes[t3]< rangeEnd) counter2++; }
            // Unlike the summary, a student with no in-range notes still gets a section, showing
            // the no_notes message instead of a table.
            if (counter2> 0) {
                sb.append("<table border=\"0\" cellspacing = \"0\" cellpadding = \"4\">");
                sb.append("<tr><th class=\"roundLeft\" bgcolor=\"188F46\">&nbsp"+getString(R.string.title_name)+"</th>"+
                        "<th class=\"roundRight\" bgcolor=\"188F46\"><FONT SIZE=4>"+"<B>&nbsp"+getString(R.string.title_note)+"&nbsp</B></th></tr>");

                lastDate = "";
                for (int t4 = 0; t4 < counter; t4++) {
                    if (noteTimes[t4] > rangeStart && noteTimes[t4] < rangeEnd) {
                        currentDate = sdf.format(new Date(noteTimes[t4]));
                        if (currentDate.equals(lastDate)) {
                            currentDate = "";
                        } else {
                            lastDate = currentDate;
                        } // END ELIMINATE REPEATING DATES
                        // ADD COLORED DATES HTML FORMATTING
                        sb.append("<TR><TD bgcolor = \"#EBEBEB\">" + "<FONT SIZE=3>&nbsp" + currentDate + "&nbsp</TD>");
                        // Cleared for each note, so one note's colour cannot carry over to the
                        // next; in parent mode it stays empty.
                        cellOpenerText = "";
                        if (showStudentNotes) {
                            if (noteTypes[t4].equals("P")) cellOpenerText = "<FONT COLOR =\"00A600\">";
                            if (noteTypes[t4].equals("N")) cellOpenerText = "<FONT COLOR =\"C14F60\">";
                        }
                        tempText = noteTexts[t4].replace("#!", ",").replace("|", "<br>"); // IF NECESSARY - PUT BACK IN "," IN NOTE TEXT
                        sb.append("<TD bgcolor = \"#EBEBEB\">" + cellOpenerText + tempText + "&nbsp&nbsp</TD></TR>");
                    }
                }
                sb.append("</TABLE>");
            } else {sb.append("<br>"+getString(R.string.no_notes)); } // NO NOTES FOR RANGE
            // A page break follows every student except the last, so three students produce three
            // pages with no trailing blank page.
            if (t1<studentCount-1) sb.append("<P style=\"page-break-before: always\">"); // ADD NEW PDF PAGE

        }  // END STUDENT COUNT FOR-LOOP
        return sb.toString();
    }

    // ############################ BIG SECTION ###########################################################
    // ############################ LOAD, REBUILD AND SAVE #################################################
    // #####################################################################################################

    public void loadClassNames() {
        // Reads the comma list of class names; slot i is part i+1, because part 0 is the leading
        // blank. The stored string must split into at least maxClasses + 1 parts, or the loop
        // indexes past the end.
        String[] classTemp;
        String temp=prefs.getString("classNames"," ,,,,,,,,,,,,,,,,,,,,, ");
        classTemp=temp.split(",");
        for (int i=0; i<maxClasses; i++) {
            // A blank slot gets the class label plus its one-based number, for example slot 0
            // shows "... 1". Class names use "*!" as their comma escape, unlike the "#!" used in
            // notes.
            if (classTemp[i+1].equals("")) {classNames[i]=getString(R.string.class_text)+" "+(i+1);}
            else {classNames[i]=classTemp[i+1].replace("*!",",");} // RESTORE COMMA
        }
    }
    /**
     * Reads the student list for currentClass as triples of first name, last name and suffix. The
     * three are concatenated into every note key, so two students sharing first and last names
     * need different suffixes to keep separate records.
     */
    public void loadStudents() {
        String[] tempStrings;
        String tempString, key="";
        key="classStudentNames"+ currentClass;
        tempString = prefs.getString(key," , ");
        tempStrings=tempString.split(",");
        // Same count rule as the note records; for example, " ,f1,l1,s1,f2,l2,s2, " splits into 8
        // parts, so (8 - 2) / 3 = 2 students.
        studentCount=(tempStrings.length-2)/3;
        for (int i=0; i<studentCount; i++) {
            firstNames[i]=tempStrings[3*i+1];
            lastNames[i]=tempStrings[3*i+2];
            nameSuffixes[i]=tempStrings[3*i+3];
        }
    }
    /**
     * Loads the four quick-note lists. Positive and improvement lists default to presets from
     * string resources; neutral and parent lists default to empty.
     */
    public void loadQuickNotes() {
        String temp=" ,";
        String[] tempStrings;

        temp=prefs.getString("quickPNotes"," ,"+getString(R.string.quick_goodwork)+","+getString(R.string.quick_wellatt)+","+ getString(R.string.quick_correct)+
                ","+getString(R.string.quick_greatstart)+", ");
        tempStrings=temp.split(",");
        // Count is parts minus the two blank ends; the default positive list has four presets, so
        // it splits into 6 parts and gives 4.
        quickPCount=tempStrings.length-2;
        for (int i=0; i<quickPCount; i++) {quickPNotes[i]=tempStrings[i+1].replace("#!",",").replace("|","\n");}  // ADD COMMA BACK IN AND NEW-LINE
        temp=prefs.getString("quickNeuNotes"," , ");
        tempStrings=temp.split(",");
        quickNeuCount=tempStrings.length-2;
        for (int i=0; i<quickNeuCount; i++) {quickNeuNotes[i]=tempStrings[i+1].replace("#!",",").replace("|","\n");}  // ADD COMMA BACK IN AND NEW-LINE
        temp=prefs.getString("quickNNotes"," ,"+getString(R.string.quick_practice)+","+getString(R.string.quick_motivate)+","+getString(R.string.quick_ontask)+
                ","+getString(R.string.quick_engage)+","+getString(R.string.quick_withclass)+","+ getString(R.string.quick_learningSkills)+", ");
        tempStrings=temp.split(",");
        quickNCount=tempStrings.length-2;
        for (int i=0; i<quickNCount; i++) {quickNNotes[i]=tempStrings[i+1].replace("#!",",").replace("|","\n");}  // ADD COMMA BACK IN AND NEW-LINE
        temp=prefs.getString("quickParentNotes"," , ");
        tempStrings=temp.split(",");
        quickParentCount=tempStrings.length-2;
        for (int i=0; i<quickParentCount; i++) {quickParentNotes[i]=tempStrings[i+1].replace("#!",",").replace("|","\n");}  // ADD COMMA BACK IN AND NEW-LINE
    }
    /**
     * Rebuilds listLayout for every student in the current mode. Widgets are created for new
     * students and new note slots and reused otherwise. Both note counts are re-read from prefs,
     * but only the current mode's record is parsed into the shared arrays. No range filtering
     * happens here.
     */
    public void rebuildList() {
        int nameWidth;
        String key = "";
        int mpad = (int) (5 * scale);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.getDefault());
        // Clearing first stops rows from being added twice, since each student row is added back
        // below.
        listLayout.removeAllViews();
        // The name column is the content width less 200 dp for the four icons. At scale 2 on a 720
        // px phone that is 720 * 0.9 - 400 = 248 px; on a wide screen it is 1200 - 400 = 800 px.
        if (dpWidth > 600) {
            nameWidth = (int) ((int)(600 * scale) - 200*scale);
        } else {
            nameWidth =  (int)((screenWidth *0.9) -200*scale);
        }
        for (int i = 0; i < studentCount; i++) {
            // Only indices not yet built get new widgets; createdRows only grows, so later
            // rebuilds keep the same views and click listeners. It is incremented once the block
            // below finishes.
            if (i >= createdRows) {
                studentRows[i] = new LinearLayout(this);
                studentRows[i].setOrientation(LinearLayout.VERTICAL);
                studentRows[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                studentRows[i].setBackgroundResource(R.drawable.round_bottom_corners);
                studentRows[i].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.colorStudentRow), PorterDuff.Mode.MULTIPLY);
                studentRows[i].setPadding(0, 0, 0, padUnit); //int left, int top, int right, int bottom
                studentRows[i].setClipToOutline(true);
                studentRows[i].setElevation(5);
            }
            // Reused children, such as the name block and note rows, are still attached from the
            // last build. Adding a view that already has a parent throws IllegalStateException, so
            // they are detached first.
            studentRows[i].removeAllViews();

            if (i >= createdRows) {
                studentBlocks[i] = new LinearLayout(this);
                studentBlocks[i].setOrientation(LinearLayout.HORIZONTAL);
                studentBlocks[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                studentBlocks[i].setBackgroundColor(ContextCompat.getColor(this, R.color.colorPositive));
                nameViews[i] = new TextView(this);
                nameViews[i].setWidth(nameWidth);
                nameViews[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                nameViews[i].setTextColor(Color.WHITE);
                nameViews[i].setTextSize(textSizeSp + 4);
                nameViews[i].setPadding(mpad, mpad, mpad, mpad); // LEFT TOP RIGHT BOTTOM
                nameViews[i].setBackgroundResource(selectableBackground.resourceId);
                // Final copy of the loop index captured by the listeners below, so each row's
                // buttons act on their own student.
                final int index1 = i;
                nameViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Opens LogUI for this student, passing the index and the same scale,
                        // deviceType and market extras this screen received.
                        Intent intent = new Intent(LogOverallUI.this, LogUI.class);
                        intent.putExtra("i",index1);
                        intent.putExtra("scale",scale);
                        intent.putExtra("deviceType",deviceType);
                        intent.putExtra("market",market);
                        startActivity(intent); }
                });

                positiveButtons[i] = new ImageView(this);
                positiveButtons[i].setImageResource(R.drawable.fa_plus_white);
                positiveButtons[i].setPadding(padUnit * 2, padUnit, padUnit * 2, padUnit); // left,top,right,bottom
                positiveButtons[i].setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                positiveButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // Requires at least one positive quick note, and a note count read from
                        // the stored record below maxNotes - 1; otherwise an alert explains which
                        // condition failed.
                        if (LogOverallUI.this.quickPCount > 0) {
                            String key = firstNames[index1] + lastNames[index1] + nameSuffixes[index1];
                            // Always reads the student record, because positive notes exist only
                            // in student mode and updateVisibility hides this button in parent
                            // mode.
                            int length = (prefs.getString("sNotes" + currentClass + key, " , ").trim().split(",").length - 2) / 3;
                            if (length < maxNotes - 1) {
                                showPositiveQuickMenu(positiveButtons[index1], index1);
                            } else {
                                showAlert(getString(R.string.alert), getString(R.string.max_notes_message));
                            }
                        } else {
                            showAlert(getString(R.string.alert), getString(R.string.no_quick_notes_message));
                        }
                    }
                });
                neutralButtons[i] = new ImageView(this);
                neutralButtons[i].setImageResource(R.drawable.fa_minus_white);
                neutralButtons[i].setPadding(padUnit * 2, padUnit, padUnit * 2, padUnit); // left,top,right,bottom
                neutralButtons[i].setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                neutralButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // This button serves both modes. Student mode needs neutral quick notes
                        // and counts student triples; parent mode needs parent quick notes and
                        // counts pairs.
                        if (showStudentNotes ? LogOverallUI.this.quickNeuCount > 0 : LogOverallUI.this.quickParentCount > 0) {
                            String key = firstNames[index1] + lastNames[index1] + nameSuffixes[index1];
                            int length = showStudentNotes ? (prefs.getString("sNotes" + currentClass + key, " , ").trim().split(",").length - 2) / 3 :
                                    (prefs.getString("pNotes" + currentClass + key, " , ").trim().split(",").length - 2) / 2;
                            if (length < maxNotes - 1) {
                                showParentQuickMenu(neutralButtons[index1], index1);
                            } else {
                                showAlert(getString(R.string.alert), getString(R.string.max_notes_message));
                            }
                        } else {
                            showAlert(getString(R.string.alert), getString(R.string.no_quick_notes_message));
                        }
                    }
                });

                improvementButtons[i] = new ImageView(this);
                improvementButtons[i].setImageResource(R.drawable.fa_minus_circle_white);
                improvementButtons[i].setPadding(padUnit * 2, padUnit, padUnit * 2, padUnit); // left,top,right,bottom
                improvementButtons[i].setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                improvementButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if (LogOverallUI.this.quickNCount > 0) {
                            String key = firstNames[index1] + lastNames[index1] + nameSuffixes[index1];
                            int length = (prefs.getString("sNotes" + currentClass + key, " , ").trim().split(",").length - 2) / 3;
                            if (length < maxNotes - 1) {
                                showNegativeQuickMenu(improvementButtons[index1], index1); // PASS INDEX FOR getString PARAMETER
                            } else {
                                // The alert text is chosen by whether maxNotes is still its
                                // starting value of 100 or was raised in onCreate.
                                if (LogOverallUI.this.maxNotes == 100) {
                                    showAlert(getString(R.string.alert), getString(R.string.max_notes_message));
                                } else {
                                    showAlert(getString(R.string.alert), getString(R.string.max_notes_message_free));
                                }
                            }
                        } else {
                            showAlert(getString(R.string.alert), getString(R.string.no_quick_notes_message));
                        }
                    }
                });
                customNoteButtons[i] = new ImageView(this);
                customNoteButtons[i].setImageResource(R.drawable.fa_pencil_square_o_white);
                customNoteButtons[i].setPadding(padUnit * 2, padUnit, padUnit * 2, padUnit); // left,top,right,bottom
                customNoteButtons[i].setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                // The pencil button needs no quick notes, only the count check, and works in both
                // modes through showNoteDialog.
                customNoteButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        String key = firstNames[index1] + lastNames[index1] + nameSuffixes[index1];
                        int length = showStudentNotes ? (prefs.getString("sNotes" + currentClass + key, " , ").trim().split(",").length - 2) / 3 :
                                (prefs.getString("pNotes" + currentClass + key, " , ").trim().split(",").length - 2) / 2;
                        if (length < maxNotes - 1) {
                            showNoteDialog(index1);
                        } else {
                            showAlert(getString(R.string.alert), getString(R.string.max_notes_message));
                        }
                    }
                });

                // Block order: name, positive, neutral, improvement, then the pencil icon.
                studentBlocks[i].addView(nameViews[i]);
                studentBlocks[i].addView(positiveButtons[i]);
                studentBlocks[i].addView(neutralButtons[i]);
                studentBlocks[i].addView(improvementButtons[i]);
                studentBlocks[i].addView(customNoteButtons[i]);
                createdRows++;
            }
            // Set on every pass, because a reused row keeps whatever name it showed last.
            nameViews[i].setText(" "+firstNames[i]+" "+lastNames[i]);
            studentRows[i].addView(studentBlocks[i]);
            key = firstNames[i] + lastNames[i] + nameSuffixes[i];
            // Both records are read on every rebuild, so both counts stay current whichever mode
            // is shown.
            String[] tempNotesArray = prefs.getString("sNotes"+currentClass+key, " , ").split(",");  // GET ALL STUDENT NOTES
            String[] pNotesArray = prefs.getString("pNotes"+currentClass+key, " , ").split(",");  // GET ALL PARENT NOTES
            studentNoteCounts[i]=(tempNotesArray.length-2)/3;
            parentNoteCounts[i]=(pNotesArray.length-2)/2;
            if (showStudentNotes) {
                for (int t=0; t < studentNoteCounts[i]; t++) {
                    try{
                        // An unparseable time falls back to now, so the note still lists and shows
                        // under any range that includes the present.
                        noteTimes[i][t]=Long.parseLong(tempNotesArray[(3*t)+1]);
                    } catch(NumberFormatException nfe) {
                        noteTimes[i][t]=System.currentTimeMillis();
                    }
                    String str = sdf.format(new Date(noteTimes[i][t]));
                    noteTexts[i][t]=tempNotesArray[(3*t)+2];
                    noteTypes[i][t]=tempNotesArray[(3*t)+3];

                    // Note-row widgets are reused up to rowBuilt[i], and only new slots get
                    // widgets. The date width is 60 dp times densityFactor, rounded by the + 0.5;
                    // at scale 2 and factor 1.1 that is 132 px.
                    if (t>=rowBuilt[i]) { // NOTE ROW DOESNT YET HAVE BUILD.
                        noteDateViews[i][t]=new TextView(this);
                        noteDateViews[i][t].setWidth((int)(60*scale*densityFactor+0.5));
                        noteDateViews[i][t].setTextSize(textSizeSp + 1);
                        noteDateViews[i][t].setPadding(padUnit*2, padUnit, padUnit, padUnit);
                        noteDateViews[i][t].setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

                        noteTextViews[i][t]=new TextView(this);
                        noteTextViews[i][t].setWidth(noteTextWidth);
                        noteTextViews[i][t].setTextSize(textSizeSp + 2);
                        noteTextViews[i][t].setPadding(padUnit, padUnit, padUnit, padUnit);

                        noteRows[i][t]=new LinearLayout(this);
                        noteRows[i][t].setOrientation(LinearLayout.HORIZONTAL);
                        noteRows[i][t].addView(noteDateViews[i][t]);
                        noteRows[i][t].addView(noteTextViews[i][t]);
                        rowBuilt[i]++;
                    }

                    // Text is shown decoded: "#!" back to a comma and "|" back to a line break.
                    noteDateViews[i][t].setText(" " + str);
                    noteTextViews[i][t].setText(tempNotesArray[(3*t)+2].replace("#!",",").replace("|","\n"));
                    // "P" uses colorPositive, "N" uses colorAccent, and anything else, including
                    // an empty type, uses colorNeutral.
                    if (tempNotesArray[(3*t)+3].equals("P")) noteTextViews[i][t].setTextColor(ContextCompat.getColor(this, R.color.colorPositive));
                    else if (tempNotesArray[(3*t)+3].equals("N")) noteTextViews[i][t].setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                    else noteTextViews[i][t].setTextColor(ContextCompat.getColor(this,R.color.colorNeutral));
                    studentRows[i].addView(noteRows[i][t]);
                } // END NOTE COUNT FOR-LOOP
                listLayout.addView(studentRows[i]);
                // An empty TextView acts as a spacer between student rows.
                TextView makeSpace = new TextView(this); makeSpace.setText(""); // MAKE SPACE BETWEEN STUDENTS
                listLayout.addView(makeSpace);
            } else { // NOTES COME FROM pNOTE
                // The parent branch builds new date, text and row widgets for every note on each
                // rebuild, without the rowBuilt reuse; both columns use colorPrimary.
                for (int t=0; t < parentNoteCounts[i]; t++) {
                    try{
                        noteTimes[i][t]=Long.parseLong(pNotesArray[(2*t)+1]);
                    } catch(NumberFormatException nfe) {
                        noteTimes[i][t]=System.currentTimeMillis();
                    }
                    String str = sdf.format(new Date(noteTimes[i][t]));
                    noteTexts[i][t]=pNotesArray[(2*t)+2];
                    noteDateViews[i][t]=new TextView(this);
                    noteDateViews[i][t].setWidth(noteDateWidth);
                    noteDateViews[i][t].setText(" "+str);
                    noteDateViews[i][t].setPadding(padUnit*2, padUnit, padUnit, padUnit); // left,top,right,bottom
                    noteDateViews[i][t].setTextSize(textSizeSp+1);
                    noteDateViews[i][t].setTextColor(ContextCompat.getColor(this,R.color.colorPrimary));

                    noteTextViews[i][t]=new TextView(this);
                    noteTextViews[i][t].setWidth(noteTextWidth);
                    noteTextViews[i][t].setTextSize(textSizeSp+2);
                    noteTextViews[i][t].setTextColor(ContextCompat.getColor(this,R.color.colorPrimary));
                    noteDateViews[i][t].setPadding(padUnit*2, padUnit, padUnit, padUnit); // LEFT TOP RIGHT BOTTOM
                    noteTextViews[i][t].setText(pNotesArray[(2*t)+2].replace("#!",",").replace("|","\n"));

                    noteRows[i][t]=new LinearLayout(this);
                    noteRows[i][t].setOrientation(LinearLayout.HORIZONTAL);
                    noteRows[i][t].addView(noteDateViews[i][t]);
                    noteRows[i][t].addView(noteTextViews[i][t]);
                    studentRows[i].addView(noteRows[i][t]);
                } // END parent-NOTE-COUNT FOR-LOOP
                listLayout.addView(studentRows[i]);
                TextView makeSpace = new TextView(this); makeSpace.setText(""); listLayout.addView(makeSpace);
            } // END else - SHOW PARENT NOTES
        } // END STUDENT COUNT FOR-LOOP
    }
    /**
     * Serialises student i's notes from the shared arrays into the current mode's record and
     * commits synchronously. Two student notes, the second neutral, become " ,t1,x1,P,t2,x2,, ".
     * Texts must already have commas encoded, or they would split into extra fields when read
     * back.
     */
    public void saveNotes(int i) {
        String mNotes=" ,";
        String key = firstNames[i] + lastNames[i] + nameSuffixes[i];
        if (showStudentNotes) {
            for (int j = 0; j < studentNoteCounts[i]; j++) {
                mNotes = mNotes + noteTimes[i][j] + ",";
                mNotes = mNotes + noteTexts[i][j] + ",";
                mNotes = mNotes + noteTypes[i][j] +"," ;
            }
            // The trailing blank keeps the last field, possibly an empty type, from being dropped
            // when the record is split.
            prefsEditor.putString("sNotes" + currentClass + key, mNotes + " ");
        } else {
            for (int j = 0; j < parentNoteCounts[i]; j++) {
                mNotes = mNotes + noteTimes[i][j] + ",";
                mNotes = mNotes + noteTexts[i][j] + ",";
            }
            prefsEditor.putString("pNotes" + currentClass + key, mNotes + " ");
        }
        prefsEditor.commit();
    }
    /**
     * Lists the improvement quick notes in a popup anchored to the tapped button. Item ids are the
     * list indices 0 to quickNCount - 1, so getItemId picks the chosen text directly.
     */
    public void showNegativeQuickMenu(View v, final int i) { // UPDATED - TAKES IMAGEVIEW
        final String[] menuNeg=new String[quickNCount];
        for (int j =0; j < quickNCount; j++) { menuNeg[j]=quickNNotes[j].replace("#!",",").replace("|","\n"); } // REPLACE VALUES IN RAW MENU
        PopupMenu popupMenu = new PopupMenu(this, v);
        for (int j=0; j<quickNCount; j++) { popupMenu.getMenu().add(Menu.NONE, j, Menu.NONE, menuNeg[j]); } // CREATE PAIRED TITLE/VALUE MENU
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The chosen text is re-encoded for commas and stored with type "N"; the save and
                // refresh steps then follow the same order as the note dialog.
                noteTimes[i][studentNoteCounts[i]] = System.currentTimeMillis();
                noteTexts[i][studentNoteCounts[i]] = menuNeg[item.getItemId()].replace(",","#!");
                noteTypes[i][studentNoteCounts[i]] = "N";
                studentNoteCounts[i]=studentNoteCounts[i]+1;
                sortNoteTimes(i);
                saveNotes(i);
                rebuildList();
                updateVisibility();
                return true;
            }
        });
        popupMenu.show();
    }
    /**
     * Both branches append at their own mode's count. The parent branch also writes a type slot,
     * which saveNotes ignores in parent mode.
     */
    public void showParentQuickMenu(View v, final int i) { // NEUTRAL NOTES FOR STUDENTS, QUICK NOTES FOR PARENTS // TAKES IMAGEVIEW
        if (showStudentNotes) {
            final String[] menuNeu = new String[quickNeuCount];  // LOAD IN THE QUICK NOTE PRESETS
            for (int j = 0; j < quickNeuCount; j++) { menuNeu[j] = quickNeuNotes[j].replace("#!",",").replace("|","\n");}
            PopupMenu popupMenu = new PopupMenu(this, v);
            for (int j = 0; j < quickNeuCount; j++) { popupMenu.getMenu().add(Menu.NONE, j, Menu.NONE, menuNeu[j]); } // CREATE PAIRED TITLE/VALUE MENU
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    noteTimes[i][studentNoteCounts[i]] = System.currentTimeMillis();
                    noteTexts[i][studentNoteCounts[i]] = menuNeu[item.getItemId()].replace(",","#!"); // NEUTRAL=NO TYPE
                    noteTypes[i][studentNoteCounts[i]] = "";
                    studentNoteCounts[i]=studentNoteCounts[i]+1;
                    sortNoteTimes(i);
                    saveNotes(i);
                    rebuildList();
                    updateVisibility();
                    return true;
                }
            });
            popupMenu.show();
        } else {
            final String[] menuPrn = new String[quickParentCount];
            for (int j = 0; j < quickParentCount; j++) {
                menuPrn[j] = quickParentNotes[j].replace("#!", ",").replace("|", "\n");
            }
            final PopupMenu popupMenu = new PopupMenu(this, v);
            for (int j = 0; j < quickParentCount; j++) { popupMenu.getMenu().add(Menu.NONE, j, Menu.NONE, menuPrn[j]); } // CREATE PAIRED TITLE/VALUE MENU
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    noteTimes[i][parentNoteCounts[i]] = System.currentTimeMillis();
                    noteTexts[i][parentNoteCounts[i]] = menuPrn[item.getItemId()].replace(",", "#!");
                    noteTypes[i][parentNoteCounts[i]] = "";
                    parentNoteCounts[i] += 1;
                    sortNoteTimes(i);
                    saveNotes(i);
                    rebuildList();
                    updateVisibility();
                    return true;
                }
            });
            popupMenu.show();
        }
    }
    /**
     * Same flow as the improvement menu, with type "P" and the positive quick-note list.
     */
    public void showPositiveQuickMenu(View v, final int i) {
        final String[] menuPos=new String[quickPCount];
        for (int j =0; j < quickPCount; j++) { menuPos[j]=quickPNotes[j].replace("#!",",").replace("|","\n"); } // REPLACE VALUES IN RAW MENU
        final PopupMenu popupMenu = new PopupMenu(this, v);
        for (int j=0; j<quickPCount; j++) { popupMenu.getMenu().add(Menu.NONE, j, Menu.NONE, menuPos[j]); } // CREATE PAIRED TITLE/VALUE MENU
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                noteTimes[i][studentNoteCounts[i]] = System.currentTimeMillis();
                noteTexts[i][studentNoteCounts[i]] = menuPos[item.getItemId()].replace(",","#!");
                noteTypes[i][studentNoteCounts[i]] = "P";
                studentNoteCounts[i]=studentNoteCounts[i]+1;
                sortNoteTimes(i);
                saveNotes(i);
                rebuildList();
                updateVisibility();
                return true;
            }
        });
        popupMenu.show();
    }
    // DATE RANGE SECTION =================================================================================
    public void showCustomRangeDialog() {
        // Width for the "Start date" and "End date" labels, 140 dp, so both date values line up.
        int mpad = (int)(140*scale);
        final SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        // Working copies only; closing the dialog leaves the active range untouched.
        pickerStart = rangeStart;
        pickerEnd = rangeEnd;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout sub_layout_1 = new LinearLayout(this); sub_layout_1.setOrientation(LinearLayout.HORIZONTAL);
        sub_layout_1.setPadding(padUnit*2, padUnit*2, padUnit, padUnit); // left top right bottom
        TextView dateText1 = new TextView(this);
        dateText1.setText(getString(R.string.start_date)+":"); dateText1.setWidth(mpad); dateText1.setPadding(padUnit,padUnit,4*padUnit,padUnit);
        dateText1.setTextSize(16);
        startDateView = new TextView(this);
        startDateView.setText(getString(R.string.select));  startDateView.setPadding(padUnit,padUnit,padUnit,padUnit);
        startDateView.setTextColor(ContextCompat.getColor(this,R.color.colorPositive));
        startDateView.setTextSize(16);
        // Replaces the placeholder text with the current range start; the end view below does the
        // same with the range end.
        startDateView.setText(sdf.format(new Date(rangeStart)));
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The picker opens at the saved range start, and pickerTarget routes the chosen
                // date to pickerStart.
                pickerTarget="startDate"; calendar.setTimeInMillis(rangeStart); showDatePicker(); }  });
        sub_layout_1.addView(dateText1); sub_layout_1.addView(startDateView);

        LinearLayout sub_layout_2 = new LinearLayout(this); sub_layout_2.setOrientation(LinearLayout.HORIZONTAL);
        sub_layout_2.setPadding(padUnit*2, padUnit, padUnit, padUnit); // left top right bottom
        TextView dateText2 = new TextView(this);
        dateText2.setText(getString(R.string.end_date)+":");
        dateText2.setWidth(mpad); dateText2.setPadding(padUnit,padUnit,4*padUnit,padUnit);
        dateText2.setTextSize(16);
        endDateView = new TextView(this);
        endDateView.setText(getString(R.string.select)); endDateView.setWidth(mpad);
        endDateView.setPadding(padUnit,padUnit,padUnit,padUnit);
        endDateView.setTextColor(ContextCompat.getColor(this, R.color.colorPositive));
        endDateView.setTextSize(16);
        endDateView.setText(sdf.format(new Date(rangeEnd)));
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickerTarget="endDate"; calendar.setTimeInMillis(rangeEnd); showDatePicker(); }  });
        sub_layout_2.addView(dateText2); sub_layout_2.addView(endDateView);

        layout.addView(sub_layout_1);
        layout.addView(sub_layout_2);
        builder.setTitle(getString(R.string.enter_range)); builder.setView(layout); builder.setCancelable(false); // Do not allow alert-dialog to cancel with outside touch
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {              // positive
                // OK makes the picked dates the active range, persists the type and both bounds
                // for onStart to restore, then rebuilds and filters the list.
                rangeType ="Custom";
                rangeStart = pickerStart;
                rangeEnd = pickerEnd;
                String startDateString = sdf.format(new Date(pickerStart));
                String endDateString = sdf.format(new Date(pickerEnd));
                rangeView.setText(startDateString+" - "+endDateString);
                prefsEditor.putString("allRangeType", rangeType);
                prefsEditor.putLong("allCustomStartDate", rangeStart);
                prefsEditor.putLong("allCustomEndDate", rangeEnd);
                prefsEditor.commit();
                rebuildList();
                updateVisibility();
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {} // negative

        });
        AlertDialog alert1= builder.create();
        alert1.show();
    }
    /**
     * Shows a title and message with only a Close button; used for limit, empty quick-note and
     * feature messages.
     */
    public void showAlert(String hdr, String msg) {
        final AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        builder3.setTitle(hdr); builder3.setMessage(msg);
        builder3.setCancelable(false); // Do not allow alertDialog to cancel with outside touch
        builder3.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {} // negative
        });
        AlertDialog alertMaxNotes= builder3.create();
        alertMaxNotes.show();
    }
    /**
     * Shows a new DatePickerFragment seeded with calendar; its listener writes pickerStart or
     * pickerEnd according to pickerTarget and updates the matching dialog label.
     */
    public void showDatePicker() {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        datePicker = DatePickerFragment.create(this, new DateSetListener() {
            boolean firstOne = false;
            @Override public void onDateSet(int year, int month, int day) {
                // firstOne makes the listener act on the first onDateSet call only; any further
                // calls from the same picker are ignored.
                if (firstOne == false) {
                    Calendar tempCalendar = Calendar.getInstance();
                    // year, month and day go straight into Calendar.set, so month must be
                    // zero-based as Calendar expects; the time is set to midnight.
                    tempCalendar.set(year, month, day, 0, 0, 0);
                    if (pickerTarget.equals("startDate")) {
                        pickerStart = tempCalendar.getTimeInMillis();
                        String startDateString=new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(pickerStart));
                        startDateView.setText(startDateString);
                    }
                    if (pickerTarget.equals("endDate")) {
                        pickerEnd = tempCalendar.getTimeInMillis()+82800000L; // END DATE SET 23 HOURS AFTER MIDNIGHT
                        String endDateString=new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(pickerEnd));
                        endDateView.setText(endDateString);
                    }
                    firstOne = true;
                }
            }
        }, calendar);
        datePicker.show(trans, "DateDialogFragmentForLogOverallUI");
    }
    /**
     * Callback used by DatePickerFragment to pass the chosen date back to showDatePicker's
     * listener.
     */
    public interface DateSetListener {public void onDateSet(int year, int month, int day);}
    /**
     * Repeats passes until one makes no swap, moving the text, and in student mode the type,
     * together with each time. For times 5, 3, 4 the first pass gives 3, 4, 5 and the second pass
     * confirms the order. Strict > keeps equal times in their existing order.
     */
    public void sortNoteTimes(int i) { // BUBBLE SORT ALGORITHM (EASIER TO WRITE BUT SLOW)
        if (showStudentNotes) {
            boolean isSorted = false;
            long tempTime;
            String tempNote, tempType;
            while (!isSorted) {
                isSorted = true;
                for (int j = 0; j < studentNoteCounts[i] - 1; j++) { // bubble sort algorithm
                    if (noteTimes[i][j] > noteTimes[i][j + 1]) {
                        isSorted = false;
                        tempTime = noteTimes[i][j];
                        tempNote = noteTexts[i][j];
                        tempType = noteTypes[i][j];
                        noteTimes[i][j] = noteTimes[i][j + 1];
                        noteTexts[i][j] = noteTexts[i][j + 1];
                        noteTypes[i][j] = noteTypes[i][j + 1];
                        noteTimes[i][j + 1] = tempTime;
                        noteTexts[i][j + 1] = tempNote;
                        noteTypes[i][j + 1] = tempType;
                    }
                }
            }
        }
        else
        {
            boolean isSorted;
            long tempTime;
            isSorted = false;
            String tempNote;
            while (!isSorted) {
                isSorted = true;
                for (int j = 0; j < parentNoteCounts[i] - 1; j++) { // bubble sort algorithm
                    if (noteTimes[i][j] > noteTimes[i][j + 1]) {
                        isSorted = false;
                        tempTime = noteTimes[i][j];
                        tempNote = noteTexts[i][j];
                        noteTimes[i][j] = noteTimes[i][j + 1];
                        noteTexts[i][j] = noteTexts[i][j + 1];
                        noteTimes[i][j + 1] = tempTime;
                        noteTexts[i][j + 1] = tempNote;
                    }
                }
            }
        }
    } // END SORT NOTE TIMES & TEXT

    /**
     * Shows or hides the existing rows without creating views, so rebuildList must already have
     * built noteRows for the current mode and counts. Student mode shows a note when rangeStart <=
     * time < rangeEnd; parent mode requires rangeStart < time < rangeEnd.
     */
    public void updateVisibility() {
        for (int i=0; i<studentCount; i++) {
            if (showStudentNotes) {
                for (int t = 0; t < studentNoteCounts[i]; t++) {
                    if (noteTimes[i][t] < rangeStart || noteTimes[i][t] >= rangeEnd) { noteRows[i][t].setVisibility(View.GONE); }
                    else { noteRows[i][t].setVisibility(View.VISIBLE); }}
                // Student mode shows all four buttons. Parent mode hides the positive and
                // improvement buttons and leaves the neutral button, used for parent quick notes,
                // and the pencil button.
                positiveButtons[i].setVisibility(View.VISIBLE);
                improvementButtons[i].setVisibility(View.VISIBLE);
                neutralButtons[i].setVisibility(View.VISIBLE);
                studentRows[i].setVisibility(View.VISIBLE);

            } else {   // PARENT NOTE
                positiveButtons[i].setVisibility(View.GONE);
                improvementButtons[i].setVisibility(View.GONE);
                for (int t = 0; t < parentNoteCounts[i]; t++) {
                    if (noteTimes[i][t] > rangeStart && noteTimes[i][t] < rangeEnd) {
                        noteRows[i][t].setVisibility(View.VISIBLE);
                    } else {
                        noteRows[i][t].setVisibility(View.GONE);
                    }
                }
                studentRows[i].setVisibility(View.VISIBLE);
            }
        }
    }


    // ###################################################################################
    // ##################### PDF GENERATOR BLOCK #########################################
    // ###################################################################################


    public void exportStudentPdf() {
        // Characters not allowed in file names are removed here rather than replaced, so "7/8
        // Math" gives "78 Math_All_Student_Notes.pdf" under /PDF/.
        final String fileName;
        if (showStudentNotes) { fileName="/PDF/"+classNames[currentClass].replaceAll("[\\\\/?:\"*><|]","")+"_All_Student_Notes.pdf"; }
        else { fileName="/PDF/"+classNames[currentClass].replaceAll("[\\\\/?:\"*><|]","")+"_All_Parent_Notes.pdf"; }
        // The WebView is not added to any layout here, so it is given an explicit 1000 by 1400
        // pixel layout to render into.
        int htmlWidth=1000;
        int htmlHeight=1400;

            final WebView webView = new WebView(this);
            // Overview mode together with a wide viewport scales the page to the view's width.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            // A null base URL means the markup can load no relative resources; it is
            // self-contained.
            webView.loadDataWithBaseURL(null, buildPerStudentHtml(), "text/html", "utf-8", null);
            webView.layout(0, 0, htmlWidth, htmlHeight); // Pad, pad, maxWidth, maxHeight
            final String pdfName = fileName;
            // PDF creation waits for onPageFinished, because exporting earlier would capture an
            // unrendered page.
            webView.setWebViewClient(new WebViewClient() {    // ONCE PAGE FINISHED LOADING, CONTINUE WITH PDF CREATION
                @Override public void onPageFinished(WebView view, String url) {
                    // Writes the PDF under the external files directory. On success it builds a
                    // content URI through the same FileProvider authority and asks a viewer to
                    // open it; onError does nothing.
                    PdfExporter.export(LogOverallUI.this,webView,getExternalFilesDir(null),pdfName, false, new PdfExporter.PdfExportCallback() {
                        @Override public void onSuccess(String path) {
                            File readFile = new File(getExternalFilesDir(null).toString()+pdfName);
                            Uri fileUriReader = FileProvider.getUriForFile(LogOverallUI.this,LogOverallUI.this.getApplicationContext().getPackageName()+".provider", readFile);
                            checkDocsInstalled();
                            Intent pdfIntent = new Intent(Intent.ACTION_VIEW); // NEED TO DOWNLOAD A PDF READER (GOOGLE DOCS) OR ELSE "NO APP FOUND"
                            pdfIntent.setDataAndType(fileUriReader , "application/pdf");
                            // When the checked package is installed, the intent is restricted to
                            // it; otherwise the system chooses any app that handles
                            // application/pdf.
                            if (docsInstalled==true) pdfIntent.setPackage("com.google.android.apps.docs");
                            // Grants the viewer read access to the content URI, which it could not
                            // open otherwise.
                            pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(pdfIntent);
                        }
                        @Override public void onError() {}
                    });
                } // END EVENT
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return false; }
            }); // END OF WEBVIEW LISTENER FOR BUILDING PDF

    } // END per-Student EXPORT STUDENT PDF
    /**
     * Deletes the existing "_All_Student_Notes" PDF for this class before running the per-student
     * export.
     */
    public void deleteAndExportPdf() {
        // DELETE
        String strFilePath, fileName;
        File sd = getExternalFilesDir(null);
        strFilePath = sd.toString();
        fileName="/PDF/"+classNames[currentClass].replaceAll("[\\\\/?:\"*><|]","")+"_All_Student_Notes.pdf";
        File file2 = new File(strFilePath+fileName);
        if (file2.exists()) { file2.delete(); }
        // CREATE
        exportStudentPdf();
    }
    /**
     * Asks about creating a PDF. With the switch on, it runs deleteAndExportPdf, which gives one
     * page per student; with it off, it runs exportParentPdf, which gives the single summary
     * table. Reached only when a premium flag is set.
     */
    public void showPdfOptionsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
        LinearLayout sub_layout = new LinearLayout(this); sub_layout.setOrientation(LinearLayout.HORIZONTAL);
        sub_layout.setPadding(padUnit,padUnit*3,padUnit,padUnit*2); // left top right bottom
        final TextView checkText = new TextView(this);
        checkText.setTextSize(16); checkText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        checkText.setText(getString(R.string.option_overwrite)); checkText.setPadding(padUnit,0,padUnit*3,0); // left top right bottom
        final SwitchCompat checkbox = new SwitchCompat(this);
        sub_layout.addView(checkText); sub_layout.addView(checkbox);  layout.addView(sub_layout);
        builder.setTitle(getString(R.string.alert));
        builder.setView(layout);
        builder.setMessage(getString(R.string.create_have_pdf));
        builder.setCancelable(false); // Do not allow alertDialog to cancel with outside touch
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
            // POSITIVE
            if (checkbox.isChecked()==true) deleteAndExportPdf();
            else exportParentPdf();
        }}); // END POSITIVE BUTTON OF DIALOG
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {} });
        AlertDialog alertStudentHasPdf= builder.create();
        alertStudentHasPdf.show();
    }

    /**
     * Names end in "_Student_Notes.pdf" or "_Parent_Notes.pdf" without a directory; "/PDF/" is
     * added both when exporting and when reopening, so the two paths match.
     */
    public void exportParentPdf() {
        String fileName;
        if (showStudentNotes) { fileName=classNames[currentClass].replaceAll("[\\\\/?:\"*><|]","")+ "_Student_Notes.pdf"; }
        else { fileName=classNames[currentClass].replaceAll("[\\\\/?:\"*><|]","")+ "_Parent_Notes.pdf"; }
        int htmlWidth=1000;
        int htmlHeight=1400;

        final WebView webView = new WebView(this);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadDataWithBaseURL(null, buildSummaryHtml(), "text/html", "utf-8", null);
        webView.layout(0, 0, htmlWidth, htmlHeight); // Pad, pad, maxWidth, maxHeight
        final String pdfName = fileName;
        webView.setWebViewClient(new WebViewClient() {    // ONCE PAGE FINISHED LOADING, CONTINUE WITH PDF CREATION
            @Override public void onPageFinished(WebView view, String url) {
                classNames[currentClass].replaceAll("[\\\\/?:\"*><|]","-");
                PdfExporter.export(LogOverallUI.this,webView,getExternalFilesDir(null),"/PDF/"+pdfName, false, new PdfExporter.PdfExportCallback() {
                    @Override public void onSuccess(String path) {
                        File readFile = new File(getExternalFilesDir(null).toString()+"/PDF/"+pdfName);
                        Uri fileUriReader = FileProvider.getUriForFile(LogOverallUI.this,LogOverallUI.this.getApplicationContext().getPackageName()+".provider", readFile);
                        checkDocsInstalled();
                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW); // NEED TO DOWNLOAD A PDF READER (GOOGLE DOCS) OR ELSE "NO APP FOUND"
                        pdfIntent.setDataAndType(fileUriReader , "application/pdf");
                        if (docsInstalled==true) pdfIntent.setPackage("com.google.android.apps.docs");
                        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(pdfIntent);
                    }
                    @Override public void onError() { }
                });
            } // END EVENT
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return false; }
        }); // END OF WEBVIEW LISTENER FOR BUILDING PDF

    } // END SUMMARY PDF EXPORT

    /**
     * Sets up state in order: premium flags, prefs, launch extras, screen metrics and sizes, class
     * names, the layout tree, then the student list. The list itself is built later, when onStart
     * selects a mode.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        // CREATE INITIAL LAYOUT SETTINGS - THIS WILL BECOME THE MAIN LAYOUT FOR THE OVERALL ....................
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be GlobalVar; any other class throws
        // ClassCastException.
        GlobalVar premiumStatus = (GlobalVar) getApplicationContext();
        isPremiumA = premiumStatus.isPremiumEnabled();
        isPremiumB = premiumStatus.isFeatureEnabled();
        selectableBackground=new TypedValue(); // GLOBAL.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
        prefs = getSharedPreferences("UserDB",prefMode);
        prefsEditor = prefs.edit();
        calendar = Calendar.getInstance(); //CUSTOM TIME RANGE

        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the launching intent carries no extras, and every read below
        // would then fail.
        currentClass = extras.getInt("currentClass");
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        market=extras.getString("market");
        // Either flag lifts the per-student limit from 100 to the 400 slots the arrays hold.
        if ((isPremiumA || isPremiumB)) maxNotes = maxNotesPerStudent;

        Point size = new Point();
        // Window size in pixels. dpWidth divides it by scale, so a 1080 px wide screen at scale 3
        // gives 360 dp.
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth =size.x;
        screenHeight=size.y;
        dpWidth = (int)(screenWidth/scale); // THIS WILL CALIBRATE TEXT SIZE AND PADDING SIZE

        // With dpWidth 360, the thresholds below give 12 sp text and densityFactor 1.1; 600 dp
        // gives 14 sp and 1.3, and 900 dp or more gives 16 sp and 1.5.
        padUnit=(int) (5*scale);
        // REACTIVE TEXT SIZING
        if (dpWidth < 450) {textSizeSp=12; densityFactor=1.1;
        } else if (dpWidth<900) { textSizeSp=14; densityFactor=1.3;
        } else { textSizeSp=16; densityFactor=1.5;} // responsive text size for large screens.

        // FORCE PHONE PORTRAIT
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}

        // Zeroing both counters makes the first rebuildList create every row and note widget for
        // this activity instance.
        for (int i=0; i<maxStudents;i++) { rowBuilt[i]=0; }
        createdRows=0;
        // Loaded before the toolbar, whose title is the current class name.
        loadClassNames();
        setContentView(R.layout.activity_log_overall_ui);
        // The scroll view fills the space below the toolbar and range bar and wraps mainLayout.
        ScrollView s = new ScrollView(this); s.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));
        s.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        s.setFillViewport(true);

        LinearLayout mainBlock = findViewById(R.id.log_overall_layout);
        mainBlock.setOrientation(LinearLayout.VERTICAL);
        mainBlock.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackground));
        mainBlock.setGravity(Gravity.CENTER_HORIZONTAL);

        Toolbar myToolbar = new Toolbar(this);
        myToolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.colorPrimary));
        myToolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackground));
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(classNames[currentClass]);
        myToolbar.setElevation(10);
        mainBlock.addView(myToolbar);
        // Pushes the toolbar below the status bar by its inset height, then consumes the insets so
        // they are not applied again further down.
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top; v.setLayoutParams(mlp); return WindowInsetsCompat.CONSUMED;});

        bottomNav=findViewById(R.id.bottomNav);
        bottomNav.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackgroundSquare));
        bottomNav.setElevation(20);
        bottomNav.inflateMenu(R.menu.menu_nav_chart);
        // Any item other than the student item switches to parent mode; then the list is rebuilt
        // and filtered.
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override public boolean onNavigationItemSelected(MenuItem item) {
                if (item.getItemId()==R.id.bottom_nav_student) showStudentNotes=true;
                else showStudentNotes=false;
                rebuildList();
                updateVisibility();
                return true; }
        });

        // The buttons get ids 1 and 2, which the listener checks to pick the mode;
        // setSelectionRequired keeps one of them checked at all times.
        typeToggle=new MaterialButtonToggleGroup(this,null, R.attr.materialButtonToggleGroupStyle);
        typeToggle.setGravity(Gravity.CENTER);
        MaterialButton studentButton= new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        studentButton.setText(getString(R.string.toggle_students)); studentButton.setId(1);
        MaterialButton parentButton= new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        parentButton.setText(getString(R.string.toggle_parents)); parentButton.setId(2);
        typeToggle.addView(studentButton); typeToggle.addView(parentButton); // add outlined material buttons to toggle group
        typeToggle.setSingleSelection(true); typeToggle.setSelectionRequired(true);
        typeToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override public void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int i, boolean b) {
                // The listener also fires for the button being unchecked; only the check event (b
                // true) changes the mode.
                if (b) {
                    if (i==1) {showStudentNotes=true; rebuildList(); updateVisibility();}
                    if (i==2) {showStudentNotes=false; rebuildList(); updateVisibility();}
                }
            }});
        // Restores the mode saved by onSaveInstanceState after a configuration change; a fresh
        // start shows student notes.
        if (savedInstanceState!=null) {
            showStudentNotes = savedInstanceState.getBoolean("logType");
        } else {
            showStudentNotes=true; // USUALLY STARTS OFF WITH STUDENT TOGGLE
        }

        mainLayout = new LinearLayout(this); mainLayout.setLayoutParams(new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL); mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackground));
        // Centres a 600 dp column on wide screens; a 2560 px screen at scale 2 gets (2560 - 1200)
        // / 2 = 680 px on each side.
        if (dpWidth>600) {
            int sidePad=(screenWidth-(int)(600 * scale))/2;
            mainLayout.setPadding(sidePad,0,sidePad,0); //int left, int top, int right, int bottom
        }
        listLayout = new LinearLayout(this); listLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        listLayout.setPadding(2*padUnit,2*padUnit,2*padUnit,2*padUnit);
        listLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBackground));
        listLayout.setClipToPadding(false);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        // At scale 3 with factor 1.1, the date column is 198 px and a 1080 px phone leaves 1080 -
        // 198 - 10 = 872 px for the text.
        noteDateWidth=(int)((scale*60*densityFactor)+0.5);
        if (dpWidth>600) noteTextWidth=(int)(scale*600)-noteDateWidth-10;
        else noteTextWidth=screenWidth-noteDateWidth-10; // fills up width of screen

        LinearLayout boxLayout = new LinearLayout(this); boxLayout.setOrientation(LinearLayout.HORIZONTAL);
        boxLayout.setPadding(2*padUnit,padUnit,padUnit,2*padUnit);
        boxLayout.setElevation(10); boxLayout.setGravity(Gravity.CENTER);
        titleView = new TextView(this);
        titleView.setText(getString(R.string.recent_activity)); titleView.setTextSize(textSizeSp+4); titleView.setTextColor(ContextCompat.getColor(this, R.color.colorSecondary));
        titleView.setPadding(padUnit,padUnit,3*padUnit,padUnit);
        // The range label gets a fixed 160 dp width so its tap target stays the same as the text
        // changes.
        int leftPad=(int)(160*scale);
        rangeView = new TextView(this);
        rangeView.setText(getString(R.string.today)); rangeView.setTextSize(textSizeSp+4); rangeView.setWidth(leftPad); rangeView.setPadding(padUnit,padUnit,padUnit,padUnit);
        rangeView.setBackgroundResource(selectableBackground.resourceId);
        rangeView.setTextColor(ContextCompat.getColor(this,R.color.colorPositive));
        rangeView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { selectRangePopup(rangeView); } });
        boxLayout.addView(titleView); boxLayout.addView(rangeView); mainBlock.addView(boxLayout);

        // The toggle appears only on wide screens; narrower screens switch modes with bottomNav.
        if (dpWidth>=600) mainLayout.addView(typeToggle);

        mainLayout.addView(listLayout);
        s.addView(mainLayout);
        mainBlock.addView(s);

        // Students are loaded here, but rows appear only when onStart selects a mode and its
        // listener rebuilds the list.
        loadStudents();

    } // END ON CREATE EVENT ------------------------------------------------------------------

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater(); inflater.inflate(R.menu.menuoptions_logoverall, menu); return true; }
    /**
     * action_settings opens the CSV export, action_create_pdf needs a premium flag, and home
     * closes this screen.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:{
                showExportDialog();
                break;
            }
            case R.id.action_create_pdf:{
                if (isPremiumA || isPremiumB) showPdfOptionsDialog();
                else showAlert(getString(R.string.alert), getString(R.string.pdf_not_allowed_free));
                break;
            }
            case android.R.id.home:{
                this.finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    } // END OPTIONS SELECTED

    /**
     * Stores the mode under "logType" so onCreate can restore it.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {         // SAVE SELECTED LOG TYPE
        super.onSaveInstanceState(outState);
        outState.putBoolean("logType", showStudentNotes);
    }
    /**
     * Runs each time the screen becomes visible. It re-reads the type titles, recomputes the saved
     * range so relative ranges follow the current date, reselects the mode to rebuild the list,
     * and reloads the quick notes.
     */
    @Override protected void onStart() {
        super.onStart();
        positiveTitle = prefs.getString("positiveTitle", getString(R.string.positive));
        improvementTitle = prefs.getString("improvementTitle", getString(R.string.improvement));
        neutralTitle = prefs.getString("neutralTitle", getString(R.string.neutral));

        // The range is set before the mode selection below, because that selection's listener
        // rebuilds and filters with rangeStart and rangeEnd.
        rangeType = prefs.getString("allRangeType", "Today");
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY); int minute = cal.get(Calendar.MINUTE);
        if (rangeType.equals("Today")) {
            rangeView.setText(getString(R.string.today));
            // Subtracts the hours and minutes of now, so the seconds remain: at 10:15:30 the range
            // starts at 00:00:30 today and spans 86,400,000 ms.
            rangeStart=System.currentTimeMillis()-(hour*3600000)-(minute*60000);
            rangeEnd=rangeStart+86400000L;
        } else if (rangeType.equals("Week")) {
            rangeView.setText(getString(R.string._week));
            Calendar temp_cal=Calendar.getInstance();
            // Calendar.DAY_OF_WEEK is 1 for Sunday, so going back today-1 days lands on Sunday. On
            // a Wednesday (4) at 10:15 the range starts 3 days back at 00:00 and runs 7 days.
            long millis=(hour*3600000)+(minute*60000);
            int today = temp_cal.get(Calendar.DAY_OF_WEEK);
            temp_cal.add(Calendar.DATE, -(today-1));
            rangeStart=temp_cal.getTimeInMillis()-(millis);
            rangeEnd=rangeStart+604800000L;
        } else if (rangeType.equals("Month")) {
            rangeView.setText(getString(R.string._month));
            Calendar temp_cal=Calendar.getInstance();
            // Going back DAY_OF_MONTH - 1 days and the time of day reaches midnight on the 1st of
            // the month. The end is now plus one day.
            temp_cal.add(Calendar.DATE, -temp_cal.get(Calendar.DAY_OF_MONTH) + 1);
            rangeStart=temp_cal.getTimeInMillis()-(hour*3600000)-(minute*60000);
            rangeEnd=System.currentTimeMillis()+86400000L;
        } else if (rangeType.equals("LastMonth")) {
            rangeView.setText(getString(R.string.lastMonth));
            // On 15 March of a non-leap year, going back 15+2 days reaches 26 February. The next
            // step goes back 25 days to 1 February, and the time of day is taken off. monthDays is
            // then 28.
            Calendar temp_cal=Calendar.getInstance();  temp_cal.add(Calendar.DATE, -temp_cal.get(Calendar.DAY_OF_MONTH)-2);
            temp_cal.add(Calendar.DATE, -temp_cal.get(Calendar.DAY_OF_MONTH)+1);
            int monthDays=temp_cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            rangeStart=temp_cal.getTimeInMillis()-(hour*3600000)-(minute*60000);
            // The 1000L makes the product long; 31 days is 2,678,400,000 ms, which is more than an
            // int can hold.
            rangeEnd=rangeStart+(monthDays*86400*1000L);
        } else if (rangeType.equals("Custom")) {
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            // Defaults when the keys are missing: start one day before now, end 36,000,000 ms (ten
            // hours) after now.
            rangeStart=prefs.getLong("allCustomStartDate",System.currentTimeMillis()-86400000L);
            rangeEnd=prefs.getLong("allCustomEndDate",System.currentTimeMillis()+36000000L);
            String startDateString = sdf.format(new Date(rangeStart));
            String endDateString = sdf.format(new Date(rangeEnd));
            rangeView.setText(startDateString+" - "+endDateString);
        } else {
            rangeView.setText(getString(R.string.all));
            // Any unrecognised type, including "All", uses this fixed start and an end thirty days
            // ahead.
            rangeStart=1483171200000L;
            rangeEnd=System.currentTimeMillis()+2592000000L; // 30 DAYS AHEAD
        }
        if (dpWidth>=600) {
            // Checking the button that is already checked calls no listener, so both are cleared
            // first and the list is built each time.
            typeToggle.clearChecked();
            if (showStudentNotes) typeToggle.check(1); else typeToggle.check(2);
        } else {
            if (showStudentNotes) bottomNav.setSelectedItemId(R.id.bottom_nav_student);
            else bottomNav.setSelectedItemId(R.id.bottom_nav_parent);
        }
        // Loaded on every start, so quick notes edited on another screen appear in the menus here.
        loadQuickNotes();
    }

    /**
     * Item ids are positions in rangeNames, so id 0 is Today and id 5 is Custom. Each preset
     * persists its type and recomputes the range, then calls only updateVisibility, because the
     * rows already exist.
     */
    public void selectRangePopup(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        String[] rangeNames = new String[] {getString(R.string.today), getString(R.string._week), getString(R.string._month), getString(R.string.lastMonth),  getString(R.string.all),getString(R.string.custom)};
        for (int i = 0; i < rangeNames.length; i++) { popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, rangeNames[i]); }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    rangeType="Today";  prefsEditor.putString("allRangeType", "Today"); prefsEditor.commit();
                    rangeView.setText(rangeNames[item.getItemId()]);
                    Calendar cal=Calendar.getInstance(); int hour=cal.get(Calendar.HOUR_OF_DAY); int minute=cal.get(Calendar.MINUTE);
                    rangeStart=System.currentTimeMillis()-(hour*3600000)-(minute*60000);
                    // 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int.
                    rangeEnd=rangeStart+(24*60*60*1000); // 24 hours times 60 minutes times 60 seconds times 1000 ms
                    updateVisibility();
                }
                if (item.getItemId() == 1) {
                    rangeType ="Week"; prefsEditor.putString("allRangeType", "Week");   prefsEditor.commit();
                    rangeView.setText(rangeNames[item.getItemId()]);
                    Calendar cal=Calendar.getInstance();
                    long millis=cal.get(Calendar.HOUR_OF_DAY)*3600000+cal.get(Calendar.MINUTE)*60000;
                    int today = cal.get(Calendar.DAY_OF_WEEK);
                    // On a Sunday DAY_OF_WEEK is 1, so the date moves back zero days and the week
                    // starts today.
                    cal.add(Calendar.DATE, -(today-1));
                    rangeStart=cal.getTimeInMillis()-millis;
                    rangeEnd=rangeStart+(7*24*60*60*1000); // 7 days times 24 hours times 60 minutes times 60 seconds times 1000 ms
                    updateVisibility();
                }
                if (item.getItemId() == 2) {
                    rangeType="Month";
                    prefsEditor.putString("allRangeType", "Month"); prefsEditor.commit();
                    rangeView.setText(rangeNames[item.getItemId()]);
                    Calendar cal=Calendar.getInstance();
                    cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_MONTH) + 1);
                    // Adding days keeps the time of day, so the hour and minute read here are
                    // still those of now.
                    rangeStart=cal.getTimeInMillis()-cal.get(Calendar.HOUR_OF_DAY)*3600000-cal.get(Calendar.MINUTE)*60000;
                    rangeEnd=System.currentTimeMillis()+86400000L;
                    updateVisibility();
                }
                if (item.getItemId() == 3) {
                    rangeType="LastMonth";
                    prefsEditor.putString("allRangeType", "LastMonth"); prefsEditor.commit();
                    rangeView.setText(rangeNames[item.getItemId()]);
                    Calendar cal=Calendar.getInstance();
                    // Same two-step move to the first of the previous month as in onStart,
                    // followed by that month's length.
                    cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_MONTH)-2);
                    cal.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_MONTH)+1);
                    int monthDays=cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    rangeStart=cal.getTimeInMillis()-cal.get(Calendar.HOUR_OF_DAY)*3600000-cal.get(Calendar.MINUTE)*60000;
                    rangeEnd=rangeStart+(monthDays*86400*1000L);
                    updateVisibility();
                }
                if (item.getItemId() == 4) {
                    rangeType="All";
                    prefsEditor.putString("allRangeType", "All"); prefsEditor.commit();
                    rangeView.setText(rangeNames[item.getItemId()]);
                    rangeStart=1483171200000L;
                    rangeEnd=System.currentTimeMillis()+2592000000L; // 30 DAYS AHEAD, as onStart sets it
                    updateVisibility();
                }
                if (item.getItemId() == 5) {
                    // Custom does nothing until the dialog's OK, which persists the choice and
                    // rebuilds the list.
                    showCustomRangeDialog();
                } // END IF CUSTOM DATE RANGE SELECTED
                return true;
            }
        });
        popupMenu.show();
    } // END SELECT RANGE POP-UP MENU


} // END CLASS
