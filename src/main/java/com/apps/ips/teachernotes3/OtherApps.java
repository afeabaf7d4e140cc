/*
 * Builds a scrolling list of the maker's other apps from two string-array resources and opens a
 * store page for the tapped one. Each row pairs a name with the package name at the same index,
 * and its click listener holds that package name. openStorePage turns the package name into a link
 * for the market the caller passed in and hands it to the system with a view intent.
 */
package com.apps.ips.teachernotes3;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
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
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Lists the maker's other apps (R.array.other_app_names, with their package names in
 * R.array.other_app_ids). Tapping one opens its store page for the market, with the same links as
 * "rate app" in TeacherNotes.
 */
public class OtherApps extends AppCompatActivity {

    /**
     * Store the app was installed from; only "Google", "Amazon" and "SS" produce a link.
     */
    String market;
    String deviceType;
    float scale;
    /**
     * Five density-independent pixels in screen pixels, the base unit of all padding; at density 2
     * it is 10.
     */
    int dpUnit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        market = extras.getString("market");
        deviceType = extras.getString("deviceType");

        // Callers pass no scale, so the screen density is read here.
        scale = getResources().getDisplayMetrics().density;
        dpUnit = (int) (5 * scale);

        // Only the two tablet device types keep free rotation.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            // set the screen to portrait
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The theme's selectable background gives each row the platform's touch feedback.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));

        Toolbar toolBar = new Toolbar(this);
        toolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorBlack));
        toolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));

        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.settings_another_app_main));

        rootLayout.addView(toolBar);

        // edge to edge: push the toolbar below the top inset
        ViewCompat.setOnApplyWindowInsetsListener(toolBar, (v, windowInsets) -> {
            Insets statusBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = statusBarsInsets.top;
            v.setLayoutParams(params);
            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout appList = new LinearLayout(this);
        appList.setOrientation(LinearLayout.VERTICAL);
        appList.setPadding(dpUnit * 2, dpUnit * 2, dpUnit * 2, dpUnit * 2);

        String[] appNames = getResources().getStringArray(R.array.other_app_names);
        // Ids are read at the names' index, so this array needs at least as many entries as the
        // name array.
        final String[] appIds = getResources().getStringArray(R.array.other_app_ids);
        // 48 dp in pixels, 96 px at density 2.
        int iconSize = (int) (48 * scale);
        for (int i = 0; i < appNames.length; i++) {
            // Each row's listener holds its own copy, so each row opens its own app.
            final String appId = appIds[i];

            LinearLayout appRow = new LinearLayout(this);
            appRow.setOrientation(LinearLayout.HORIZONTAL);
            appRow.setGravity(Gravity.CENTER_VERTICAL);
            appRow.setPadding(dpUnit * 2, dpUnit * 2, dpUnit * 2, dpUnit * 2);
            // Being clickable with the selectable background makes the whole row react to taps.
            appRow.setClickable(true);
            appRow.setBackgroundResource(outValue.resourceId);

            ImageView appIcon = new ImageView(this);
            // Every row shows the same generic icon.
            appIcon.setImageResource(R.drawable.app);
            appIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));

            TextView appName = new TextView(this);
            appName.setText(appNames[i]);
            // SP units let the name follow the user's font-size setting.
            appName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            appName.setTextColor(ContextCompat.getColor(this, R.color.textColorBlack));
            appName.setPadding(dpUnit * 3, 0, dpUnit, 0);

            appRow.addView(appIcon);
            appRow.addView(appName);
            appRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openStorePage(appId);
                }
            });
            appList.addView(appRow);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(appList);
        rootLayout.addView(scroll);

        setContentView(rootLayout);
    }

    /**
     * For any market other than these three the link stays the empty URI, as in "rate app".
     */
    public void openStorePage(String appId) {
        Uri uri = Uri.parse("");

        // The market strings differ, so of these separate checks at most one sets the link.
        if (market.equals("Google"))
            uri = Uri.parse("market://details?id=" + appId);
        if (market.equals("Amazon"))
            uri = Uri.parse("amzn://apps/android?p=" + appId);
        if (market.equals("SS"))
            uri = Uri.parse("samsungapps://ProductDetail/" + appId);

        // The link goes to whichever installed app handles its scheme.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
