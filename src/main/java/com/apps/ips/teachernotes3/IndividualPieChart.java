/*
 * Shows, for one student of a class, two pie charts that count how often each primary and each
 * secondary quality name appears among that student's stored notes, beside a tappable list of the
 * class's students. onCreate reads the extras and the display size, builds every layout, legend
 * row and title once, then calls highlightSelectedStudent and refreshChart. A tap on a student, or
 * a restored instance state, repeats that pair for the new currentStudent. refreshChart reads the
 * category names and the note string from the shared preferences, fills the counts, percents and
 * angles arrays, and rebuilds the view tree with fresh pie views. The two inner View classes read
 * those arrays and the pie rects from the activity when they draw, so refreshChart must fill them
 * before a pie view is attached.
 */
package com.apps.ips.teachernotes3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * All state lives in fields shared by onCreate, refreshChart, the click listener and the two inner
 * pie views.
 */
public class IndividualPieChart extends Activity {
    //Text size and positioning
    int fontSize, screenWidth, screenHeight;
    /**
     * Multiplier passed in the extras; sizes such as row height (scale * 70) and stroke width
     * (scale * 3) are multiplied by it to get pixels.
     */
    float scale;
    String deviceType;
    /**
     * Extra factor on the pie size: pieArea is scale * tabletSpacing * 150 on ltablet and mtablet,
     * else scale * tabletSpacing * 100.
     */
    double tabletSpacing;

    //Student information retrieved from archive
    int currentClass, prefsMode = MODE_PRIVATE;
    SharedPreferences prefs;

    //Main information variables
    int primaryCategoryCount, secondaryCategoryCount, primaryTotal, secondaryTotal;
    /**
     * Index a refers to the same category in every primary array, so the a-th name, count,
     * percent, angle, label, row and colour all line up; the ten slots match the ten preference
     * keys qpn0 to qpn9.
     */
    int[] primaryCounts = new int[10], primaryPercents = new int[10];
    String[] primaryNames = new String[10];
    int[] primaryColors = {Color.rgb(84, 140, 0), Color.rgb(105, 165, 0), Color.rgb(128, 191, 0), Color.rgb(168, 217, 45), Color.rgb(219, 240, 164), Color.rgb(0, 133, 195), Color.rgb(15, 146, 208), Color.rgb(32, 160, 220), Color.rgb(89, 190, 233), Color.rgb(184, 229, 247)};
    /**
     * Same index rule for the secondary arrays, whose ten slots match the keys qnn0 to qnn9.
     */
    int[] secondaryCounts = new int[10], secondaryPercents = new int[10];
    String[] secondaryNames = new String[10];
    int[] secondaryColors = {Color.rgb(193, 0, 0), Color.rgb(219, 0, 13), Color.rgb(246, 29, 38), Color.rgb(255, 96, 99), Color.rgb(255, 189, 190), Color.rgb(255, 118, 0), Color.rgb(255, 143, 0), Color.rgb(255, 178, 0), Color.rgb(255, 201, 69), Color.rgb(255, 233, 176)};

    //Secondary UI objects
    ScrollView scrollView;
    LinearLayout primaryPieColumn, secondaryPieColumn, studentList;
    LinearLayout chartContainer, chartRow, rightChartHalf, leftChartHalf;

    //Primary chart related UI objects
    Paint primaryPaint = new Paint();
    /**
     * Sweep in degrees for each category, computed as count * 360 / total with integer division.
     */
    int[] primaryAngles = new int[10];
    TextView primaryTitle;
    private PrimaryPieView primaryPieView;
    /**
     * Bounds of the pie in the pie view's coordinates; the secondary rect uses the same numbers.
     */
    RectF primaryPieRect;
    TextView[] primaryValueLabels = new TextView[10];
    TextView[] primaryPercentLabels = new TextView[10];
    LinearLayout[] primaryRows = new LinearLayout[10];
    LinearLayout primaryLegend;

    //Secondary chart related UI objects
    Paint secondaryPaint = new Paint();
    int[] secondaryAngles = new int[10];
    TextView secondaryTitle;
    private SecondaryPieView secondaryPieView;
    RectF secondaryPieRect;
    TextView[] secondaryValueLabels = new TextView[10];
    TextView[] secondaryPercentLabels = new TextView[10];
    LinearLayout[] secondaryRows = new LinearLayout[10];
    LinearLayout secondaryLegend;

    //Student names and student views
    TextView[] studentViews = new TextView[25 * 9];
    /**
     * Both arrays are filled only for the first studentCount entries, in the loop in onCreate.
     */
    String[] studentNames = new String[25 * 8];
    /**
     * currentStudent indexes studentNames and studentViews and is part of the note key, so it must
     * stay below studentCount.
     */
    int studentCount, currentStudent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All class, student and category data on this screen comes from this one preference file.
        prefs = getSharedPreferences("UserDB", prefsMode);

        //Get the values passed in from the calling activity and the display size
        Bundle extras = getIntent().getExtras();
        // deviceType is compared below against "phone", "stablet", "ltablet" and "mtablet"; any
        // value other than phone or stablet takes the 80% chart-width layout.
        deviceType = extras.getString("deviceType");
        scale = extras.getFloat("scale");
        tabletSpacing = extras.getDouble("tabletSpacing");
        currentClass = extras.getInt("currentClass");
        currentStudent = extras.getInt("studentId");
        fontSize = extras.getInt("fontSize");
        Point p = new Point();
        // Sizes are in pixels; comparing them decides portrait (width < height) or landscape
        // throughout onCreate and refreshChart.
        getWindowManager().getDefaultDisplay().getSize(p);
        screenWidth = p.x;
        screenHeight = p.y;

        //Create scrollview and containing linear layout
        scrollView = new ScrollView(this);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final LinearLayout topLL = new LinearLayout(this);
        topLL.setOrientation(LinearLayout.HORIZONTAL);
        topLL.setGravity(Gravity.CENTER);
        topLL.setBackgroundColor(Color.rgb(230, 230, 230));

        //Create linear layouts for primary and secondary pie charts
        primaryPieColumn = new LinearLayout(this);
        primaryPieColumn.setOrientation(LinearLayout.VERTICAL);
        primaryPieColumn.setBackgroundResource(R.drawable.border);
        secondaryPieColumn = new LinearLayout(this);
        secondaryPieColumn.setOrientation(LinearLayout.VERTICAL);
        secondaryPieColumn.setBackgroundResource(R.drawable.border);

        //Set up a layout for pie charts so they present side by side in landscape
        int halfWidth = (int) (screenWidth * 0.8 / 2);
        leftChartHalf = new LinearLayout(this);
        leftChartHalf.setOrientation(LinearLayout.VERTICAL);
        leftChartHalf.setLayoutParams(new LinearLayout.LayoutParams(halfWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        rightChartHalf = new LinearLayout(this);
        rightChartHalf.setOrientation(LinearLayout.VERTICAL);
        rightChartHalf.setLayoutParams(new LinearLayout.LayoutParams(halfWidth, LinearLayout.LayoutParams.MATCH_PARENT));

        chartRow = new LinearLayout(this);
        chartRow.setOrientation(LinearLayout.HORIZONTAL);
        chartRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        chartRow.setGravity(Gravity.CENTER);
        chartRow.addView(leftChartHalf);
        chartRow.addView(rightChartHalf);


        //Create layout for student list
        final LinearLayout studentLL = new LinearLayout(this);
        studentLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        studentList = new LinearLayout(this);
        studentList.setOrientation(LinearLayout.VERTICAL);
        ScrollView studentScroll = new ScrollView(this);
        studentScroll.addView(studentList);
        studentLL.addView(studentScroll);

        //Create and populate a layout which will contain both page views
        chartContainer = new LinearLayout(this);
        chartContainer.setOrientation(LinearLayout.VERTICAL);
        chartContainer.setBackgroundColor(Color.rgb(240, 240, 240));

        //Set the layout params based on device type and orientation
        final int chartWidth = (int) (screenWidth * 0.8 + 0.5f);
        // Every branch adds the student list first, so it sits on the left. Only a portrait phone
        // or stablet narrows the chart to 75%, matching the 25% list width set below.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            if (screenWidth < screenHeight) {
                //Portrait orientation
                topLL.addView(studentLL);
                chartContainer.setLayoutParams(new LinearLayout.LayoutParams((int) (screenWidth * 0.75 + 0.5), LinearLayout.LayoutParams.MATCH_PARENT));
                chartContainer.setGravity(Gravity.TOP);
            } else {
                //Landscape orientation - The student list appears beside the chart
                topLL.addView(studentLL);
                chartContainer.setLayoutParams(new LinearLayout.LayoutParams(chartWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                chartContainer.setGravity(Gravity.TOP);
            }
        } else {
            topLL.addView(studentLL);
            chartContainer.setLayoutParams(new LinearLayout.LayoutParams(chartWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            chartContainer.setGravity(Gravity.TOP);
        }
        // chartContainer is the scroll view's only child; refreshChart later empties and refills
        // it rather than replacing it.
        scrollView.addView(chartContainer);
        topLL.addView(scrollView);

        //Add the current student list
        int sViewWidth = 0;
        // Each name cell is 60 scaled units tall. Portrait phones and stablets get a list 25% wide
        // with text one size smaller, and other cases get 20% with text two sizes larger; for
        // example, a 1080 px portrait phone gets 270 px cells.
        int sViewHeight = (int) (scale * 60.0f);
        int sViewTextSize = fontSize;
        if (screenWidth < screenHeight && (deviceType.equals("phone") || deviceType.equals("stablet"))) {
            sViewWidth = (int) (screenWidth * 0.25 + 0.5);
            sViewTextSize--;
        } else {
            sViewWidth = (int) (screenWidth * 0.2 + 0.5);
            sViewTextSize += 2;
        }
        // With no stored count the loop is skipped and the list stays empty.
        studentCount = prefs.getInt("studentNumber" + currentClass, 0);
        // Names come in pairs after index 0: student a uses entries 2a+1 and 2a+2, so student 1 in
        // "x,Ann,Lee,Bob,Ray" is "Bob Ray".
        String[] classNamesArray = prefs.getString("names" + currentClass, " , ").split(",");
        for (int a = 0; a < studentCount; a++) {
            //Get a label for each student from a pair of strings in the array
            studentNames[a] = classNamesArray[a * 2 + 1] + " " + classNamesArray[a * 2 + 2];
            studentViews[a] = new TextView(this);
            // The 1000 offset lets studentClickListener recover the index, so tag 1002 is student
            // 2.
            studentViews[a].setTag(a + 1000);
            studentViews[a].setWidth(sViewWidth);
            studentViews[a].setHeight(sViewHeight);
            studentViews[a].setTextSize(sViewTextSize);
            studentViews[a].setGravity(Gravity.CENTER);
            studentViews[a].setBackgroundColor(Color.rgb(220, 220, 220));
            studentViews[a].setText(studentNames[a]);

            studentViews[a].setOnClickListener(studentClickListener);
            studentList.addView(studentViews[a]);
        }

        //Calculate the pie chart size required
        int valueTextWidth; //Width available for a legend row
        int pieArea; //The square area of the screen available for the pie chart
        int startX, endX, endY; //The sides of the rectangle that defines the pie boundary
        // Both orientation branches compute the same size. With scale 2 and tabletSpacing 1, an
        // ltablet or mtablet gets 300 px and any other device gets 200 px.
        if (screenWidth < screenHeight) {
            if (deviceType.equals("ltablet") || deviceType.equals("mtablet")) {
                pieArea = (int) (scale * tabletSpacing * 150 + 0.5);
            } else {
                pieArea = (int) (scale * tabletSpacing * 100 + 0.5);
            }
        } else {
            if (deviceType.equals("ltablet") || deviceType.equals("mtablet")) {
                pieArea = (int) (scale * tabletSpacing * 150 + 0.5);
            } else {
                pieArea = (int) (scale * tabletSpacing * 100 + 0.5);
            }
        }
        // Centres the pie in the width its column gets: the full screen on portrait phones, 80% on
        // other portrait devices, and 40% in landscape. For example, landscape at 1920 px with
        // pieArea 300 gives startX (768 - 300) / 2 = 234 and endX 534; the top edge is always 20
        // px down.
        if (screenWidth < screenHeight) {
            if (deviceType.equals("phone") || deviceType.equals("stablet")) {
                startX = (int) ((screenWidth - pieArea) / 2 + 0.5f);
                endX = (int) (startX + pieArea + 0.5f);
                endY = (int) (pieArea + 20 + 0.5f);
                valueTextWidth = screenWidth;
            } else {
                startX = (int) ((screenWidth * 0.8 - pieArea) / 2);
                endX = startX + pieArea;
                endY = pieArea + 20;
                valueTextWidth = (int) (screenWidth * 0.8);
            }
        } else {
            startX = (int) ((screenWidth * 0.8 / 2 - pieArea) / 2);
            endX = startX + pieArea;
            endY = pieArea + 20;
            valueTextWidth = (int) (screenWidth * 0.8 / 2);
        }
        primaryPieRect = new RectF(startX, 20, endX, endY);

        // Each legend row is a coloured cell rowHeight wide that holds the count and percent,
        // followed by the category name in the rest of the width less 10 px.
        int labelMargin = (int) (4 * scale + 0.5f);
        int rowHeight = (int) (scale * 70 + 0.5f);
        // All ten rows are built once here; refreshChart only changes their text and colour and
        // decides which ones to attach.
        for (int a = 0; a < 10; a++) {
            primaryRows[a] = new LinearLayout(this);
            primaryRows[a].setOrientation(LinearLayout.HORIZONTAL);
            primaryRows[a].setGravity(Gravity.CENTER);
            primaryValueLabels[a] = new TextView(this);
            primaryValueLabels[a].setTextSize(16);
            primaryValueLabels[a].setTextColor(Color.rgb(100, 100, 100));
            primaryValueLabels[a].setWidth(valueTextWidth - rowHeight - 10);
            primaryValueLabels[a].setPadding(labelMargin, labelMargin, labelMargin, labelMargin);
            primaryPercentLabels[a] = new TextView(this);
            primaryPercentLabels[a].setGravity(Gravity.CENTER_VERTICAL);
            primaryPercentLabels[a].setTextColor(Color.WHITE);
            primaryPercentLabels[a].setTextSize(16);
            primaryPercentLabels[a].setLayoutParams(new ViewGroup.LayoutParams(rowHeight, LinearLayout.LayoutParams.MATCH_PARENT));
            primaryPercentLabels[a].setPadding(labelMargin, labelMargin, labelMargin, labelMargin);
            primaryRows[a].addView(primaryPercentLabels[a]);
            primaryRows[a].addView(primaryValueLabels[a]);
        }
        //Most things can stay the same for secondary pie chart
        secondaryPieRect = new RectF(startX, 20, endX, endY);
        for (int a = 0; a < 10; a++) {
            secondaryRows[a] = new LinearLayout(this);
            secondaryRows[a].setOrientation(LinearLayout.HORIZONTAL);
            secondaryRows[a].setGravity(Gravity.CENTER);
            secondaryValueLabels[a] = new TextView(this);
            secondaryValueLabels[a].setText(secondaryNames[a]);
            secondaryValueLabels[a].setTextSize(16);
            secondaryValueLabels[a].setTextColor(Color.rgb(100, 100, 100));
            secondaryValueLabels[a].setWidth(valueTextWidth - rowHeight - 10);
            secondaryValueLabels[a].setPadding(labelMargin, labelMargin, labelMargin, labelMargin);
            secondaryPercentLabels[a] = new TextView(this);
            secondaryPercentLabels[a].setTextColor(Color.WHITE);
            secondaryPercentLabels[a].setTextSize(16);
            secondaryPercentLabels[a].setLayoutParams(new ViewGroup.LayoutParams(rowHeight, LinearLayout.LayoutParams.MATCH_PARENT));
            secondaryPercentLabels[a].setPadding(labelMargin, labelMargin, labelMargin, labelMargin);
            secondaryRows[a].addView(secondaryPercentLabels[a]);
            secondaryRows[a].addView(secondaryValueLabels[a]);
        }

        //Set size and position of pie legend - size height is 1.2 pie chart height
        int legendWidth = (screenWidth >= screenHeight) ? screenWidth / 2 : screenWidth;
        int legendHeight = (int) (pieArea * 1.2 + 0.5);
        primaryLegend = new LinearLayout(this);
        primaryLegend.setOrientation(LinearLayout.HORIZONTAL);
        primaryLegend.setGravity(Gravity.CENTER_HORIZONTAL);
        primaryLegend.setLayoutParams(new LinearLayout.LayoutParams(legendWidth, legendHeight));
        secondaryLegend = new LinearLayout(this);
        secondaryLegend.setOrientation(LinearLayout.HORIZONTAL);
        secondaryLegend.setGravity(Gravity.CENTER_HORIZONTAL);
        secondaryLegend.setLayoutParams(new LinearLayout.LayoutParams(legendWidth, legendHeight));

        //Set properties of title TextViews
        primaryTitle = new TextView(this);
        primaryTitle.setText(getString(R.string.primIndPieText));
        primaryTitle.setTextColor(Color.rgb(60, 60, 60));
        primaryTitle.setTextSize(20);
        primaryTitle.setGravity(Gravity.CENTER);
        secondaryTitle = new TextView(this);
        secondaryTitle.setTextColor(Color.rgb(60, 60, 60));
        secondaryTitle.setText(getString(R.string.genIndPieText));
        secondaryTitle.setTextSize(20);
        secondaryTitle.setGravity(Gravity.CENTER);

        // The content and tree must be built before the two calls below, which need studentViews,
        // the titles, the legends and the columns to exist.
        setContentView(topLL);
        highlightSelectedStudent();
        refreshChart();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); //Sets up back button on title bar instead of menu
        // currentStudent still holds the "studentId" extra here, so the title names the student
        // whose chart is shown.
        actionBar.setTitle(studentNames[currentStudent]);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    /**
     * One listener serves every student cell; a tap recomputes and redraws the chart for the
     * tapped student, then moves the highlight and the title.
     */
    View.OnClickListener studentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Show the chart of the student that was tapped
            currentStudent = (int) (v.getTag()) - 1000;
            refreshChart();
            highlightSelectedStudent();
            final ActionBar actionBar = getActionBar();
            actionBar.setTitle(studentNames[currentStudent]);
        }
    };

    /**
     * Draws from primaryCounts, primaryAngles, primaryColors and primaryPieRect held by the
     * activity; refreshChart makes a new instance on every call.
     */
    private class PrimaryPieView extends View {

        public PrimaryPieView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Set stroke width based on display size
            primaryPaint.setStrokeWidth(scale * 3);

            // The drawing starts at 12 o'clock
            int currentDegree = -90;

            // Canvas angles grow clockwise, so starting at -90 and adding each sweep lays the
            // slices clockwise from the top in category order.
            if (primaryCategoryCount != 0) {
                for (int loop1 = 0; loop1 < primaryCategoryCount; loop1++) {
                    // Categories with no tags are skipped, but loop1 still indexes the colour, so
                    // each category keeps its colour whatever the others count. The white outline
                    // is drawn first and the fill over it; the fill covers the inner half of the
                    // stroke, which leaves a white edge between slices.
                    if (primaryCounts[loop1] > 0) {
                        //set white stroke
                        primaryPaint.setColor(Color.WHITE);
                        primaryPaint.setStyle(Paint.Style.STROKE);
                        canvas.drawArc(primaryPieRect, currentDegree, primaryAngles[loop1], true, primaryPaint);
                        //fill
                        primaryPaint.setColor(primaryColors[loop1]);
                        primaryPaint.setStyle(Paint.Style.FILL);
                        canvas.drawArc(primaryPieRect, currentDegree, primaryAngles[loop1], true, primaryPaint);

                        //sum the total degrees used
                        currentDegree = currentDegree + primaryAngles[loop1];
                    }
                }
            }

        }
    }

    /**
     * Same drawing as PrimaryPieView, using the secondary arrays, rect and paint.
     */
    private class SecondaryPieView extends View {

        public SecondaryPieView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Set stroke width based on display size
            secondaryPaint.setStrokeWidth(scale * 3);
            // The drawing starts at 12 o'clock
            int currentDegree = -90;

            if (secondaryCategoryCount != 0) {
                for (int loop1 = 0; loop1 < secondaryCategoryCount; loop1++) {
                    if (secondaryCounts[loop1] > 0) {
                        //set white stroke
                        secondaryPaint.setColor(Color.WHITE);
                        secondaryPaint.setStyle(Paint.Style.STROKE);
                        canvas.drawArc(secondaryPieRect, currentDegree, secondaryAngles[loop1], true, secondaryPaint);
                        //fill
                        secondaryPaint.setColor(secondaryColors[loop1]);
                        secondaryPaint.setStyle(Paint.Style.FILL);
                        canvas.drawArc(secondaryPieRect, currentDegree, secondaryAngles[loop1], true, secondaryPaint);
                        //sum the total degrees used
                        currentDegree = currentDegree + secondaryAngles[loop1];
                    }
                }
            }

        }
    }

    /**
     * Recomputes both charts for currentStudent and rebuilds the view tree. It needs the rows,
     * labels, titles, legends and layouts made in onCreate, and every call restarts its category
     * counts and totals from zero.
     */
    public void refreshChart() {
        //This function wipes the existing pie charts and creates new ones on the same page
        primaryCategoryCount = 0;
        secondaryCategoryCount = 0;
        // Unset keys fall back to four default primary names and six default secondary names; the
        // remaining keys default to empty, which means the slot is unused.
        String[] primNamesShared = {prefs.getString("qpn0", getString(R.string.prim1ColText)), prefs.getString("qpn1", getString(R.string.prim2ColText)), prefs.getString("qpn2", getString(R.string.prim3ColText)), prefs.getString("qpn3", getString(R.string.prim4ColText)), prefs.getString("qpn4", ""), prefs.getString("qpn5", ""), prefs.getString("qpn6", ""), prefs.getString("qpn7", ""), prefs.getString("qpn8", ""), prefs.getString("qpn9", "")};
        String[] secNamesShared = {prefs.getString("qnn0", getString(R.string.sec1ColText)), prefs.getString("qnn1", getString(R.string.sec2ColText)), prefs.getString("qnn2", getString(R.string.sec3ColText)), prefs.getString("qnn3", getString(R.string.sec4ColText)), prefs.getString("qnn4", getString(R.string.sec5ColText)), prefs.getString("qnn5", getString(R.string.sec6ColText)), prefs.getString("qnn6", ""), prefs.getString("qnn7", ""), prefs.getString("qnn8", ""), prefs.getString("qnn9", "")};

        //fill primary and secondary categories with non-empty names from the setting preferences
        for (int loop1 = 0; loop1 < 10; loop1++) {
            // Empty names are dropped and the rest are packed to the front. For example, with qpn2
            // stored as empty, the qpn3 name becomes primaryNames[2] and takes primaryColors[2].
            if (!primNamesShared[loop1].equals("")) {
                primaryNames[primaryCategoryCount] = primNamesShared[loop1];
                primaryCategoryCount++;
            }
            if (!secNamesShared[loop1].equals("")) {
                secondaryNames[secondaryCategoryCount] = secNamesShared[loop1];
                secondaryCategoryCount++;
            }
        }
        //Get the quality tags before counting how many of each there are
        String studentNote = prefs.getString("sNotes" + (currentClass * 1000 + currentStudent), " ,0,0, ");
        String[] noteArray = studentNote.split(",");
        // nCount tags are read, so noteArray must hold at least 2 * nCount + 3 entries.
        int nCount = Integer.parseInt(noteArray[1]);
        //Determine if all categories are in use by making a list of the number of times each quality tag is used
        primaryTotal = 0;
        secondaryTotal = 0;
        // A tag counts toward every category whose name equals it exactly, so a name that appears
        // in both lists counts in both charts.
        for (int a = 0; a < primaryCategoryCount; a++) {
            primaryCounts[a] = 0;
            for (int b = 0; b < nCount; b++) {
                //Qualities occur every 2 places starting with place 4
                if (noteArray[b * 2 + 4].equals(primaryNames[a])) {
                    primaryCounts[a]++;
                }
            }
            primaryTotal = primaryTotal + primaryCounts[a];
        }
        if (primaryTotal > 0) {
            // The title is reset because a previous student may have left the no-tags message.
            primaryTitle.setText(R.string.primIndPieText);
            //Create pie chart values
            for (int a = 0; a < primaryCategoryCount; a++) {
                // A total above 0 keeps these divisions defined. Integer division truncates:
                // counts 1, 2 and 4 out of 7 give 14, 28 and 57 percent and angles 51, 102 and
                // 205, which add to 358 degrees, so the slices may not close the full circle.
                primaryPercents[a] = primaryCounts[a] * 100 / primaryTotal;
                primaryValueLabels[a].setText(primaryNames[a]);
                primaryPercentLabels[a].setText(primaryCounts[a] + "  " + primaryPercents[a] + "%");
                primaryPercentLabels[a].setBackgroundColor(primaryColors[a]);
                primaryAngles[a] = primaryCounts[a] * 360 / primaryTotal;
            }
        } else {
            //If there are no quality tags
            primaryTitle.setText(R.string.qualityErrorText);
        }
        // Same counting over the same tags, now for the secondary names.
        for (int a = 0; a < secondaryCategoryCount; a++) {
            secondaryCounts[a] = 0;
            for (int b = 0; b < nCount; b++) {
                //Qualities occur every 2 places starting with place 4
                if (noteArray[b * 2 + 4].equals(secondaryNames[a])) {
                    secondaryCounts[a]++;
                }
            }
            secondaryTotal = secondaryTotal + secondaryCounts[a];
        }
        if (secondaryTotal > 0) {
            secondaryTitle.setText(R.string.genIndPieText);
            //Create pie chart values
            for (int a = 0; a < secondaryCategoryCount; a++) {
                secondaryPercents[a] = secondaryCounts[a] * 100 / secondaryTotal;
                secondaryPercentLabels[a].setText(secondaryCounts[a] + "  " + secondaryPercents[a] + "%");
                secondaryPercentLabels[a].setBackgroundColor(secondaryColors[a]);
                secondaryValueLabels[a].setText(secondaryNames[a]);
                secondaryAngles[a] = secondaryCounts[a] * 360 / secondaryTotal;
            }
        } else {
            //If there are no quality tags
            secondaryTitle.setText(R.string.genQualityErrorText);
        }

        //Delete all existing views to refresh chart for new student
        primaryPieColumn.removeAllViews();
        secondaryPieColumn.removeAllViews();
        leftChartHalf.removeAllViews();
        rightChartHalf.removeAllViews();
        chartContainer.removeAllViews();
        primaryLegend.removeAllViews();
        secondaryLegend.removeAllViews();
        // Fresh pie views are made so that the new counts and angles are drawn.
        primaryPieView = new PrimaryPieView(this);
        primaryLegend.addView(primaryPieView);
        secondaryPieView = new SecondaryPieView(this);
        secondaryLegend.addView(secondaryPieView);

        // Portrait stacks the two columns in chartContainer, and landscape puts them side by side
        // in chartRow. The title always shows, carrying the no-tags message when the total is 0.
        // The pie appears only when the total is above 0, and only rows with a count above 0 are
        // shown.
        if (screenWidth < screenHeight) {
            //Add the primary title and text to screen
            primaryPieColumn.addView(primaryTitle);
            //Add primary pie column to chart container before rows are added
            chartContainer.addView(primaryPieColumn);
            if (primaryTotal > 0) {
                //Add primary pie to column
                primaryPieColumn.addView(primaryLegend);
                for (int a = 0; a < primaryCategoryCount; a++) {
                    if (primaryCounts[a] > 0) {
                        primaryPieColumn.addView(primaryRows[a]);
                    }
                }
            }
            //Add secondary pie chart title and text to screen
            secondaryPieColumn.addView(secondaryTitle);
            //Add secondary pie column to chart container before rows are added
            chartContainer.addView(secondaryPieColumn);
            if (secondaryTotal > 0) {
                //Add secondary pie to column
                secondaryPieColumn.addView(secondaryLegend);
                for (int a = 0; a < secondaryCategoryCount; a++) {
                    if (secondaryCounts[a] > 0) {
                        secondaryPieColumn.addView(secondaryRows[a]);
                    }
                }
            }
        } else {
            //Add the primary pie title and legend to screen
            primaryPieColumn.addView(primaryTitle);
            //Add primary pie to column
            if (primaryTotal > 0) {
                primaryPieColumn.addView(primaryLegend);
                for (int a = 0; a < primaryCategoryCount; a++) {
                    if (primaryCounts[a] > 0) {
                        primaryPieColumn.addView(primaryRows[a]);
                    }
                }
            }
            //Add primary pie column to the left half of the chart row
            leftChartHalf.addView(primaryPieColumn);
            //Add the secondary pie title and legend to screen
            secondaryPieColumn.addView(secondaryTitle);
            if (secondaryTotal > 0) {
                //Add secondary pie to column
                secondaryPieColumn.addView(secondaryLegend);
                for (int a = 0; a < secondaryCategoryCount; a++) {
                    if (secondaryCounts[a] > 0) {
                        secondaryPieColumn.addView(secondaryRows[a]);
                    }
                }
            }
            rightChartHalf.addView(secondaryPieColumn);
            chartContainer.addView(chartRow);
        }
    }

    /**
     * Greys every cell, then whitens the current one; currentStudent must be below studentCount.
     */
    public void highlightSelectedStudent() {
        for (int a = 0; a < studentCount; a++) {
            //All student views must be reset first or all view will be highlighted
            studentViews[a].setTextColor(Color.rgb(60, 60, 60));
        }
        studentViews[currentStudent].setTextColor(Color.WHITE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_individual_pie_chart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; Home/Up closes the chart.
        switch (item.getItemId()) {
            // Home finishes the activity, then the case falls through to super, whose result is
            // returned.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate has built the screen for the "studentId" extra, so the saved index
     * replaces it and the chart, highlight and title are redone.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            currentStudent = savedInstanceState.getInt("currentStudent");
            refreshChart();
            highlightSelectedStudent();
            getActionBar().setTitle(studentNames[currentStudent]);
        }
    }

    /**
     * Only the selected index is kept; everything else is rebuilt from the extras and the
     * preferences.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentStudent", currentStudent);
    }

    /**
     * Closes the activity directly, the same as the Home button.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
