/*
 * Loads a grid of student data and saves its rows as student records in shared preferences. The
 * grid comes either from the clipboard as tab-separated text or as comma-separated lines in the
 * launching intent, and the user labels each column as a student field. Loading fills cellText;
 * buildTableViews then creates any missing views, refreshTables attaches them to the row-number,
 * header and data tables, and syncColumnWidths later copies data column widths onto the headers.
 * The assign button runs mapColumns, which turns header labels into columnMapped and columnSource,
 * and then showPeriodPicker, whose choice sets periodIndex before saveStudents writes the records.
 * rowCount, columnCount and their previous values are shared by all these steps, so the previous
 * counts are saved before new counts are set and views are built.
 */
package com.apps.ips.teachernotes3;

import app.notes.ScrollListener;
import app.notes.ScrollObservingView;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImportCSVView extends AppCompatActivity {

    /**
     * Multiplier read from the "scale" extra that turns the sizes used here into pixels; with 2.0,
     * basePadding becomes 5 * 2.0 = 10 px.
     */
    float screenScale;
    String deviceType;
    String marketName;
    /**
     * Extra factor of 1.2, set in onCreate and multiplied into the corner spacer and every cell
     * size.
     */
    double layoutScale;
    int basePadding;
    int screenWidth;
    int screenHeight;
    /**
     * Screen width in pixels divided by screenScale; a value of 900 or more selects the
     * side-by-side layout in onCreate.
     */
    int screenWidthDp;

    /**
     * If either this flag or isDemo is set, showPeriodPicker offers every visible class instead of
     * only the first.
     */
    boolean premiumUnlocked;
    boolean isDemo;

    // Shared preferences
    SharedPreferences prefs;
    /**
     * Single editor shared by showPeriodPicker and saveStudents; their puts are written by the
     * commit calls in saveStudents.
     */
    SharedPreferences.Editor prefsEditor;
    int privateMode = Context.MODE_PRIVATE;

    // Views
    TableLayout rowNumberTable;
    TableLayout dataTable;
    LinearLayout headerContainer;
    TableRow headerRow;
    TextView instructionText;
    TextView helpLinkView;
    TextView cornerSpacer;
    TextView pasteButton;
    TextView assignButton;
    TextView assignHint;
    LinearLayout pasteRow;
    LinearLayout assignRow;

    // Table size constants
    int maxRowNumbers = 400;
    /**
     * Sizes every per-column array; both load paths cap columnCount at this value.
     */
    int maxColumns = 50;
    /**
     * cellText keeps data row r at index r + 1, so both load paths cap rowCount at maxRows - 1
     * (399) to stay inside the 400-row arrays.
     */
    int maxRows = 400;

    // Column mapping: which predefined fields are assigned, and to which column
    boolean[] columnMapped = new boolean[maxColumns];
    /**
     * columnSource[j] is the table column whose header was labeled with field j (0 first name, 1
     * last name, 2 ID, 3 image name, 4 lunch, 5 event); it is read only where columnMapped[j] is
     * true.
     */
    int[] columnSource = new int[maxColumns];

    // State flags
    String sourceText = "";
    /**
     * Set by mapColumns; false while any shown header still has empty text, which blocks the
     * assign step.
     */
    boolean allColumnsFilled = false;
    /**
     * Becomes true after a paste or after incoming data is parsed; the assign button shows a toast
     * until then.
     */
    boolean dataLoaded = false;
    /**
     * True when "all students" is picked, which makes saveStudents leave every class list
     * unchanged.
     */
    boolean noClassSelected;
    /**
     * Picked list position minus one, so -1 means all students; it also forms the class list key
     * "classStudentNames" + periodIndex.
     */
    int periodIndex;
    String cloudService;

    // Row and column counts
    int rowCount = 0;
    int columnCount = 0;
    /**
     * Hold the counts from before the latest load, so buildTableViews creates only views that are
     * still missing and refreshTables knows which old rows still have cells attached.
     */
    int prevRowCount = 0;
    int prevColumnCount = 0;

    // Scroll observing views for synchronized scrolling
    private ScrollObservingView headerScroll = null;
    /**
     * Each scroller forwards its offset to the other through the listeners set in onCreate, which
     * keeps header cells above their data columns.
     */
    private ScrollObservingView dataScroll = null;

    // Table views
    TextView[][] cellViews = new TextView[maxRows][maxColumns];
    /**
     * Views are created on demand by buildTableViews and reused across pastes; index r in these
     * arrays is table row r, while the same row's text sits at cellText[r + 1].
     */
    TextView[] rowNumberViews = new TextView[maxRowNumbers];
    TextView[] headerViews = new TextView[maxColumns];
    TableRow[] rowNumberRows = new TableRow[maxRows];
    TableRow[] dataRows = new TableRow[maxRows];

    // Cell text storage
    String[][] cellText = new String[maxRows][maxColumns];

    // Optional student fields read from the mapped columns
    String extraField1;
    /**
     * Image name, lunch info and event data of the row being saved; they fill positions 4 to 6 of
     * a student record.
     */
    String extraField2;
    String extraField3;

    /**
     * Read from the extras; when true, the grid is filled from otherAppData in onCreate, the paste
     * step is hidden, and the app's launch activity is started after saving.
     */
    boolean fromAnotherApp = false;
    /**
     * Lines split on "\n" and fields on ","; parseSavedData drops the first and last field of each
     * line.
     */
    String otherAppData = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object must be a GlobalVar; it supplies the two unlock flags.
        final GlobalVar globalVariable = (GlobalVar) getApplicationContext();
        premiumUnlocked = globalVariable.isPremiumEnabled();
        isDemo = globalVariable.isFeatureEnabled();

        prefs = getSharedPreferences("UserDB", privateMode);
        prefsEditor = prefs.edit();

        // The extras must hold "deviceType" and "market", because both are compared with equals
        // below without a null check.
        Bundle extras = getIntent().getExtras();
        screenScale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        marketName = extras.getString("market");
        fromAnotherApp = extras.getBoolean("fromAnotherApp");
        otherAppData = extras.getString("otherAppData");

        cloudService = prefs.getString("cloudService", "none");

        // For example, a scale of 3.0 gives 15 px.
        basePadding = (int) (5 * screenScale);
        layoutScale = 1.2;

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // For example, 1080 px at a scale of 2.625 gives 411, which selects the stacked narrow
        // layout.
        screenWidthDp = (int) (screenWidth / screenScale);

        // Large and medium tablets keep whatever orientation they start in; every other device
        // type is held in portrait.
        if (deviceType.equals("ltablet") || deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        rowNumberTable = new TableLayout(this);
        rowNumberTable.setBackgroundColor(Color.BLACK);
        dataTable = new TableLayout(this);
        dataTable.setBackgroundColor(Color.BLACK);

        // Root layout
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.notesUI));

        // Toolbar
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.actionBar));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.notesUI));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (fromAnotherApp) {
            getSupportActionBar().setTitle(getString(R.string.comeFrom3rdParty));
        } else {
            getSupportActionBar().setTitle(getString(R.string.importData));
        }
        toolbar.setElevation(10);
        rootLayout.addView(toolbar);

        // Pushes the toolbar below the status bar by setting its top margin to the status bar
        // inset; returning CONSUMED stops the insets from being passed further.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            layoutParams.topMargin = statusBarInsets.top;
            view.setLayoutParams(layoutParams);

            return WindowInsetsCompat.CONSUMED;
        });

        // Header container
        headerContainer = new LinearLayout(this);
        headerContainer.setOrientation(LinearLayout.HORIZONTAL);

        // Build the scrollable layout structure
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout dataLayout = new LinearLayout(this);
        dataLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout scrollableLayout = new LinearLayout(this);
        scrollableLayout.setOrientation(LinearLayout.HORIZONTAL);

        ScrollView verticalScrollView = new ScrollView(this);
        verticalScrollView.setScrollbarFadingEnabled(false);
        verticalScrollView.setHorizontalFadingEdgeEnabled(false);

        headerScroll = new ScrollObservingView(this);
        headerScroll.setScrollbarFadingEnabled(false);
        dataScroll = new ScrollObservingView(this);
        dataScroll.setScrollbarFadingEnabled(false);

        // The two listeners mirror each other, so scrolling either the header strip or the data
        // grid moves the other to the same offset.
        headerScroll.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScroll(ScrollObservingView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                dataScroll.scrollTo(scrollX, scrollY);
            }
        });

        dataScroll.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScroll(ScrollObservingView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                headerScroll.scrollTo(scrollX, scrollY);
            }
        });

        // Corner spacer (top-left cell above row numbers)
        cornerSpacer = new TextView(this);
        // Fills the top-left corner so the header strip starts to the right of the row-number
        // column, using the same scaled units as the cells.
        cornerSpacer.setWidth((int) (23 * screenScale * layoutScale + 0.5));
        cornerSpacer.setHeight((int) (30 * screenScale * layoutScale + 0.5));
        cornerSpacer.setBackgroundColor(ContextCompat.getColor(this, R.color.notesUI));

        // Holds the header cells; refreshTables empties and refills it on every load.
        headerRow = new TableRow(this);

        // Assemble header layout
        headerLayout.addView(cornerSpacer);
        headerLayout.addView(headerScroll);
        headerScroll.addView(headerContainer);

        dataScroll.addView(dataTable);
        dataLayout.addView(dataScroll);

        scrollableLayout.addView(rowNumberTable);
        scrollableLayout.addView(dataLayout);

        verticalScrollView.addView(scrollableLayout);

        // Help link text view
        helpLinkView = new TextView(this);
        helpLinkView.setText(getString(R.string.lblAndroidUpdatedWarning));
        helpLinkView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        helpLinkView.setPadding(basePadding * 2, 0, basePadding * 2, 0);
        helpLinkView.setTextColor(ContextCompat.getColor(this, R.color.red));
        helpLinkView.setGravity(Gravity.CENTER_HORIZONTAL);
        // This later setPadding call replaces the one above, leaving only a top padding of three
        // times basePadding.
        helpLinkView.setPadding(0, basePadding * 3, 0, 0);
        // A tap opens a video through an ACTION_VIEW intent.
        helpLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=sLYsW150BFQ")));
            }
        });

        // Instruction text
        instructionText = new TextView(this);
        instructionText.setPadding(
                basePadding * 2,
                basePadding * 2,
                basePadding * 2,
                basePadding
        );
        instructionText.setTextColor(ContextCompat.getColor(this, R.color.actionBar));

        if (marketName.equals("Amazon")) {
            instructionText.setText(getString(R.string.pasteRequirementsAmazon));
        } else {
            instructionText.setText(getString(R.string.pasteRequirements));
        }

        // Phones and small tablets get 15 sp text; all other device types get 16 sp.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            instructionText.setTextSize(15);
        } else {
            instructionText.setTextSize(16);
        }

        int sidePadding = (int) (5 * screenScale);

        // Paste row: "Step 1: [PASTE]"
        pasteRow = new LinearLayout(this);
        pasteRow.setOrientation(LinearLayout.HORIZONTAL);
        pasteRow.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);

        TextView stepOneLabel = new TextView(this);
        stepOneLabel.setText(getString(R.string.step) + " 1: ");
        stepOneLabel.setTextSize(15);

        pasteButton = new TextView(this);
        pasteButton.setTextSize(15);
        pasteButton.setTextColor(Color.WHITE);
        pasteButton.setTypeface(null, Typeface.BOLD);
        pasteButton.setText(" " + getString(R.string.paste).toUpperCase() + " ");
        pasteButton.setBackgroundColor(Color.rgb(150, 150, 150));
        pasteButton.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pasteFromClipboard();
            }
        });

        assignHint = new TextView(this);
        assignHint.setTextColor(ContextCompat.getColor(this, R.color.actionBar));
        assignHint.setText(getString(R.string.assignInstructions));

        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            assignHint.setTextSize(15);
        } else {
            assignHint.setTextSize(16);
        }

        pasteRow.addView(stepOneLabel);
        pasteRow.addView(pasteButton);

        // Assign row: "Step 2: [SORT STUDENTS]"
        assignRow = new LinearLayout(this);
        assignRow.setOrientation(LinearLayout.HORIZONTAL);
        assignRow.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);

        TextView stepTwoLabel = new TextView(this);
        stepTwoLabel.setText(getString(R.string.step) + " 2: ");
        stepTwoLabel.setTextSize(15);

        assignButton = new TextView(this);
        assignButton.setTextSize(15);
        assignButton.setTextColor(Color.WHITE);
        assignButton.setTypeface(null, Typeface.BOLD);
        assignButton.setText(" " + getString(R.string.sortStudents).toUpperCase());
        assignButton.setBackgroundColor(Color.rgb(150, 150, 150));
        assignButton.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);
        assignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mapColumns runs first so the flags reflect the current headers. The checks then
                // go in order: data loaded, every column labeled, and at least one of first name,
                // last name or ID mapped, since saveStudents builds each student key from those
                // three.
                mapColumns();

                if (!dataLoaded) {
                    showToast(getString(R.string.pasteFirst));
                } else if (allColumnsFilled) {
                    if (!columnMapped[0] && !columnMapped[1] && !columnMapped[2]) {
                        showMessage(getString(R.string.error), getString(R.string.enterNascStudentNameInfo));
                    } else {
                        showPeriodPicker();
                    }
                } else {
                    showMessage(getString(R.string.error), getString(R.string.notAllColumnsSet));
                }
            }
        });

        assignRow.addView(stepTwoLabel);
        assignRow.addView(assignButton);

        // Hide assign row until data is pasted
        assignRow.setVisibility(LinearLayout.GONE);
        assignHint.setVisibility(LinearLayout.GONE);

        int padding = (int) (4 * screenScale);

        // Side panel for wide layout
        ScrollView sidePanelScrollView = new ScrollView(this);
        sidePanelScrollView.setScrollbarFadingEnabled(false);

        LinearLayout sidePanel = new LinearLayout(this);
        sidePanel.setOrientation(LinearLayout.VERTICAL);

        // The side panel takes two fifths of the screen width, for example 800 px of 2000.
        int sidePanelWidth = screenWidth * 2 / 5;
        sidePanel.setLayoutParams(new LinearLayout.LayoutParams(sidePanelWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        sidePanel.setPadding(padding, padding, padding, padding);

        // Main content area for wide layout
        LinearLayout mainPanel = new LinearLayout(this);
        mainPanel.setOrientation(LinearLayout.VERTICAL);
        mainPanel.setPadding(padding, padding, padding, padding);

        LinearLayout wideLayout = new LinearLayout(this);
        wideLayout.setOrientation(LinearLayout.HORIZONTAL);

        sidePanelScrollView.addView(sidePanel);
        wideLayout.addView(sidePanelScrollView);
        wideLayout.addView(mainPanel);

        // Below 900 dp, everything stacks in one column; at 900 dp or more, the instructions and
        // steps go in a scrolling side panel beside the table.
        if (screenWidthDp < 900) {
            rootLayout.addView(helpLinkView);
            rootLayout.addView(instructionText);
            rootLayout.addView(pasteRow);
            rootLayout.addView(assignHint);
            rootLayout.addView(assignRow);
            rootLayout.addView(headerLayout);
            rootLayout.addView(verticalScrollView);
        } else {
            sidePanel.addView(instructionText);
            sidePanel.addView(helpLinkView);
            sidePanel.addView(pasteRow);
            sidePanel.addView(assignHint);
            sidePanel.addView(assignRow);
            mainPanel.addView(headerLayout);
            mainPanel.addView(verticalScrollView);
            rootLayout.addView(wideLayout);
        }

        // If launched from another app, parse incoming data immediately
        if (fromAnotherApp) {
            // Incoming data skips the paste step: it is parsed, marked loaded, and shown with step
            // 2 visible, in the same build, refresh and sync order that a paste uses.
            parseSavedData();
            dataLoaded = true;
            helpLinkView.setVisibility(TextView.GONE);
            pasteRow.setVisibility(LinearLayout.GONE);
            instructionText.setVisibility(TextView.GONE);
            assignHint.setVisibility(LinearLayout.VISIBLE);
            assignRow.setVisibility(LinearLayout.VISIBLE);
            buildTableViews();
            refreshTables();
            syncColumnWidths();
        } else {
            // With both counts still zero this creates no views, so the table stays empty until a
            // paste.
            buildTableViews();
        }

        setContentView(rootLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes the screen.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, because cell widths are known only after layout.
        syncColumnWidths();
    }

    /**
     * Decodes the image in two passes: the first reads only its size, the second decodes it with a
     * power-of-two sample size. The sample size keeps doubling while both halved sides stay at
     * least 300 px, so a 1600x1200 image goes to 800x600 (scale 2), then 400x300 (scale 4), and
     * stops there because 200 is below 300.
     */
    static Bitmap decodeSampledBitmap(Context context, Uri selectedImage) throws IOException {
        final int REQUIRED_SIZE = 300;

        // Decode image size only
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(selectedImage)) {
            BitmapFactory.decodeStream(input, null, o);
        }

        // Images whose width or height is under 600 px keep scale 1 and are decoded at full size.
        int scale = 1;
        int width = o.outWidth;
        int height = o.outHeight;

        while (true) {
            if (width / 2 < REQUIRED_SIZE || height / 2 < REQUIRED_SIZE) {
                break;
            }
            width /= 2;
            height /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        try (InputStream input = context.getContentResolver().openInputStream(selectedImage)) {
            return BitmapFactory.decodeStream(input, null, o2);
        }
    }

    private void showToast(String message) {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(this, message, duration);
        toast.show();
    }

    /**
     * Works out the mapping purely from header text, comparing it with the same localized labels
     * that showColumnPicker offers.
     */
    public void mapColumns() {
        String[] predefinedColumns = new String[7];
        predefinedColumns[0] = getString(R.string.blank);
        predefinedColumns[1] = getString(R.string.firstName);
        predefinedColumns[2] = getString(R.string.lastName);
        predefinedColumns[3] = getString(R.string.mStudentID);
        predefinedColumns[4] = getString(R.string.fStuImageName);
        predefinedColumns[5] = getString(R.string.fLunchInfo);
        predefinedColumns[6] = getString(R.string.fEventData);

        // Only the first 29 flags are cleared; indices 0 to 5 are the only ones set below.
        for (int i = 0; i < 29; i++) {
            columnMapped[i] = false;
        }

        allColumnsFilled = true;

        for (int i = 0; i < columnCount; i++) {
            // Empty text means the column was never labeled, since the "click here" prompt is only
            // a hint. A column labeled blank counts as filled but maps to no field.
            if (headerViews[i].getText().toString().equals("")) {
                allColumnsFilled = false;
            } else {
                if (!headerViews[i].getText().toString().equals(predefinedColumns[0])) {
                    // If two columns carried the same label, the later column would win, but
                    // showColumnPicker never offers a label that is already in use.
                    for (int j = 0; j < 6; j++) {
                        if (headerViews[i].getText().toString().equals(predefinedColumns[j + 1])) {
                            columnMapped[j] = true;
                            columnSource[j] = i;
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates views only for what the new counts need beyond the previous ones; attaching them is
     * left to refreshTables.
     */
    public void buildTableViews() {
        int cellWidth = (int) (80 * screenScale * layoutScale + 0.5f);
        int cellHeight = (int) (45 * screenScale * layoutScale + 0.5f);
        int rowNumberWidth = (int) (20 * screenScale * layoutScale + 0.5f);

        // Build header views where count increased
        if (columnCount > prevColumnCount) {
            // When the column count grows, every header is rebuilt from column 0, so all earlier
            // labels are lost and every column returns to the red, unassigned look.
            for (int i = 0; i < columnCount; i++) {
                headerViews[i] = new TextView(this);
                headerViews[i].setBackgroundColor(Color.WHITE);
                headerViews[i].setTextColor(Color.BLACK);
                headerViews[i].setHeight(cellHeight);
                headerViews[i].setGravity(Gravity.CENTER);
                headerViews[i].setHint(getString(R.string.clickHere));
                headerViews[i].setTypeface(null, Typeface.BOLD);
                // This second background call replaces the white one; red marks an unassigned
                // column, and green is set once a label is chosen.
                headerViews[i].setBackgroundColor(Color.rgb(248, 120, 120));
                headerViews[i].setTextColor(Color.BLACK);
                headerViews[i].setHintTextColor(Color.BLACK);
                // The view id is set to the column index, which both header listeners use to find
                // the column.
                headerViews[i].setId(i);
                headerViews[i].setOnClickListener(cellClickListener);
                headerViews[i].setOnLongClickListener(cellLongClickListener);
            }
        }

        // Build row number views where count increased
        if (rowCount > prevRowCount) {
            // Only rows beyond the previous count get new row-number views; earlier rows keep
            // theirs.
            for (int i = prevRowCount; i < rowCount; i++) {
                rowNumberViews[i] = new TextView(this);
                rowNumberViews[i].setTextColor(Color.BLACK);
                rowNumberViews[i].setBackgroundColor(Color.WHITE);
                rowNumberViews[i].setWidth(rowNumberWidth);
                rowNumberViews[i].setText("" + (i + 1));
                rowNumberViews[i].setTypeface(null, Typeface.BOLD);
                rowNumberViews[i].setGravity(Gravity.CENTER);
                rowNumberRows[i] = new TableRow(this);
            }
        }

        // Build data views for new rows
        if (rowCount > prevRowCount) {
            // Each new row gets cells for every current column.
            for (int row = prevRowCount; row < rowCount; row++) {
                dataRows[row] = new TableRow(this);

                for (int col = 0; col < columnCount; col++) {
                    cellViews[row][col] = new TextView(this);
                    cellViews[row][col].setTextColor(Color.BLACK);
                    cellViews[row][col].setBackgroundColor(0xFF99CCFF);
                    cellViews[row][col].setMinWidth(cellWidth);
                    cellViews[row][col].setGravity(Gravity.CENTER);
                }
            }
        }

        // Build new columns for existing rows, which keep their TableRow so refreshTables
        // detaches their earlier cells from it
        if (columnCount > prevColumnCount) {
            for (int row = 0; row < rowCount; row++) {
                for (int col = prevColumnCount; col < columnCount; col++) {
                    cellViews[row][col] = new TextView(this);
                    cellViews[row][col].setTextColor(Color.BLACK);
                    cellViews[row][col].setBackgroundColor(0xFF99CCFF);
                    cellViews[row][col].setMinWidth(cellWidth);
                    cellViews[row][col].setGravity(Gravity.CENTER);
                }
            }
        }
    }

    /**
     * Fills cellText from otherAppData by dropping the first and last field of each line;
     * "x,Ann,Lee,y" yields columnCount 2 with "Ann" and "Lee" in row 1.
     */
    public void parseSavedData() {
        String[] csvLines = otherAppData.split("\n");

        prevRowCount = rowCount;
        prevColumnCount = columnCount;
        rowCount = Math.min(csvLines.length, maxRows - 1);
        // The column count comes from the first line only; each later line is copied only up to
        // its own second-to-last field and maxColumns.
        columnCount = Math.min(csvLines[0].split(",").length - 2, maxColumns);

        for (int row = 0; row < rowCount; row++) {
            String[] fields = csvLines[row].split(",");
            for (int col = 1; col < fields.length - 1 && col - 1 < maxColumns; col++) {
                // Field col moves left by one column and down by one row, matching how
                // refreshTables reads cellText.
                cellText[row + 1][col - 1] = fields[col];
            }
        }
    }

    public void pasteFromClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        if (clipboardManager.hasPrimaryClip()) {
            // Clear existing cell text
            for (int row = 0; row < maxRows; row++) {
                for (int col = 0; col < maxColumns; col++) {
                    cellText[row][col] = "";
                }
            }

            ClipData clipData = clipboardManager.getPrimaryClip();
            ClipData.Item clipItem = clipData.getItemAt(0);

            // Only clips that carry text are accepted; any other clip shows the invalid-format
            // error.
            if (clipItem.getText() != null) {
                CharSequence charSequence = clipItem.coerceToText(this);
                String pasteData = charSequence.toString();

                Log.e("TN3", clipData.getDescription().toString());
                Log.e("TN3", charSequence.toString());

                // Splits on a newline only when an even number of quote marks follows it to the
                // end of the text, so line breaks inside quoted cells stay in one row. In
                // a\t"x\ny"\nb, the first newline is followed by one quote and is kept, while the
                // second is followed by none and splits the rows. The quote marks themselves stay
                // in the cell text.
                String[] tabDelimitedRows = pasteData.split("\n(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                int numberOfRows = Math.min(tabDelimitedRows.length, maxRows - 1);
                String[] firstRow = tabDelimitedRows[0].split("\t");
                // The column count comes from the first row only; cells past it in later rows are
                // stored but not shown.
                int numberOfColumns = Math.min(firstRow.length, maxColumns);

                // The previous counts must be saved before the new ones are set, or
                // buildTableViews would not know which views already exist.
                prevRowCount = rowCount;
                prevColumnCount = columnCount;
                columnCount = numberOfColumns;
                rowCount = numberOfRows;

                for (int row = 0; row < numberOfRows; row++) {
                    String[] columns = tabDelimitedRows[row].split("\t");

                    for (int col = 0; col < columns.length && col < maxColumns; col++) {
                        cellText[row + 1][col] = columns[col];
                    }
                }

                dataLoaded = true;

                instructionText.setVisibility(TextView.GONE);
                assignHint.setVisibility(LinearLayout.VISIBLE);
                assignRow.setVisibility(LinearLayout.VISIBLE);

                // Views must exist before refreshTables attaches them, and the width sync runs
                // last because it reads the laid-out cell widths.
                buildTableViews();
                refreshTables();
                syncColumnWidths();
            } else {
                showMessage(getString(R.string.error), getString(R.string.invalidFormat));
            }
        } else {
            showNoClipboardDialog();
        }
    }

    /**
     * Detaches every reused view before adding it again, since a view that still has a parent
     * cannot be added to another container.
     */
    public void refreshTables() {
        int margin = 1;
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.setMargins(2, margin, 2, margin);

        // Clear all existing views
        rowNumberTable.removeAllViews();
        headerRow.removeAllViews();
        dataTable.removeAllViews();
        headerContainer.removeAllViews();

        // Only rows from the previous load can still hold cells; rows beyond that count were just
        // created empty.
        for (int row = 0; row < prevRowCount; row++) {
            rowNumberRows[row].removeAllViews();
        }

        for (int row = 0; row < prevRowCount; row++) {
            dataRows[row].removeAllViews();
        }

        // Re-add all views to their containers
        for (int row = 0; row < rowCount; row++) {
            rowNumberRows[row].addView(rowNumberViews[row], layoutParams);
            rowNumberTable.addView(rowNumberRows[row], new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
        }

        for (int col = 0; col < columnCount; col++) {
            headerRow.addView(headerViews[col], layoutParams);
        }

        headerContainer.addView(headerRow);

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                // Cells left unset by the incoming-data path are still null and are shown as empty
                // text.
                if (cellText[row + 1][col] == null) {
                    cellText[row + 1][col] = "";
                }

                cellViews[row][col].setText(cellText[row + 1][col]);
                dataRows[row].addView(cellViews[row][col], layoutParams);
            }

            dataTable.addView(dataRows[row], new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The id is the column index set in buildTableViews.
            int viewId = v.getId();

            showColumnPicker(viewId);
        }
    };

    View.OnLongClickListener cellLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final int viewId = view.getId();
            // A long press marks the column blank at once, without the picker, and colors it green
            // like any assigned column.
            headerViews[viewId].setText(getString(R.string.blank));
            headerViews[viewId].setBackgroundColor(Color.rgb(197, 226, 109));
            return true;
        }
    };

    public void showColumnPicker(final int column) {
        String[] columnOptions = new String[6];
        columnOptions[0] = getString(R.string.firstName);
        columnOptions[1] = getString(R.string.lastName);
        columnOptions[2] = getString(R.string.mStudentID);
        columnOptions[3] = getString(R.string.fStuImageName);
        columnOptions[4] = getString(R.string.fLunchInfo);
        columnOptions[5] = getString(R.string.fEventData);

        // Blank is always the first choice; each field label already used by a column, this one
        // included, is left out. The choices are joined with commas and then split back into an
        // array.
        String filteredOptions = getString(R.string.blank) + ",";

        for (int option = 0; option < 6; option++) {
            boolean alreadyUsed = false;

            for (int col = 0; col < columnCount; col++) {
                if (headerViews[col].getText().toString().equals(columnOptions[option])) {
                    alreadyUsed = true;
                }
            }

            if (!alreadyUsed) {
                filteredOptions += columnOptions[option] + ",";
            }
        }

        final String[] options = filteredOptions.split(",");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.selectColumn));
        alertBuilder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Writes the chosen label and turns the header green; mapColumns reads this text
                // later.
                headerViews[column].setText(options[which]);
                headerViews[column].setBackgroundColor(Color.rgb(197, 226, 109));
            }
        });
        alertBuilder.show();
    }

    public void showPeriodPicker() {
        String[] periodOptions;
        int periodCount = prefs.getInt("numberClassesVisible", 10);
        // Index 0 of the stored list is unused, and class i + 1 sits at index i + 1; the default
        // gives empty names, which show as "Period n".
        String classNames = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ");
        String[] classNameArray = classNames.split(",");

        if (premiumUnlocked || isDemo) {
            periodOptions = new String[periodCount + 1];
            periodOptions[0] = getString(R.string.allStudents);

            for (int i = 0; i < periodCount; i++) {
                if (classNameArray[i + 1].equals("")) {
                    periodOptions[i + 1] = getString(R.string.Period) + " " + (i + 1);
                } else {
                    // Stored names are split on commas, so a comma inside a name is kept as "*!"
                    // and turned back into a comma for display.
                    periodOptions[i + 1] = classNameArray[i + 1].replace("*!", ",");
                }
            }
        } else {
            // Without the unlock, only "all students" and the first class are offered.
            periodOptions = new String[2];
            periodOptions[0] = getString(R.string.allStudents);

            if (classNameArray[1].equals("")) {
                periodOptions[1] = getString(R.string.Period) + " 1";
            } else {
                periodOptions[1] = classNameArray[1].replace("*!", ",");
            }
        }

        noClassSelected = false;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.period));
        alertBuilder.setItems(periodOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 is "all students", giving -1; position n picks class index n - 1,
                // which is also saved as "currentPeriod".
                periodIndex = which - 1;

                if (periodIndex >= 0) {
                    prefsEditor.putInt("currentPeriod", periodIndex);
                } else {
                    noClassSelected = true;
                }

                // Records are saved before the screen closes; for incoming data the app's own
                // launch activity is then started.
                saveStudents();

                if (fromAnotherApp) {
                    finish();

                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
                            "com.apps.ips.teachernotes3"
                    );
                    startActivity(launchIntent);
                } else {
                    finish();
                }
            }
        });
        alertBuilder.show();
    }

    public void syncColumnWidths() {
        // Waits 250 ms so the data cells have been laid out, then copies each row-0 cell width
        // onto its header.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int col = 0; col < columnCount; col++) {
                    headerViews[col].setWidth(cellViews[0][col].getWidth());
                }
            }
        }, 250);
    }

    /**
     * Shows an alert with a single OK button that only closes it.
     */
    public void showMessage(String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);

        alertBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertBuilder.show();
    }

    /**
     * Offers a help button that opens a video through ACTION_VIEW, and an OK button that only
     * closes the dialog.
     */
    public void showNoClipboardDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.error))
                .setMessage(getString(R.string.noDataClipboard))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.help), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://www.youtube.com/watch?v=MDs_37-CosM?t=1m35s"))
                        );
                    }
                })
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Writes each row with a non-empty key to a record under "sInfo" + first + last + ID, adds new
     * students to the all-students list, and, unless all students was picked, adds them to the
     * chosen class list.
     */
    public void saveStudents() {
        // Photos are written to a Photos folder inside the app's external files directory.
        String storagePath = this.getExternalFilesDir(null).toString();

        // Each student takes three entries after the two padding entries
        String allStudentsString = prefs.getString("allStudentsList", " , ");
        // For example, " ,Ann,Lee,7, " splits into 5 parts, so (5 - 2) / 3 = 1 student, and the
        // default " , " gives 0.
        int allStudentsIndex = (allStudentsString.split(",").length - 2) / 3;
        // Trimming drops the padding spaces, so the string begins and ends with a comma; new
        // entries are appended directly, and the spaces are added back when it is saved.
        allStudentsString = allStudentsString.trim();

        String classStudentsString = prefs.getString("classStudentNames" + periodIndex, " , ");
        int classStudentsIndex = (classStudentsString.split(",").length - 2) / 3;
        classStudentsString = classStudentsString.trim();

        for (int row = 0; row < rowCount; row++) {
            String tempFirstName = "";
            String tempLastName = "";
            String tempStudentID = "";
            String tempStudentKey = "";

            if (columnMapped[0]) {
                // Commas are stripped because records and lists are comma-separated.
                tempFirstName = cellText[row + 1][columnSource[0]].replace(",", "").trim();
            }

            if (columnMapped[1]) {
                tempLastName = cellText[row + 1][columnSource[1]].replace(",", "").trim();
            }

            if (columnMapped[2]) {
                tempStudentID = cellText[row + 1][columnSource[2]].replace(",", "").trim();
            }

            // When first name, last name and ID are all empty, the key is empty and the row is
            // skipped.
            tempStudentKey = tempFirstName + tempLastName + tempStudentID;

            boolean studentIsInClass = false;
            boolean studentIsNew = false;

            if (!tempStudentKey.equals("")) {
                // For Ann, Lee and ID 7 this gives ",Ann,Lee,7,"; the surrounding commas keep a
                // name such as "Joann" from matching "Ann".
                String stringToCompare = "," + tempFirstName + ",";
                stringToCompare += tempLastName + ",";
                stringToCompare += tempStudentID + ",";
                // Membership is a substring test on ",first,last,id,".
                if (allStudentsString.contains(stringToCompare)) {
                    studentIsNew = false;
                } else {
                    studentIsNew = true;
                }

                if (columnMapped[3]) {
                    extraField1 = cellText[row + 1][columnSource[3]].replace(",", "").trim();
                } else {
                    extraField1 = "";
                }

                if (columnMapped[4]) {
                    extraField2 = cellText[row + 1][columnSource[4]].replace(",", "").trim();
                } else {
                    extraField2 = "";
                }

                if (columnMapped[5]) {
                    extraField3 = cellText[row + 1][columnSource[5]].replace(",", "").trim();
                } else {
                    extraField3 = "";
                }

                if (!studentIsNew) {
                    // Merge with the stored data of the existing student
                    String[] existingStudentData = prefs.getString("sInfo" + tempStudentKey, " ,,,,,,,, ").split(",");
                    String studentDataString = " ,";
                    studentDataString += tempFirstName + ",";
                    studentDataString += tempLastName + ",";
                    studentDataString += tempStudentID + ",";

                    // A blank new value keeps the stored one, so re-importing without a column
                    // does not erase it.
                    if (extraField1.equals("")) {
                        studentDataString += existingStudentData[4] + ",";
                    } else {
                        studentDataString += extraField1 + ",";
                    }

                    if (extraField2.equals("")) {
                        studentDataString += existingStudentData[5] + ",";
                    } else {
                        studentDataString += extraField2 + ",";
                    }

                    if (extraField3.equals("")) {
                        studentDataString += existingStudentData[6] + ",";
                    } else {
                        studentDataString += extraField3 + ",";
                    }

                    // Field 7 is carried over unchanged.
                    studentDataString += existingStudentData[7] + ", ";

                    prefsEditor.putString("sInfo" + tempStudentKey, studentDataString);
                } else {
                    // New students stop being added once the list holds 1999; later rows then get
                    // neither a record nor a list entry.
                    if (allStudentsIndex < 1999) {
                        String newStudentDataString = " ,";
                        newStudentDataString += tempFirstName + ",";
                        newStudentDataString += tempLastName + ",";
                        newStudentDataString += tempStudentID + ",";
                        newStudentDataString += extraField1 + ",";
                        newStudentDataString += extraField2 + ",";
                        newStudentDataString += extraField3 + ",";
                        // Field 7 starts empty, followed by the trailing padding space.
                        newStudentDataString += ",";
                        newStudentDataString += " ";

                        allStudentsString += tempFirstName + ",";
                        allStudentsString += tempLastName + ",";
                        allStudentsString += tempStudentID + ",";

                        prefsEditor.putString("sInfo" + tempStudentKey, newStudentDataString);

                        allStudentsIndex += 1;
                    }
                }

                if (!noClassSelected) {
                    if (classStudentsString.contains(stringToCompare)) {
                        studentIsInClass = true;
                    } else {
                        studentIsInClass = false;
                    }

                    // A student not yet in the class list is added while it holds fewer than
                    // maxRows (400) entries.
                    if (!studentIsInClass && classStudentsIndex < maxRows) {
                        classStudentsString += tempFirstName + ",";
                        classStudentsString += tempLastName + ",";
                        classStudentsString += tempStudentID + ",";

                        classStudentsIndex += 1;
                    }
                }

                Intent intent = this.getIntent();
                Bundle extras = intent.getExtras();
                // Characters not allowed in file names become "-"; this runs after the lists are
                // updated, so the stored names keep their original characters.
                tempFirstName = tempFirstName.replaceAll("[\\\\/?:\"*><|]", "-");
                tempLastName = tempLastName.replaceAll("[\\\\/?:\"*><|]", "-");
                tempStudentID = tempStudentID.replaceAll("[\\\\/?:\"*><|]", "-");
                String tempPhotoName = tempFirstName + "_" + tempLastName + "_" + tempStudentID;

                // A photo Uri may be passed in the extras under "photo" plus the row index, for
                // example "photo0" for the first row.
                Uri photoUri = extras.getParcelable("photo" + row);

                if (photoUri != null) {
                    Log.e("TN3", tempPhotoName);
                    try {
                        // The image is decoded at reduced size and saved as JPEG at quality 90 in
                        // Photos/first_last_ID.jpg; any failure is only logged.
                        Bitmap b = decodeSampledBitmap(this, photoUri);
                        String filename = storagePath + "/Photos/" + tempPhotoName + ".jpg";
                        File file = new File(filename);
                        try {
                            OutputStream output = new FileOutputStream(file);
                            b.compress(Bitmap.CompressFormat.JPEG, 90, output);

                            output.flush();
                            output.close();

                            Log.e("TN3", "file created");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("TN3", e.toString());
                        }
                    } catch (Exception ex) {
                        Log.e("TN3", ex.toString());
                    }
                }
            }

            // These writes sit inside the row loop, so both lists are padded and committed again
            // after every row.
            prefsEditor.putString("allStudentsList", " " + allStudentsString + " ");

            if (!noClassSelected) {
                prefsEditor.putString("classStudentNames" + periodIndex,
                        " " + classStudentsString + " ");
            }

            prefsEditor.commit();
        }
    }
}
