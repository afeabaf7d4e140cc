/*
 * Builds the settings hub screen in code, with no layout XML: a white toolbar with an up arrow
 * sits above a scrolling set of option rows. Each row shows a colored circular icon beside a title
 * and a grey blurb, and tapping it starts another settings activity. onCreate reads sizing and
 * device values from the launching intent's extras, converts dp amounts to pixels with the scale
 * factor, builds every row first, and then places the rows either into titled card tiles (screens
 * wider than 600 dp) or into a plain vertical list. The Google Classroom and bulk email rows
 * appear only when Play services reports success. The up arrow closes the activity through
 * onOptionsItemSelected.
 */
package com.apps.ips.teachernotes3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SettingsMain extends AppCompatActivity {
    /**
     * deviceType and market come from intent extras and are compared with equals, so both must be
     * non-null. market is passed on unchanged to several child screens.
     */
    String deviceType, market, defaultLanguage;
    double tabletSpacing;
    /**
     * Pixels per dp, supplied by the caller. Every size in onCreate is a dp count multiplied by
     * this value, so scale 2.0 turns 70 into 140 px.
     */
    float scale;
    /**
     * Base gap in pixels, set to scale * 5 truncated to an int. Row padding and icon insets are
     * multiples of it.
     */
    int spacing;
    /**
     * Base label size in dip. Titles and blurbs use this value plus 0 to 3.
     */
    int textSizeBase;
    SharedPreferences userPrefs;

    Display display;
    /**
     * The dp sizes are the pixel sizes divided by scale and truncated. screenWidthDp alone decides
     * between the tile layout and the list layout.
     */
    int screenWidthDp, screenHeightDp, prefsMode = Context.MODE_PRIVATE, screenWidth, screenHeight;
    /**
     * Top-level vertical container handed to setContentView. It holds the toolbar first and then
     * the scroll view.
     */
    LinearLayout rootLayout;

    /**
     * Returns true only when the status is SUCCESS. A user-recoverable error and any other
     * non-success status both return false. onCreate uses the result to hide the Classroom and
     * bulk email rows.
     */
    private boolean isPlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            // User-recoverable errors are treated as unavailable.
            return false;
        } else {
            // Non-recoverable failures also reach this branch and return false, because their
            // status is not SUCCESS.
            return status == ConnectionResult.SUCCESS;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base AppCompat setup has to run before setSupportActionBar and setContentView are
        // called later in this method.
        super.onCreate(savedInstanceState);

        // Load user data from SharedPreferences
        userPrefs = getSharedPreferences("UserDB", prefsMode);

        // Resolves the theme's selectable-item background so rows can show the standard pressed
        // feedback. The resolved resourceId becomes the background of every clickable row below.
        final TypedValue typeValue = new TypedValue();
        this.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typeValue, true);

        //// Fetch incoming variables
        Bundle bndlReceived = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, and this line would then
        // throw. Callers must therefore supply tabletSpacing, scale, deviceType, market and
        // defaultLanguage. A missing scale reads as 0, which makes imageSize 0, and
        // Bitmap.createBitmap rejects a zero-sized bitmap.
        tabletSpacing = bndlReceived.getDouble("tabletSpacing");
        scale = bndlReceived.getFloat("scale");
        deviceType = bndlReceived.getString("deviceType");
        // Fixed value, not read from the extras.
        textSizeBase = 14;
        market = bndlReceived.getString("market");
        defaultLanguage = bndlReceived.getString("defaultLanguage");
        // For example, scale 2.0 gives a spacing of 10, and scale 1.5 gives 7 after truncation.
        spacing = (int) (scale * 5);

        // Only the device types "ltablet" and "mtablet" may rotate. Any other value locks the
        // activity to portrait.
        if ( (!deviceType.equals("ltablet")) && (!deviceType.equals("mtablet")) ) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // force portrait
        }

        Point size = new Point();
        display = this.getWindowManager().getDefaultDisplay();
        // getSize fills the Point with the display's width and height in pixels.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // For example, 1080 px at scale 2.625 is 411 dp, which selects the list layout. 1600 px at
        // scale 2.0 is 800 dp, which selects the tile layout.
        screenWidthDp = (int) (screenWidth / scale);
        screenHeightDp = (int) (screenHeight / scale);

        // Create primary "root" layout for activity
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));


        // Action Bar
        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.black));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        // Making the toolbar the support action bar routes the up arrow to onOptionsItemSelected
        // as android.R.id.home. The title is blanked, so only the arrow shows.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        rootLayout.addView(toolbar);

        // Sets the toolbar's top margin to the top system-bar inset so it sits below the bars.
        // Returning CONSUMED stops these insets from being sent on to the toolbar's children.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

            // The cast succeeds because the toolbar was added to a LinearLayout, whose
            // LayoutParams extend MarginLayoutParams.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = systemBars.top;
            v.setLayoutParams(params);
            return WindowInsetsCompat.CONSUMED;
        });
        // END Action Bar

        final int thumbSize = (int) (70 * scale);
        // thumbSize is the row height (70 dp) and imageSize is the icon disc diameter (35 dp). At
        // scale 2.0 these are 140 px and 70 px.
        final int imageSize = (int) (35 * scale);

        // IN-APP PURCHASE
        final LinearLayout inappLayout = new LinearLayout(this);
        // Every option row follows the same recipe: a horizontal, clickable LinearLayout of height
        // thumbSize holding an icon view and a vertical column of two labels. Each row must end up
        // with exactly one parent, because adding a view that already has a parent throws.
        inappLayout.setOrientation(LinearLayout.HORIZONTAL);
        inappLayout.setGravity(Gravity.CENTER_VERTICAL);
        inappLayout.setClickable(true);
        inappLayout.setBackgroundResource(typeValue.resourceId);
        // The row is full width in the list layout. The tile layout replaces these params with a
        // fixed tile width.
        LinearLayout.LayoutParams inappLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbSize);
        inappLayout.setLayoutParams(inappLayParams);
        // Circle Icon
        Drawable inappIcon = getDrawable(R.drawable.store);
        inappIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        // The icon is painted into its own square bitmap in three steps: fill it with the row's
        // color, draw the glyph inset from the edges, then wrap the bitmap so the square shows as
        // a colored disc.
        Bitmap dummyBitmap1 = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas dummyCanvas1 = new Canvas(dummyBitmap1);
        dummyCanvas1.drawColor(Color.rgb(30, 128, 240)); //Pick any color
        // This row insets the glyph by one spacing on each side. At scale 2.0 the glyph occupies
        // 10..60 of the 70 px square, a 50 px box. The other rows inset by spacing * 3 / 2, which
        // gives 15..55, a 40 px box.
        inappIcon.setBounds(spacing, spacing, imageSize - spacing, imageSize - spacing);
        inappIcon.draw(dummyCanvas1);
        // setCircular(true) clips the bitmap to a circle whose diameter is the bitmap's shorter
        // side, which here is imageSize on both axes.
        RoundedBitmapDrawable inappRound = RoundedBitmapDrawableFactory.create(this.getResources(), dummyBitmap1);
        inappRound.setCircular(true);
        ImageView inappIconView = new ImageView(this);
        inappIconView.setImageDrawable(inappRound);
        // The left padding of six spacings indents the disc from the edge. The right padding of
        // two spacings separates it from the labels.
        inappIconView.setPadding(spacing * 6, spacing, spacing * 2, spacing);
        // Labels
        LinearLayout inappLabelLayout = new LinearLayout(this);
        inappLabelLayout.setGravity(Gravity.CENTER_VERTICAL);
        inappLabelLayout.setOrientation(LinearLayout.VERTICAL);
        // The label column fills the rest of the row, and its gravity centers the two labels
        // vertically within the row height.
        inappLabelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView inappMainText = new TextView(this);
        inappMainText.setPadding(spacing * 2, 0, spacing, 0);
        // The title is one size step above textSizeBase (16 dip), and the grey blurb uses the base
        // size (14 dip). Most other rows use 17 and 15.
        inappMainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 2);
        inappMainText.setText(getString(R.string.title_activity_settings_inapp));
        TextView inappSubText = new TextView(this);
        inappSubText.setPadding(spacing * 2, 0, spacing, 0);
        inappSubText.setTextColor(Color.rgb(120, 120, 120));
        inappSubText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase);
        inappSubText.setText(getString(R.string.settings_inapp_blurb));

        // Tapping opens the in-app purchase screen and forwards scale, deviceType and market.
        inappLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsMain.this, SettingsInAppPurchase.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                SettingsMain.this.startActivity(intent);
            }
        });

        // The labels go into their column first. The icon is then added to the row before the
        // column, which places the disc on the left.
        inappLabelLayout.addView(inappMainText);
        inappLabelLayout.addView(inappSubText);
        inappLayout.addView(inappIconView);
        inappLayout.addView(inappLabelLayout);


        // BACKUP
        final LinearLayout backupLayout = new LinearLayout(this);
        // The backup row repeats the in-app row's recipe with a green disc and the wider glyph
        // inset.
        backupLayout.setOrientation(LinearLayout.HORIZONTAL);
        backupLayout.setGravity(Gravity.CENTER_VERTICAL);
        backupLayout.setClickable(true);
        backupLayout.setBackgroundResource(typeValue.resourceId);
        LinearLayout.LayoutParams backupLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbSize);
        backupLayout.setLayoutParams(backupLayParams);
        // Circle Icon
        Drawable backupIcon = getDrawable(R.drawable.save);
        backupIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap dummyBitmap2 = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas dummyCanvas2 = new Canvas(dummyBitmap2);
        dummyCanvas2.drawColor(Color.rgb(97, 173, 15)); //Pick any color
        // spacing * 3 / 2 is evaluated as (spacing * 3) / 2 in integer math, so odd values round
        // down: spacing 7 gives 10, and spacing 10 gives 15.
        backupIcon.setBounds(spacing * 3 / 2, spacing * 3 / 2, imageSize - spacing * 3 / 2, imageSize - spacing * 3 / 2);
        backupIcon.draw(dummyCanvas2);
        RoundedBitmapDrawable backupRound = RoundedBitmapDrawableFactory.create(this.getResources(), dummyBitmap2);
        backupRound.setCircular(true);
        ImageView backupIconView = new ImageView(this);
        backupIconView.setImageDrawable(backupRound);
        backupIconView.setPadding(spacing * 6, spacing, spacing * 2, spacing);
        // Labels
        LinearLayout backupLabelLayout = new LinearLayout(this);
        backupLabelLayout.setGravity(Gravity.CENTER_VERTICAL);
        backupLabelLayout.setOrientation(LinearLayout.VERTICAL);
        backupLabelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView backupMainText = new TextView(this);
        backupMainText.setPadding(spacing * 2, 0, spacing, 0);
        backupMainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 2);
        backupMainText.setText(getString(R.string.title_activity_settings_backup));
        TextView backupSubText = new TextView(this);
        backupSubText.setPadding(spacing * 2, 0, spacing, 0);
        backupSubText.setTextColor(Color.rgb(120, 120, 120));
        backupSubText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase);
        backupSubText.setText(getString(R.string.settings_backup_blurb));

        // Only scale and deviceType are forwarded here; market is not sent to the backup screen.
        backupLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsMain.this, SettingsBackup.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                SettingsMain.this.startActivity(intent);
            }
        });

        backupLabelLayout.addView(backupMainText);
        backupLabelLayout.addView(backupSubText);
        backupLayout.addView(backupIconView);
        backupLayout.addView(backupLabelLayout);


        // DISPLAY
        final LinearLayout displayLayout = new LinearLayout(this);
        displayLayout.setOrientation(LinearLayout.HORIZONTAL);
        displayLayout.setGravity(Gravity.CENTER_VERTICAL);
        displayLayout.setClickable(true);
        displayLayout.setBackgroundResource(typeValue.resourceId);
        LinearLayout.LayoutParams displayLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbSize);
        displayLayout.setLayoutParams(displayLayParams);

        // The listener is attached before the row's children are built. Order does not matter,
        // because clicks are handled on the row container itself.
        displayLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsMain.this, SettingsDisplay.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                SettingsMain.this.startActivity(intent);
            }
        });

        // Circle Icon
        Drawable displayIcon = getDrawable(R.drawable.display_orange2);
        displayIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap dummyBitmap3 = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas dummyCanvas3 = new Canvas(dummyBitmap3);
        dummyCanvas3.drawColor(Color.rgb(253, 150, 31)); //Pick any color
        displayIcon.setBounds(spacing * 3 / 2, spacing * 3 / 2, imageSize - spacing * 3 / 2, imageSize - spacing * 3 / 2);
        displayIcon.draw(dummyCanvas3);
        RoundedBitmapDrawable displayIconRound = RoundedBitmapDrawableFactory.create(this.getResources(), dummyBitmap3);
        displayIconRound.setCircular(true);
        ImageView displayIconView = new ImageView(this);
        displayIconView.setImageDrawable(displayIconRound);
        displayIconView.setPadding(spacing * 6, spacing, spacing * 2, spacing);
        // Labels
        LinearLayout displayLabelLayout = new LinearLayout(this);
        displayLabelLayout.setGravity(Gravity.CENTER_VERTICAL);
        displayLabelLayout.setOrientation(LinearLayout.VERTICAL);
        displayLabelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView displayMainText = new TextView(this);
        displayMainText.setPadding(spacing * 2, 0, spacing, 0);
        // The title uses textSizeBase + 3 (17 dip) and the blurb uses textSizeBase + 1 (15 dip),
        // one step larger than the in-app and backup rows.
        displayMainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 3);
        displayMainText.setText(getString(R.string.settings_display_options));
        TextView displaySubText = new TextView(this);
        displaySubText.setPadding(spacing * 2, 0, spacing, 0);
        displaySubText.setTextColor(Color.rgb(120, 120, 120));
        displaySubText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 1);
        displaySubText.setText(getString(R.string.settings_display_options_blurb));
        displayLabelLayout.addView(displayMainText);
        displayLabelLayout.addView(displaySubText);
        displayLayout.addView(displayIconView);
        displayLayout.addView(displayLabelLayout);



        // QUICK NOTES
        final LinearLayout quicknotesLayout = new LinearLayout(this);
        quicknotesLayout.setOrientation(LinearLayout.HORIZONTAL);
        quicknotesLayout.setGravity(Gravity.CENTER_VERTICAL);
        quicknotesLayout.setClickable(true);
        quicknotesLayout.setBackgroundResource(typeValue.resourceId);
        LinearLayout.LayoutParams quicknotesLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbSize);
        quicknotesLayout.setLayoutParams(quicknotesLayParams);

        // Opens the quick notes settings and forwards scale and deviceType.
        quicknotesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsMain.this, SettingsQuickNotes.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                SettingsMain.this.startActivity(intent);
            }
        });

        // Circle Icon
        Drawable quicknotesIcon = getDrawable(R.drawable.quick_note);
        quicknotesIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap dummyBitmap8 = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas dummyCanvas8 = new Canvas(dummyBitmap8);
        dummyCanvas8.drawColor(Color.rgb(32, 120, 111)); //Pick any color
        quicknotesIcon.setBounds(spacing * 3 / 2, spacing * 3 / 2, imageSize - spacing * 3 / 2, imageSize - spacing * 3 / 2);
        quicknotesIcon.draw(dummyCanvas8);
        RoundedBitmapDrawable quicknotesIconRound = RoundedBitmapDrawableFactory.create(this.getResources(), dummyBitmap8);
        quicknotesIconRound.setCircular(true);
        ImageView quicknotesIconView = new ImageView(this);
        quicknotesIconView.setImageDrawable(quicknotesIconRound);
        quicknotesIconView.setPadding(spacing * 6, spacing, spacing * 2, spacing);
        // Labels
        LinearLayout quicknotesLabelLayout = new LinearLayout(this);
        quicknotesLabelLayout.setGravity(Gravity.CENTER_VERTICAL);
        quicknotesLabelLayout.setOrientation(LinearLayout.VERTICAL);
        quicknotesLabelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView quicknotesMainText = new TextView(this);
        quicknotesMainText.setPadding(spacing * 2, 0, spacing, 0);
        quicknotesMainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 3);
        quicknotesMainText.setText(getString(R.string.settings_quick_notes_main));
        TextView quicknotesSubText = new TextView(this);
        quicknotesSubText.setPadding(spacing * 2, 0, spacing, 0);
        quicknotesSubText.setTextColor(Color.rgb(120, 120, 120));
        quicknotesSubText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 1);
        quicknotesSubText.setText(getString(R.string.settings_quick_notes_sub));
        quicknotesLabelLayout.addView(quicknotesMainText);
        quicknotesLabelLayout.addView(quicknotesSubText);
        quicknotesLayout.addView(quicknotesIconView);
        quicknotesLayout.addView(quicknotesLabelLayout);



        // SECURITY
        final LinearLayout securityLayout = new LinearLayout(this);
        securityLayout.setOrientation(LinearLayout.HORIZONTAL);
        securityLayout.setGravity(Gravity.CENTER_VERTICAL);
        securityLayout.setClickable(true);
        // No named params variable is kept for this row, and the tile layout never resizes it.
        // Inside a tile line it therefore stays MATCH_PARENT and takes whatever width is left
        // beside the backup row.
        securityLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbSize));
        securityLayout.setBackgroundResource(typeValue.resourceId);
        // Circle Icon
        Drawable securityIcon = getDrawable(R.drawable.saf);
        securityIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap dummyBitmap5 = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas dummyCanvas5 = new Canvas(dummyBitmap5);
        dummyCanvas5.drawColor(Color.rgb(234, 64, 122)); //Pick any color
        securityIcon.setBounds(spacing * 3 / 2, spacing * 3 / 2, imageSize - spacing * 3 / 2, imageSize - spacing * 3 / 2);
        securityIcon.draw(dummyCanvas5);
        RoundedBitmapDrawable securityIconRound = RoundedBitmapDrawableFactory.create(this.getResources(), dummyBitmap5);
        securityIconRound.setCircular(true);
        ImageView securityIconView = new ImageView(this);
        securityIconView.setImageDrawable(securityIconRound);
        securityIconView.setPadding(spacing * 6, spacing, spacing * 2, spacing);
        // Labels
        LinearLayout securityLabelLayout = new LinearLayout(this);
        securityLabelLayout.setGravity(Gravity.CENTER_VERTICAL);
        securityLabelLayout.setOrientation(LinearLayout.VERTICAL);
        securityLabelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView securityMainText = new TextView(this);
        securityMainText.setPadding(spacing * 2, 0, spacing, 0);
        // This is the only title given an explicit dark grey here. The color block near the end of
        // onCreate replaces it with R.color.text.
        securityMainText.setTextColor(Color.rgb(60, 60, 60));
        securityMainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 3);
        securityMainText.setText(getString(R.string.settings_security_main));
        TextView securitySubText = new TextView(this);
        securitySubText.setPadding(spacing * 2, 0, spacing, 0);
        securitySubText.setTextColor(Color.rgb(120, 120, 120));
        securitySubText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 1);
        securitySubText.setText(getString(R.string.settings_security_sub));
        securityLabelLayout.addView(securityMainText);
        securityLabelLayout.addView(securitySubText);
        securityLayout.addView(securityIconView);
        securityLayout.addView(securityLabelLayout);

        // Opens the security settings and forwards scale and deviceType.
        securityLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsMain.this, SettingsSecurity.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                SettingsMain.this.startActivity(intent);
            }
        });


        // GOOGLE DRIVE
        final LinearLayout googledriveLayout = new LinearLayout(this);
        // The Drive row is added in both layouts without any Play services check.
        googledriveLayout.setOrientation(LinearLayout.HORIZONTAL);
        googledriveLayout.setGravity(Gravity.CENTER_VERTICAL);
        googledriveLayout.setClickable(true);
        googledriveLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbSize));
        googledriveLayout.setBackgroundResource(typeValue.resourceId);



        // Labels
        LinearLayout googledriveLabelLayout = new LinearLayout(this);
        googledriveLabelLayout.setGravity(Gravity.CENTER_VERTICAL);
        googledriveLabelLayout.setOrientation(LinearLayout.VERTICAL);
        googledriveLabelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView googledriveMainText = new TextView(this);
        googledriveMainText.setPadding(spacing * 2, 0, spacing, 0);
        googledriveMainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 3);
        googledriveMainText.setText(getString(R.string.settings_main_option_gacct));
        TextView googledriveSubText = new TextView(this);
        googledriveSubText.setPadding(spacing * 2, 0, spacing, 0);
        googledriveSubText.setTextColor(Color.rgb(120, 120, 120));
        googledriveSubText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 1);
        googledriveSubText.setText(getString(R.string.settings_main_option_gacct_sub));
        // Circle Icon
        Drawable googledriveIcon = getDrawable(R.drawable.gcloud);
        googledriveIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap dummyBitmap6 = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas dummyCanvas6 = new Canvas(dummyBitmap6);
        dummyCanvas6.drawColor(Color.rgb(140, 140, 140)); //Pick any color
        googledriveIcon.setBounds(spacing * 3 / 2, spacing * 3 / 2, imageSize - spacing * 3 / 2, imageSize - spacing * 3 / 2);
        googledriveIcon.draw(dummyCanvas6);
        RoundedBitmapDrawable googledriveIconRound = RoundedBitmapDrawableFactory.create(this.getResources(), dummyBitmap6);
        googledriveIconRound.setCircular(true);
        ImageView googledriveIconView = new ImageView(this);
        googledriveIconView.setImageDrawable(googledriveIconRound);
        googledriveIconView.setPadding(spacing * 6, spacing, spacing * 2, spacing);

        // Forwards scale, deviceType and market to the cloud account screen.
        googledriveLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsMain.this, SettingsCloudAccount.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                SettingsMain.this.startActivity(intent);
            }
        });

        googledriveLabelLayout.addView(googledriveMainText);
        googledriveLabelLayout.addView(googledriveSubText);
        googledriveLayout.addView(googledriveIconView);
        googledriveLayout.addView(googledriveLabelLayout);


        // GOOGLE CLASSROOM
        final LinearLayout gclassLayout = new LinearLayout(this);
        gclassLayout.setOrientation(LinearLayout.HORIZONTAL);
        gclassLayout.setGravity(Gravity.CENTER_VERTICAL);
        gclassLayout.setClickable(true);
        gclassLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbSize));
        gclassLayout.setBackgroundResource(typeValue.resourceId);

        // Labels
        LinearLayout gclassLabelLayout = new LinearLayout(this);
        gclassLabelLayout.setGravity(Gravity.CENTER_VERTICAL);
        gclassLabelLayout.setOrientation(LinearLayout.VERTICAL);
        gclassLabelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView gclassMainText = new TextView(this);
        gclassMainText.setPadding(spacing * 2, 0, spacing, 0);
        gclassMainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 3);
        // The title is a literal string, not a resource, so it reads the same in every locale.
        gclassMainText.setText("Google Classroom");
        TextView gclassSubText = new TextView(this);
        gclassSubText.setPadding(spacing * 2, 0, spacing, 0);
        gclassSubText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 1);
        gclassSubText.setText(getString(R.string.settings_google_classroom_sub2));
        gclassSubText.setTextColor(Color.rgb(120, 120, 120));
        // Circle Icon
        Drawable gclassIcon = getDrawable(R.drawable.gclassroom);
        gclassIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap dummyBitmap7 = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas dummyCanvas7 = new Canvas(dummyBitmap7);
        dummyCanvas7.drawColor(Color.rgb(26, 193, 66)); //Pick any color
        gclassIcon.setBounds(spacing * 3 / 2, spacing * 3 / 2, imageSize - spacing * 3 / 2, imageSize - spacing * 3 / 2);
        gclassIcon.draw(dummyCanvas7);
        RoundedBitmapDrawable gclassIconRound = RoundedBitmapDrawableFactory.create(this.getResources(), dummyBitmap7);
        gclassIconRound.setCircular(true);
        ImageView gclassIconView = new ImageView(this);
        gclassIconView.setImageDrawable(gclassIconRound);
        gclassIconView.setPadding(spacing * 6, spacing, spacing * 2, spacing);

        // Opens the Classroom settings and forwards scale and deviceType.
        gclassLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsMain.this, SettingsGoogleClassroom.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                SettingsMain.this.startActivity(intent);
            }
        });

        gclassLabelLayout.addView(gclassMainText);
        gclassLabelLayout.addView(gclassSubText);
        gclassLayout.addView(gclassIconView);
        gclassLayout.addView(gclassLabelLayout);



        // BULK EMAIL
        final LinearLayout emailLayout = new LinearLayout(this);
        emailLayout.setOrientation(LinearLayout.HORIZONTAL);
        emailLayout.setGravity(Gravity.CENTER_VERTICAL);
        emailLayout.setClickable(true);
        emailLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbSize));
        emailLayout.setBackgroundResource(typeValue.resourceId);
        // Circle Icon
        Drawable emailIcon = getDrawable(R.drawable.email);
        // The bulk email row uses the same recipe with a blue disc.
        emailIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap dummyBitmap10 = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas dummyCanvas10 = new Canvas(dummyBitmap10);
        dummyCanvas10.drawColor(Color.rgb(23, 90, 226)); //Pick any color
        emailIcon.setBounds(spacing * 3 / 2, spacing * 3 / 2, imageSize - spacing * 3 / 2, imageSize - spacing * 3 / 2);
        emailIcon.draw(dummyCanvas10);
        RoundedBitmapDrawable emailIconRound = RoundedBitmapDrawableFactory.create(this.getResources(), dummyBitmap10);
        emailIconRound.setCircular(true);
        ImageView emailIconView = new ImageView(this);
        emailIconView.setImageDrawable(emailIconRound);
        emailIconView.setPadding(spacing * 6, spacing, spacing * 2, spacing);
        // Labels
        LinearLayout emailLabelLayout = new LinearLayout(this);
        emailLabelLayout.setGravity(Gravity.CENTER_VERTICAL);
        emailLabelLayout.setOrientation(LinearLayout.VERTICAL);
        emailLabelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView emailMainText = new TextView(this);
        emailMainText.setPadding(spacing * 2, 0, spacing, 0);
        emailMainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 3);
        emailMainText.setText(getString(R.string.settings_bulk_email_main));
        TextView emailSubText = new TextView(this);
        emailSubText.setPadding(spacing * 2, 0, spacing, 0);
        emailSubText.setTextColor(Color.rgb(120, 120, 120));
        emailSubText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 1);
        emailSubText.setText(getString(R.string.settings_bulk_email_sub));

        // Opens the bulk email options and forwards scale and deviceType.
        emailLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsMain.this, SettingsBulkEmailOptions.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                SettingsMain.this.startActivity(intent);
            }
        });

        emailLabelLayout.addView(emailMainText);
        emailLabelLayout.addView(emailSubText);
        emailLayout.addView(emailIconView);
        emailLayout.addView(emailLabelLayout);



        // OTHER APPS
        final LinearLayout otherLayout = new LinearLayout(this);
        otherLayout.setOrientation(LinearLayout.HORIZONTAL);
        otherLayout.setGravity(Gravity.CENTER_VERTICAL);
        otherLayout.setClickable(true);
        // This row keeps MATCH_PARENT width in both layouts, because nothing later replaces its
        // params.
        otherLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbSize));
        otherLayout.setBackgroundResource(typeValue.resourceId);
        // Circle Icon
        Drawable otherIcon = getDrawable(R.drawable.app);
        otherIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        Bitmap dummyBitmap9 = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas dummyCanvas9 = new Canvas(dummyBitmap9);
        dummyCanvas9.drawColor(Color.rgb(177, 42, 224)); //Pick any color
        otherIcon.setBounds(spacing * 3 / 2, spacing * 3 / 2, imageSize - spacing * 3 / 2, imageSize - spacing * 3 / 2);
        otherIcon.draw(dummyCanvas9);
        RoundedBitmapDrawable otherIconRound = RoundedBitmapDrawableFactory.create(this.getResources(), dummyBitmap9);
        otherIconRound.setCircular(true);
        ImageView otherIconView = new ImageView(this);
        otherIconView.setImageDrawable(otherIconRound);
        otherIconView.setPadding(spacing * 6, spacing, spacing * 2, spacing);
        // Labels
        LinearLayout otherLabelLayout = new LinearLayout(this);
        otherLabelLayout.setGravity(Gravity.CENTER_VERTICAL);
        otherLabelLayout.setOrientation(LinearLayout.VERTICAL);
        otherLabelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView otherMainText = new TextView(this);
        otherMainText.setPadding(spacing * 2, 0, spacing, 0);
        otherMainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 3);
        otherMainText.setText(getString(R.string.settings_another_app_main));
        TextView otherSubText = new TextView(this);
        otherSubText.setPadding(spacing * 2, 0, spacing, 0);
        otherSubText.setTextColor(Color.rgb(120, 120, 120));
        otherSubText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 1);
        otherSubText.setText(getString(R.string.settings_another_app_sub));

        // Forwards market and deviceType, but not scale, unlike the other rows.
        otherLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsMain.this, OtherApps.class);
                intent.putExtra("market", market);
                intent.putExtra("deviceType", deviceType);
                SettingsMain.this.startActivity(intent);
            }
        });

        otherLabelLayout.addView(otherMainText);
        otherLabelLayout.addView(otherSubText);
        otherLayout.addView(otherIconView);
        otherLayout.addView(otherLabelLayout);

        // Update colors
        inappMainText.setTextColor(ContextCompat.getColor(this, R.color.text));
        // Runs after every row exists so that all titles share R.color.text. Any color set earlier
        // on a title, such as the security title's grey, is overridden.
        backupMainText.setTextColor(ContextCompat.getColor(this, R.color.text));
        displayMainText.setTextColor(ContextCompat.getColor(this, R.color.text));
        quicknotesMainText.setTextColor(ContextCompat.getColor(this, R.color.text));
        securityMainText.setTextColor(ContextCompat.getColor(this, R.color.text));
        backupMainText.setTextColor(ContextCompat.getColor(this, R.color.text));
        googledriveMainText.setTextColor(ContextCompat.getColor(this, R.color.text));
        gclassMainText.setTextColor(ContextCompat.getColor(this, R.color.text));
        emailMainText.setTextColor(ContextCompat.getColor(this, R.color.text));
        otherMainText.setTextColor(ContextCompat.getColor(this, R.color.text));

        // Support code for tile layout
        LinearLayout mainOptionsLay = new LinearLayout(this);

        // mainOptionsLay holds either the tiles or the bare rows, and it is the only child of
        // mainScreenLay.
        mainOptionsLay.setOrientation(LinearLayout.VERTICAL);
        // From 600 dp up, the container is fixed at 600 dp wide, enough for two 300 dp rows side
        // by side, and it stops clipping so tile shadows can extend past its bounds. A width of
        // exactly 600 dp gets this fixed width but still uses the list branch, because the next
        // test is > 600.
        if (screenWidthDp >= 600) {
            mainOptionsLay.setLayoutParams(new LinearLayout.LayoutParams((int) (600 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
            mainOptionsLay.setClipToPadding(false);
            mainOptionsLay.setClipChildren(false);
        }

        // Scratch references reused for each tile's heading and lines. Each assignment creates a
        // fresh view, so no view is added twice.
        TextView txtTemp;
        LinearLayout tempLay1;
        LinearLayout tempLay2;

        if (screenWidthDp > 600) {
            // The heading indent of six spacings matches the icon discs' left padding, so headings
            // line up with the discs. tileWidth is 300 dp, which is 600 px at scale 2.0.
            final int textPadding = 6 * spacing;
            final int tileWidth = (int) (300 * scale);

            // IN-APP PURCHASE TILE
            LinearLayout inappTile = new LinearLayout(this);
            inappTile.setOrientation(LinearLayout.VERTICAL);
            inappTile.setBackgroundResource(R.drawable.tile_background2);
            // Tints the card background with R.color.tile. Elevation is given in pixels, so 10
            // casts the same pixel-sized shadow at every density.
            inappTile.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.tile), PorterDuff.Mode.MULTIPLY);
            inappTile.setElevation(10);
            inappTile.addView(inappLayout);
            // The params are replaced after the row is added, so the row is one tile width instead
            // of full width. The new params take effect at the next layout pass.
            inappLayout.setLayoutParams(new LinearLayout.LayoutParams(tileWidth, thumbSize));


            // INTERNAL TILE
            LinearLayout internalTile = new LinearLayout(this);
            internalTile.setOrientation(LinearLayout.VERTICAL);
            internalTile.setBackgroundResource(R.drawable.tile_background2);
            internalTile.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.tile), PorterDuff.Mode.MULTIPLY);
            internalTile.setElevation(10);

            txtTemp = new TextView(this);
            txtTemp.setText(getString(R.string.settings_main_internal_tile_title));
            txtTemp.setTypeface(null, Typeface.BOLD);
            txtTemp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            txtTemp.setTextColor(ContextCompat.getColor(this, R.color.black));
            txtTemp.setPadding(textPadding, spacing * 2, spacing, spacing * 2);

            tempLay1 = new LinearLayout(this);
            tempLay1.setOrientation(LinearLayout.HORIZONTAL);

            // The backup row is fixed at tileWidth, and the security row beside it fills the rest
            // of the line.
            backupLayout.setLayoutParams(new LinearLayout.LayoutParams(tileWidth, thumbSize));
            tempLay1.addView(backupLayout);
            tempLay1.addView(securityLayout);

            internalTile.addView(txtTemp);
            internalTile.addView(tempLay1);


            // APPEARANCE TILE
            LinearLayout appearanceTile = new LinearLayout(this);
            appearanceTile.setOrientation(LinearLayout.VERTICAL);
            appearanceTile.setBackgroundResource(R.drawable.tile_background2);
            appearanceTile.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.tile), PorterDuff.Mode.MULTIPLY);
            appearanceTile.setElevation(10);

            txtTemp = new TextView(this);
            txtTemp.setText(getString(R.string.settings_main_appearance_tile_title));
            txtTemp.setTypeface(null, Typeface.BOLD);
            txtTemp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            txtTemp.setTextColor(ContextCompat.getColor(this, R.color.black));
            txtTemp.setPadding(textPadding, spacing * 2, spacing, spacing * 2);

            tempLay1 = new LinearLayout(this);
            tempLay1.setOrientation(LinearLayout.HORIZONTAL);

            // The display row is fixed at tileWidth, and the quick notes row fills the rest of the
            // line.
            displayLayout.setLayoutParams(new LinearLayout.LayoutParams(tileWidth, thumbSize));
            tempLay1.addView(displayLayout);
            tempLay1.addView(quicknotesLayout);

            appearanceTile.addView(txtTemp);
            appearanceTile.addView(tempLay1);


            // EXTERNAL TILE
            LinearLayout externalTile = new LinearLayout(this);
            externalTile.setOrientation(LinearLayout.VERTICAL);
            externalTile.setBackgroundResource(R.drawable.tile_background2);
            externalTile.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.tile), PorterDuff.Mode.MULTIPLY);
            externalTile.setElevation(10);

            txtTemp = new TextView(this);
            txtTemp.setText(getString(R.string.settings_main_external_tile_title));
            txtTemp.setTypeface(null, Typeface.BOLD);
            txtTemp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            txtTemp.setTextColor(ContextCompat.getColor(this, R.color.black));
            txtTemp.setPadding(textPadding, spacing * 2, spacing, spacing * 2);

            tempLay1 = new LinearLayout(this);
            tempLay1.setOrientation(LinearLayout.HORIZONTAL);

            // Email and Classroom share the first line; Drive sits alone on the second.
            emailLayout.setLayoutParams(new LinearLayout.LayoutParams(tileWidth, thumbSize));
            tempLay1.addView(emailLayout);
            tempLay1.addView(gclassLayout);

            tempLay2 = new LinearLayout(this);
            tempLay2.setOrientation(LinearLayout.HORIZONTAL);

            googledriveLayout.setLayoutParams(new LinearLayout.LayoutParams(tileWidth, thumbSize));
            tempLay2.addView(googledriveLayout);

            externalTile.addView(txtTemp);
            // The Email and Classroom line is added only when Play services reports success. The
            // Drive line is always added.
            if (isPlayServicesAvailable()) {
                externalTile.addView(tempLay1);
            }
            externalTile.addView(tempLay2);


            // OTHER APPS TILE
            LinearLayout otherTile = new LinearLayout(this);
            otherTile.setOrientation(LinearLayout.VERTICAL);
            otherTile.setBackgroundResource(R.drawable.tile_background2);
            otherTile.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.tile), PorterDuff.Mode.MULTIPLY);
            otherTile.setElevation(10);

            txtTemp = new TextView(this);
            txtTemp.setText(getString(R.string.settings_main_other_tile_title));
            txtTemp.setTypeface(null, Typeface.BOLD);
            txtTemp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            txtTemp.setTextColor(ContextCompat.getColor(this, R.color.black));
            txtTemp.setPadding(textPadding, spacing * 2, spacing, spacing * 2);

            tempLay1 = new LinearLayout(this);
            tempLay1.setOrientation(LinearLayout.HORIZONTAL);
            // The other-apps row keeps its full-width params, so it spans the whole tile line.
            tempLay1.addView(otherLayout);

            otherTile.addView(txtTemp);
            otherTile.addView(tempLay1);



            // In-App Purchase Tile
            txtTemp = new TextView(this);  // Fake div
            // An empty TextView at text size 6 acts as a vertical gap before each tile.
            // setTextSize(float) uses sp units, so the gap follows the user's font scale.
            txtTemp.setText("");
            txtTemp.setTextSize(6);
            mainOptionsLay.addView(txtTemp);
            mainOptionsLay.addView(inappTile);

            // Internal Tile
            txtTemp = new TextView(this);  // Fake div
            txtTemp.setText("");
            txtTemp.setTextSize(6);
            mainOptionsLay.addView(txtTemp);
            mainOptionsLay.addView(internalTile);

            // Appearance Tile
            txtTemp = new TextView(this);  // Fake div
            txtTemp.setText("");
            txtTemp.setTextSize(6);
            mainOptionsLay.addView(txtTemp);
            mainOptionsLay.addView(appearanceTile);

            // External Tile
            txtTemp = new TextView(this);  // Fake div
            txtTemp.setText("");
            txtTemp.setTextSize(6);
            mainOptionsLay.addView(txtTemp);
            mainOptionsLay.addView(externalTile);

            // Other Apps Tile
            txtTemp = new TextView(this);  // Fake div
            txtTemp.setText("");
            txtTemp.setTextSize(6);
            mainOptionsLay.addView(txtTemp);
            mainOptionsLay.addView(otherTile);

            // Bottom spacing
            txtTemp = new TextView(this);  // Fake div
            txtTemp.setText("");
            // A larger 20 sp gap after the last tile leaves room at the bottom of the scroll area.
            txtTemp.setTextSize(20);
            mainOptionsLay.addView(txtTemp);
        } // END Tablet mode-specific code
        else {
            // Content for smaller screens

            mainOptionsLay.addView(inappLayout);
            // List layout: the rows are stacked in a fixed order and keep the full-width params
            // they were built with.
            mainOptionsLay.addView(backupLayout);
            mainOptionsLay.addView(displayLayout);
            mainOptionsLay.addView(quicknotesLayout);
            // The security row is hidden only when market equals "Amazon" exactly. equals is
            // case-sensitive and would throw if market were null.
            if (!market.equals("Amazon")) {
                mainOptionsLay.addView(securityLayout);
            }

            // Classroom comes before email here, while the tile layout puts email first. Both rows
            // are added only when Play services reports success.
            if (isPlayServicesAvailable()) {
                mainOptionsLay.addView(gclassLayout);
                mainOptionsLay.addView(emailLayout);
            }
            mainOptionsLay.addView(googledriveLayout);
            mainOptionsLay.addView(otherLayout);
        }


        // Screen-finishing code
        LinearLayout mainScreenLay = new LinearLayout(this);
        mainScreenLay.setOrientation(LinearLayout.VERTICAL);
        // Centers mainOptionsLay horizontally, so the 600 dp tile column sits in the middle of
        // wide screens.
        mainScreenLay.setGravity(Gravity.CENTER_HORIZONTAL);
        mainScreenLay.setPadding(spacing, spacing, spacing, spacing);
        mainScreenLay.setClipToPadding(false);
        // Clipping is turned off on both the padding and the children so elevated tile shadows are
        // not cut off at this container's edge.
        mainScreenLay.setClipChildren(false);
        mainScreenLay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mainScreenLay.addView(mainOptionsLay);


        ScrollView scrollMain = new ScrollView (this);
        // fillViewport stretches the content to at least the visible height when the options are
        // shorter than the screen.
        scrollMain.setFillViewport(true);
        scrollMain.addView(mainScreenLay);
        rootLayout.addView(scrollMain);
        // The content view is set only once, after the whole tree, toolbar included, has been
        // built.
        setContentView(rootLayout);
    } // End onCreate()


    //// Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty, menu);
        // Returning true makes the inflated menu show in the toolbar.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives here as android.R.id.home because the toolbar was set as the
        // support action bar.
        int id = item.getItemId();

        // Take action when back button clicked
        if(id == android.R.id.home){
            // Closing the activity returns the user to whatever launched it. The item is still
            // passed to super afterwards, and super's result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
} // End Activity Class
