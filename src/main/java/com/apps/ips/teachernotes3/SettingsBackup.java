/*
 * Backs up and restores the app's stored data by hand. The button has NotesBackup write a
 * timestamped file into UserBackup under the app's external files directory, refreshes the list
 * and then hands the file to the Dropbox or Drive upload task. The list shows the files of
 * UserBackup and AutoBackup under bold headers. Each row opens a confirmation that passes the
 * file's path to NotesBackup.restoreBackup. All views are built in code, and fileList is the one
 * container that listBackups clears and refills.
 */
package com.apps.ips.teachernotes3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import app.notes.NotesBackup;

/**
 * Manual backup screen. "Back up now" writes the "UserDB" data into UserBackup and uploads it to the
 * linked Dropbox or Drive account as the automatic backup does. The files in UserBackup and
 * AutoBackup are listed, and tapping one restores it after a confirmation.
 */
public class SettingsBackup extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Mode for opening the "UserDB" preferences, private to this app.
     */
    int prefsMode = Context.MODE_PRIVATE;

    float scale;
    int dpUnit;
    String deviceType;

    /**
     * Resolved once in onCreate before listBackups runs, and reused for every file row's touch
     * feedback.
     */
    TypedValue outValue;
    /**
     * Filled by listBackups, which needs it to exist already.
     */
    LinearLayout fileList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        // The caller must pass scale; a missing float extra reads as 0 and leaves every padding at
        // 0.
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");

        // Scale 2 gives 10 px.
        dpUnit = (int) (5 * scale);

        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            // set the screen to portrait
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        outValue = new TypedValue();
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
        getSupportActionBar().setTitle(getString(R.string.title_activity_settings_backup));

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

        TextView backupButton = new TextView(this);
        backupButton.setText(getString(R.string.backup_now));
        backupButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        backupButton.setGravity(Gravity.CENTER);
        backupButton.setPadding(dpUnit * 4, dpUnit * 2, dpUnit * 4, dpUnit * 2);
        backupButton.setBackgroundResource(R.drawable.rounded_corner_white);
        // Multiplying the white rounded shape by the button colour tints it to that colour while
        // it keeps its rounded corners.
        backupButton.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.buttonColor), PorterDuff.Mode.MULTIPLY);
        backupButton.setTextColor(Color.WHITE);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backupNow();
            }
        });
        // Wrap-content size, centred horizontally, keeps the button as wide as its text.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonParams.setMargins(dpUnit * 4, dpUnit * 4, dpUnit * 4, dpUnit * 2);
        backupButton.setLayoutParams(buttonParams);
        rootLayout.addView(backupButton);

        TextView restoreHint = new TextView(this);
        restoreHint.setText(getString(R.string.backup_tap_to_restore));
        restoreHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        restoreHint.setTextColor(ContextCompat.getColor(this, R.color.textColorBlack));
        restoreHint.setPadding(dpUnit * 4, dpUnit * 2, dpUnit * 4, dpUnit);
        rootLayout.addView(restoreHint);

        fileList = new LinearLayout(this);
        fileList.setOrientation(LinearLayout.VERTICAL);
        fileList.setPadding(dpUnit * 4, 0, dpUnit * 4, dpUnit * 4);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(fileList);
        rootLayout.addView(scroll);

        // Filling the list needs only fileList and outValue, both ready here, so it can run before
        // setContentView.
        listBackups();

        setContentView(rootLayout);
    }

    /**
     * Writes a backup named by date and time into UserBackup, lists it and uploads it.
     */
    public void backupNow() {
        // The pattern gives a four-digit year, a short month name in the device language, the day
        // and a 24-hour time with hyphens in place of colons, so names differ from second to
        // second and contain no colon.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd_HH-mm-ss", Locale.getDefault());
        String backupName = "TeacherNotes_Backup_" + sdf.format(new Date(System.currentTimeMillis())) + ".txt";

        // The list is rebuilt after the write call, so the new file, once present, appears as the
        // newest entry.
        new NotesBackup().writeBackup(this, getExternalFilesDir(null) + "/UserBackup/" + backupName);
        listBackups();
        // Upload comes last and gets only the file name; the upload tasks receive the folder name
        // separately.
        uploadBackup(backupName);
    }

    /**
     * The same choice as the automatic backup in TeacherNotes.onPause: a stored Dropbox credential
     * comes first, then a Drive account on the device. With neither linked nothing is uploaded.
     */
    public void uploadBackup(String backupName) {
        // The credential is stored as JSON text; null means no Dropbox link.
        String dropboxToken = prefs.getString("dropboxCredential", null);
        if (dropboxToken != null) {
            try {
                // If the text cannot be parsed, the error is logged and nothing is uploaded; Drive
                // is not tried in that case either.
                DbxCredential dropboxCredential = DbxCredential.Reader.readFully(dropboxToken);
                DbxClientV2 dropboxClient = new DbxClientV2(new DbxRequestConfig("TeacherNotes3"), dropboxCredential);
                new TeacherNotes.DropboxUploadTask(this, "UserBackup", backupName, dropboxClient, dropboxCredential, prefsEditor).execute(new String[]{"hi", null, null});
            } catch (JsonReadException e) {
                e.printStackTrace();
            }
        } else {
            String googleAccount = prefs.getString("driveAccountName", null);
            if (googleAccount != null) {
                // The credential asks only for Drive's app-data scope, with exponential back-off
                // on retries.
                GoogleAccountCredential driveCredential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Collections.singletonList(DriveScopes.DRIVE_APPDATA))
                        .setBackOff(new ExponentialBackOff());
                driveCredential.setSelectedAccountName(googleAccount);
                // getSelectedAccount is null when no account of that name is on the device, and
                // then nothing is uploaded.
                if (driveCredential.getSelectedAccount() != null) {
                    Drive driveService = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), driveCredential)
                            .setApplicationName(getString(R.string.app_name))
                            .build();
                    new TeacherNotes.DriveUploadTask(this, "UserBackup", backupName, driveService).execute(new String[]{"hi", null, null});
                }
            }
        }
    }

    /**
     * Rebuilds the list: the UserBackup files, then the AutoBackup files, newest first.
     */
    public void listBackups() {
        // Clearing first keeps a repeated call from listing files twice.
        fileList.removeAllViews();
        addFolder("UserBackup", getString(R.string.backup_user_folder));
        addFolder("AutoBackup", getString(R.string.backup_auto_folder));
    }

    void addFolder(String folder, String title) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTypeface(null, Typeface.BOLD);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        header.setTextColor(ContextCompat.getColor(this, R.color.textColorBlack));
        header.setPadding(0, dpUnit * 3, 0, dpUnit);
        fileList.addView(header);

        // TeacherNotes creates both folders when it starts.
        File[] files = new File(getExternalFilesDir(null), folder).listFiles();
        // Comparing b to a sorts by modification time descending, so the newest backup comes
        // first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // Final so each row's listener keeps its own file.
        for (final File file : files) {
            TextView fileRow = new TextView(this);
            fileRow.setText(file.getName());
            fileRow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // File rows use the button colour to show they can be tapped.
            fileRow.setTextColor(ContextCompat.getColor(this, R.color.buttonColor));
            fileRow.setPadding(dpUnit * 2, dpUnit * 2, dpUnit * 2, dpUnit * 2);
            fileRow.setBackgroundResource(outValue.resourceId);
            fileRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmRestore(file);
                }
            });
            fileList.addView(fileRow);
        }
    }

    /**
     * Restoring replaces every stored class, student and note, so it is confirmed first. An
     * unknown or missing file is refused by NotesBackup with its own message.
     */
    public void confirmRestore(final File file) {
        // The restore runs only from the positive button; cancel just closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.backup_restore_title));
        // The file name fills the placeholder in the message string.
        alert.setMessage(getString(R.string.backup_restore_msg, file.getName()));
        alert.setPositiveButton(getString(R.string.backup_restore), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Receives the path of the tapped file, from either folder.
                new NotesBackup().restoreBackup(SettingsBackup.this, file.getPath());
            }
        });
        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.create().show();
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
