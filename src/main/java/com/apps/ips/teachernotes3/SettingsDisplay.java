/*
 * Builds a settings screen entirely in code, with a toggle for how student names are ordered and a
 * link to the quick-notes settings. Sizes come from the "scale" extra the caller passes. The name
 * order is read from the "UserDB" preferences at start and flipped only in memory by taps on the
 * toggle. It is written back when the user leaves with back or the Up button. updateSortLabel
 * draws the current nameOrder into sortToggle, so it can only run once sortToggle exists.
 */
package com.apps.ips.teachernotes3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class SettingsDisplay extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * Opened in onCreate; the single editor is kept and reused by every saveSettings call.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int prefsMode = Context.MODE_PRIVATE;

    String deviceType;
    int screenWidth;
    int screenHeight;

    float scale;
    int textSizeBase;
    int spacing;

    int currentPeriod;

    boolean nameOrder;

    int widthDp;

    TextView sortToggle;

    /**
     * Persists only nameOrder. commit writes synchronously, so the value is stored before the
     * caller goes on to finish().
     */
    public void saveSettings()
    {
      prefsEditor.putBoolean("nameOrder", nameOrder);
      prefsEditor.commit();
    }

    /**
     * false shows "last, first" with a comma; true shows "first last" with a space.
     */
    public void updateSortLabel()
    {
        if(nameOrder == false)
        {
            sortToggle.setText(getString(R.string.last_name) + ", " + getString(R.string.first_name));
        }
        else {
            sortToggle.setText(getString(R.string.first_name) + " " + getString(R.string.last_name));
        }
    }

    @Override
    public void onBackPressed()
    {
        // Saving must come before finish, since toggles are held only in the nameOrder field until
        // now; super is not called, so finish() alone closes the screen.
        saveSettings();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Resolves the theme's ripple/highlight background once; its resource id gives touch
        // feedback to both clickable texts below.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        // The activity needs extras: with none, getExtras returns null and the next line fails.
        Bundle bundle = getIntent().getExtras();
        scale = bundle.getFloat("scale");
        textSizeBase = 16;
        // The fallback is the field's own value, which is still null at this point.
        deviceType = bundle.getString("deviceType",deviceType);
        currentPeriod = bundle.getInt("currentPeriod");
        // Defaults to false, so a fresh install shows "last, first".
        nameOrder = prefs.getBoolean("nameOrder",false);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Pixel width divided by density gives dp; for example 1440 px at scale 3.5 gives 411 dp.
        widthDp = (int) (size.x / scale);

        // Base gap of 5 dp in pixels; at scale 2.0 this is 10 px, and the border uses twice that.
        spacing = (int) (5*scale);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.startPageMainText));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rootLayout.addView(toolbar);
        // Offset the toolbar by the top system inset
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            // Only the top status-bar inset is applied, as a margin; the listener replaces the
            // toolbar's default inset handling.
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            ViewGroup.MarginLayoutParams marginLP = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLP.topMargin = statusBars.top;
            view.setLayoutParams(marginLP);
            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout constrainer = new LinearLayout(this);
        constrainer.setOrientation(LinearLayout.VERTICAL);
        constrainer.setGravity(Gravity.CENTER_HORIZONTAL);
        constrainer.setPadding(spacing,spacing,spacing,spacing);

        // Caps the content column at 600 dp on wide screens; an 800 dp screen at scale 2.0 gets a
        // 1200 px column centred by rootLayout. Narrower screens keep the parent's default
        // full-width params.
        if(widthDp > 600)
        {
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams((int) (600 * scale), LinearLayout.LayoutParams.MATCH_PARENT);
            constrainer.setLayoutParams(lparams);
        }

        LinearLayout border = new LinearLayout(this);
        border.setOrientation(LinearLayout.VERTICAL);

        border.setBackgroundResource(R.drawable.program_border);
        // MULTIPLY tints the border drawable with the popup colour.
        border.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.popupColor), PorterDuff.Mode.MULTIPLY);
        border.setPadding(2*spacing,2*spacing,2*spacing,2*spacing);

        border.setElevation(5);
        // Lets the elevated border's shadow draw into the constrainer's padding instead of being
        // cut off.
        constrainer.setClipToPadding(false);

        //Sort names by
        LinearLayout sortSet = new LinearLayout(this);
        sortSet.setOrientation(LinearLayout.VERTICAL);

        TextView nameLabel = new TextView(this);
        nameLabel.setText(getString(R.string.sort_names_by));
        nameLabel.setGravity(Gravity.START);
        nameLabel.setTextColor(ContextCompat.getColor(this,R.color.startPageMainText));
        nameLabel.setPadding(spacing,spacing,0,0);
        nameLabel.setTextSize(textSizeBase+1);

        sortToggle = new TextView(this);
        sortToggle.setTextColor(ContextCompat.getColor(this, R.color.blue));
        sortToggle.setTextSize(textSizeBase+4);
        sortToggle.setBackgroundResource(outValue.resourceId);
        sortToggle.setPadding(4*spacing,spacing,spacing,spacing);
        sortToggle.setGravity(Gravity.CENTER);
        sortToggle.setTypeface(null,Typeface.BOLD);

        sortToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the setting in memory and redraws the label; nothing is saved until the
                // screen closes.
                if(nameOrder == true)
                {
                    nameOrder = false;
                }
                else {
                    nameOrder = true;
                }
                updateSortLabel();
            }
        });

        // Shows the value loaded from preferences before any tap.
        updateSortLabel();

        sortSet.addView(nameLabel);
        sortSet.addView(sortToggle);

        //Quick notes
        TextView quickNotesText = new TextView(this);
        quickNotesText.setText(getString(R.string.quick_notes));
        quickNotesText.setTextColor(ContextCompat.getColor(this, R.color.blue));
        quickNotesText.setTextSize(textSizeBase + 2);
        quickNotesText.setBackgroundResource(outValue.resourceId);
        quickNotesText.setPadding(spacing, 2 * spacing, spacing, spacing);

        quickNotesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the scale and deviceType this screen received.
                Intent intent = new Intent(SettingsDisplay.this, SettingsQuickNotes.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });

        border.addView(sortSet);
        border.addView(quickNotesText);
        constrainer.addView(border);
        rootLayout.addView(constrainer);

        setContentView(rootLayout);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_classes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up saves exactly like back; with no break, control leaves the switch and still
                // reaches super.
                saveSettings();
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
