/*
 * Lets the user turn fingerprint unlock on or off, storing the choice as the boolean
 * "useFingerPrint" in the "UserDB" preferences. onCreate loads the stored value into the switch
 * and calls BiometricManager.canAuthenticate() once to decide which of the message, the switch row
 * and the enable-fingerprint link are shown. The switch position is saved only when the user
 * leaves through the back button or the toolbar home button, so toggling by itself saves nothing.
 */
package com.apps.ips.teachernotes3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Expects "scale" and "deviceType" extras in the launching intent; onCreate dereferences both
 * without null checks.
 */
public class SettingsSecurity extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Initial switch state read from preferences; false when the key has never been saved.
     */
    boolean useFingerPrint;
    boolean verified = false;

    int prefsMode = Context.MODE_PRIVATE;
    float scale;
    int dpUnit;

    String deviceType;
    /**
     * Its checked state is the only value written back to preferences.
     */
    SwitchCompat fingerprintToggle;
    BiometricManager biometricManager;

    /**
     * Saves the switch position, then finishes without calling super; commit() blocks until the
     * write completes, and its success result is ignored.
     */
    @Override
    public void onBackPressed() {
        if (fingerprintToggle.isChecked()) {
            prefsEditor.putBoolean("useFingerPrint", true);
        } else {
            prefsEditor.putBoolean("useFingerPrint", false);
        }
        prefsEditor.commit();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        biometricManager = BiometricManager.from(this);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        scale         = extras.getFloat("scale");
        deviceType    = extras.getString("deviceType");

        useFingerPrint = prefs.getBoolean("useFingerPrint",false);

        dpUnit      = (int)(5 * scale);

        // Only the two tablet device types keep free rotation; all other values lock portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            // set the screen to portrait
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));

        Toolbar toolBar = new Toolbar(this);
        toolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorBlack));
        toolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));

        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.security));

        rootLayout.addView(toolBar);

        // edge to edge: push the toolbar below the top inset
        ViewCompat.setOnApplyWindowInsetsListener(toolBar, (v, windowInsets) -> {
            // Pushes the toolbar below the status bar by setting its top margin to the inset
            // height.
            Insets statusBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = statusBarsInsets.top;
            v.setLayoutParams(params);
            return WindowInsetsCompat.CONSUMED;
        });

        TextView messageView = new TextView(this);
        messageView.setPadding(dpUnit*2,dpUnit*2,dpUnit*2,dpUnit*2);
        messageView.setTextSize(16);
        messageView.setTextColor(ContextCompat.getColor(this, R.color.textColorBlack));
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.addView(messageView);

        LinearLayout fingerprintUnlockLayout = new LinearLayout(this);
        fingerprintUnlockLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView fingerprintLabel = new TextView(this);
        fingerprintLabel.setText(getString(R.string.fingerprintUnlock));
        fingerprintLabel.setTextSize(17);
        fingerprintLabel.setTextColor(ContextCompat.getColor(this, R.color.textColorBlack));
        fingerprintLabel.setWidth(600);
        fingerprintLabel.setPadding(dpUnit*2,dpUnit*2,dpUnit*2,dpUnit*2);

        fingerprintToggle = new SwitchCompat(this);
        fingerprintToggle.setChecked(useFingerPrint);

        fingerprintUnlockLayout.addView(fingerprintLabel);
        fingerprintUnlockLayout.addView(fingerprintToggle);

        rootLayout.addView(fingerprintUnlockLayout);

        TextView enableFingerPrintLabel = new TextView(this);
        enableFingerPrintLabel.setText(getString(R.string.enableFingerprint));
        enableFingerPrintLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        enableFingerPrintLabel.setTextSize(20);
        enableFingerPrintLabel.setTextColor(ContextCompat.getColor(this, R.color.buttonColor));
        enableFingerPrintLabel.setPadding(dpUnit*2,dpUnit*2,dpUnit*2,dpUnit*2);
        // Opens the system security settings so the user can enroll a fingerprint, with request
        // code 0.
        enableFingerPrintLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                startActivityForResult(intent, 0);
            }
        });

        rootLayout.addView(enableFingerPrintLabel);

        // Picks the visible views: success hides the enable link; no enrolled biometrics hides the
        // switch row but keeps the link; no hardware hides both. Any other result leaves every
        // view shown and the message empty.
        int canAuthenticate = biometricManager.canAuthenticate();
        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            messageView.setText(getString(R.string.authenticateSuccess));
            enableFingerPrintLabel.setVisibility(View.GONE);
        } else if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            messageView.setText(getString(R.string.enrollError));
            fingerprintUnlockLayout.setVisibility(View.GONE);
        } else if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
            messageView.setText(getString(R.string.notPossible));
            fingerprintUnlockLayout.setVisibility(View.GONE);
            enableFingerPrintLabel.setVisibility(View.GONE);
        }

        setContentView(rootLayout);
    }

    /**
     * Returning true makes the inflated menu appear in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_file_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home saves the switch exactly as onBackPressed does and finishes; the item is still
        // passed to super afterwards.
        if (id == android.R.id.home) {

            if (fingerprintToggle.isChecked()) {
                prefsEditor.putBoolean("useFingerPrint", true);
            } else {
                prefsEditor.putBoolean("useFingerPrint", false);
            }

            prefsEditor.commit();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
