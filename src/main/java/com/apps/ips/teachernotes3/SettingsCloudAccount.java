/*
 * Lets the user link a Dropbox account or a Google Drive account to the app, building its whole
 * screen in code with one switch per service. A stored link lives in the "UserDB" preferences: the
 * Dropbox credential as JSON under "dropboxCredential" and the Drive account under
 * "driveAccountName". onStart restores Drive from that name, and onResume restores Dropbox from
 * the JSON or finishes a just-completed Dropbox sign-in through connectDropbox. Checking either
 * switch clears the other service's link, so at most one stays linked. After linking, a background
 * task reads the account email, reports it to Purchases, and creates the app's backup folders in
 * that cloud store.
 */
package com.apps.ips.teachernotes3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.revenuecat.purchases.Purchases;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsCloudAccount extends AppCompatActivity implements EasyPermissions.PermissionCallbacks
{
    /**
     * With only the app-data scope granted, the Drive calls in DriveFolderTask can search and
     * create files only in the hidden appDataFolder space, which is why they name that space
     * explicitly.
     */
    private static final String[] DRIVE_SCOPES = new String[]{"https://www.googleapis.com/auth/drive.appdata"};
    
    /**
     * Density factor passed in by the launching screen; each size on this screen is a dp count
     * multiplied by it.
     */
    float scale;
    int paddingUnit;
    int screenWidth;
    int screenHeight;
    /**
     * Screen width in dp, for example 1080 px at scale 2.625 gives 411, which stays under the 600
     * dp cap used in onCreate.
     */
    int widthDp;
    /**
     * Only "ltablet" and "mtablet" keep free rotation; any other value locks the screen to
     * portrait.
     */
    String deviceType;

    DbxClientV2 dropboxClient;
    DbxCredential dropboxCredential;
    /**
     * A non-null value means Dropbox counts as linked; the Dropbox switch listener tests it to
     * choose between starting sign-in and unlinking.
     */
    String dropboxCredentialJson;

    Drive driveService;
    /**
     * Holds the selected Google account name, or null when Drive is unlinked; driveService is
     * rebuilt from it each time a name is set.
     */
    GoogleAccountCredential driveCredential;

    Switch dropboxSwitch;
    Switch driveSwitch;

    TextView dropboxStatusView;
    TextView driveStatusView;
    TextView dropboxLinkView;

    // Prefs
    SharedPreferences prefs;
    /**
     * One editor is shared by every method here, and each change is committed at once so a later
     * read of prefs sees it.
     */
    SharedPreferences.Editor prefsEditor;
    int prefsMode = Context.MODE_PRIVATE;

    // Drive API
    final HttpTransport httpTransport = new NetHttpTransport();
    /**
     * Transport and JSON factory are reused by every Drive.Builder call in this class.
     */
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    /**
     * Rerun by EasyPermissions when request 1003 is granted. With a stored account it applies the
     * name, sends it to Purchases as "$email" and builds the Drive service; otherwise it opens the
     * Google account picker, whose answer arrives in onActivityResult under request 1000.
     */
    @AfterPermissionGranted(1003)
    private void chooseAccount()
    {
        String accountName = prefs.getString("driveAccountName", null);
        if(accountName != null)
        {
            driveCredential.setSelectedAccountName(accountName);
            Map<String, String> attrs = new HashMap<>();
            attrs.put("$email", accountName);
            Purchases.getSharedInstance().setAttributes(attrs);

            driveService = new Drive.Builder(httpTransport, jsonFactory, driveCredential).setApplicationName(getString(R.string.app_name)).build();
        }
        else
        {
            Intent i = driveCredential.newChooseAccountIntent();
            startActivityForResult(i, 1000);
        }

    }

    /**
     * Picks up the result of the Dropbox sign-in started by the switch; Auth.getDbxCredential
     * gives null when no sign-in finished.
     */
    public void connectDropbox()
    {
        DbxCredential credential = Auth.getDbxCredential();
        if (credential != null)
        {
            dropboxCredential = credential;
            // The JSON field must be set before the switch is checked, because the switch listener
            // would otherwise see no link and start a second sign-in.
            dropboxCredentialJson = credential.toString();
            prefsEditor.putString("dropboxCredential", credential.toString()); // Save credentials for future API connections
            prefsEditor.commit();
            dropboxSwitch.setChecked(true);

            DbxRequestConfig requestConfig = new DbxRequestConfig("TeacherNotes3");
            dropboxClient = new DbxClientV2(requestConfig, credential);

            // The task fetches the account email and makes sure the four backup folders exist; it
            // shows the email when done.
            new DropboxSetupTask().execute(new String[]{"hi", null, null});
        }
        else
        {
            // Unchecking here does not unlink anything, since the listener's unlink branch needs a
            // non-null JSON field.
            dropboxSwitch.setChecked(false);
        }
    }

    /**
     * Required by PermissionCallbacks; a granted request 1003 is handled by the annotated
     * chooseAccount instead.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {

    }

    /**
     * Required by PermissionCallbacks; a denial leaves the screen as it is.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {

    }

    /**
     * Raw AsyncTask: the network calls run in doInBackground on a worker thread, and onPostExecute
     * then writes the result to the status view on the UI thread.
     */
    private class DropboxSetupTask extends AsyncTask
    {
        /**
         * Stays empty if the first account lookup succeeds without an email, and becomes the
         * "none" string once that lookup throws.
         */
        String email = "";
        // The task keeps the client and credential it started with, as the switches may clear
        // the screen's fields while it runs.
        DbxClientV2 dropboxClient = SettingsCloudAccount.this.dropboxClient;
        DbxCredential dropboxCredential = SettingsCloudAccount.this.dropboxCredential;

        /**
         * Tries the current account once; on failure it refreshes the credential, saves it and
         * retries with a new client. Then, whatever happened, it checks four top-level folders and
         * creates each that getMetadata cannot find. Errors in any step are swallowed so later
         * steps still run, and the return value is always null.
         */
        protected String loadDropboxAccountAndFolders(String... urls)
        {
            try
            {
                FullAccount account = dropboxClient.users().getCurrentAccount();
                email = account.getEmail();
                Map<String, String> attrs = new HashMap<>();
                attrs.put("$email", email);
                Purchases.getSharedInstance().setAttributes(attrs);
            }
            catch(DbxException e)
            {
                // Set before the refresh so that a failed retry still leaves the status reading
                // "none".
                email = getString(R.string.none);
                DbxRequestConfig requestConfig;

                // Refresh the credential and retry; on failure go on with the folder setup
                try
                {
                    requestConfig = new DbxRequestConfig("TeacherNotes3");
                    dropboxCredential.refresh(requestConfig);

                    // The refreshed credential carries a new access token; saving it lets onResume
                    // rebuild a working client next time.
                    prefsEditor.putString("dropboxCredential", dropboxCredential.toString()); // Save credentials for future API connections
                    prefsEditor.commit();

                    // Only the task's own client field is replaced, so the folder checks below use
                    // the refreshed credential while the activity keeps its older client.
                    dropboxClient = new DbxClientV2(requestConfig, dropboxCredential);

                    try
                    {
                        FullAccount account = dropboxClient.users().getCurrentAccount();
                        email = account.getEmail();
                        Map<String, String> attrs = new HashMap<>();
                        attrs.put("$email", email);
                        Purchases.getSharedInstance().setAttributes(attrs);
                    }
                    catch(DbxException dbxx) {}
                }
                catch (DbxException dbxx)
                {
                    dbxx.printStackTrace();
                }
            }

            // getMetadata throws for any Dropbox error, not only a missing path, so any failure
            // here leads to a create attempt, and a failed create is ignored.
            try {
                Metadata metadata = dropboxClient.files().getMetadata("/UserBackup");
            }
            catch(DbxException e) {
                try {
                    dropboxClient.files().createFolderV2("/UserBackup");
                }
                catch(DbxException dbx) {}
            }

            try {
                Metadata metadata = dropboxClient.files().getMetadata("/AutoBackup");
            }
            catch(DbxException e) {
                try {
                    dropboxClient.files().createFolderV2("/AutoBackup");
                }
                catch(DbxException dbx) {}
            }

            try {
                Metadata metadata = dropboxClient.files().getMetadata("/CSVImport");
            }
            catch(DbxException e) {
                try {
                    dropboxClient.files().createFolderV2("/CSVImport");
                }
                catch(DbxException dbx) {}
            }

            try {
                Metadata metadata = dropboxClient.files().getMetadata("/Photos");
            }
            catch(DbxException e) {
                try {
                    dropboxClient.files().createFolderV2("/Photos");
                }
                catch(DbxException dbx) {}
            }

            return null;
        }

        /**
         * Ignores its argument and shows the email gathered in the background.
         */
        protected void showEmail(String result)
        {
            dropboxStatusView.setText(email);
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // The cast succeeds because every caller passes a String array, which execute receives
            // as the varargs array itself.
            return loadDropboxAccountAndFolders((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // The background result is always null, and casting null to String is allowed.
            showEmail((String)o);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }

    /**
     * Only request 1000, the account picker, is handled. A cancelled pick or missing extras change
     * nothing, so the Drive switch keeps whatever state it had.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 1000:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null)
                {
                    // The picker returns the chosen Google account name in this standard
                    // AccountManager extra.
                    String accountName = data.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null)
                    {
                        // Saving the name lets onStart and chooseAccount restore the Drive link on
                        // later visits.
                        prefsEditor.putString("driveAccountName", accountName);
                        prefsEditor.commit();
                        driveCredential.setSelectedAccountName(accountName);
                        driveService = new Drive.Builder(httpTransport, jsonFactory, driveCredential).setApplicationName(getString(R.string.app_name)).build();
                        driveStatusView.setText(driveCredential.getSelectedAccountName());

                        Map<String, String> attrs = new HashMap<>();
                        attrs.put("$email", driveCredential.getSelectedAccountName());
                        Purchases.getSharedInstance().setAttributes(attrs);

                        // Once the account is applied, the task finds or creates the app's folder
                        // in the Drive app-data space.
                        new DriveFolderTask().execute(new String[]{"hi", null, null});
                    } else {
                        // Extras came back without an account name, so Drive is shown as unlinked;
                        // unchecking the switch also clears the credential and preference through
                        // its listener.
                        driveStatusView.setText(getString(R.string.none));
                        driveSwitch.setChecked(false);
                    }
                }
                break;
        }
    }

    /**
     * Requires the launching intent to carry "scale" and "deviceType" extras, or the reads below
     * throw NullPointerException. The Drive row is added only when Play Services is available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        // Load prefs
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        // Read in current scale, device, and screen dimensions
        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");

        if(!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Base spacing; for example scale 2.0 gives 10 px, and views use multiples of it.
        paddingUnit = (int)(5 * scale);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        widthDp = (int)(screenWidth/scale);

        // Starts from any stored account name (null if none) and retries failed requests with
        // exponential back-off.
        driveCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(DRIVE_SCOPES)).setBackOff(new ExponentialBackOff()).setSelectedAccountName(prefs.getString("driveAccountName",null));

        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.lightText));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.darkBrown));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout pageWrapper = new LinearLayout(this);
        pageWrapper.setOrientation(LinearLayout.VERTICAL);
        pageWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.darkBrown));
        pageWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        pageWrapper.addView(toolbar);

        // Pushes the toolbar below the status bar by setting its top margin to the inset height,
        // then returns CONSUMED so the insets are not applied again further down.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) ->
        {
            Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.topMargin = statusInsets.top;
            view.setLayoutParams(params);

            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // On wide screens the column is capped at 600 dp, for example 1200 px at scale 2, and the
        // page wrapper's horizontal gravity centers it.
        if (widthDp > 600) content.setLayoutParams(new LinearLayout.LayoutParams((int) (600 * scale), ViewGroup.LayoutParams.MATCH_PARENT));
        content.setClipToPadding(false);

        LinearLayout settingsWrapper = new LinearLayout(this);
        settingsWrapper.setOrientation(LinearLayout.VERTICAL);
        settingsWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.darkBrown));
        settingsWrapper.setBackgroundResource(R.drawable.brown_box);
        // MULTIPLY tints the box drawable by multiplying its colors by the filter color.
        settingsWrapper.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.brownFilter),PorterDuff.Mode.MULTIPLY);
        settingsWrapper.setElevation(5);

        content.addView(settingsWrapper);

        TextView accountsTitle = new TextView(this);
        accountsTitle.setTextSize(17);
        accountsTitle.setTextColor(ContextCompat.getColor(this, R.color.bodyText));
        accountsTitle.setText(getString(R.string.cloudAccounts));
        accountsTitle.setPadding(paddingUnit*2,paddingUnit*2,paddingUnit*2,paddingUnit*2);

        LinearLayout dropboxWrapper = new LinearLayout(this);
        dropboxWrapper.setOrientation(LinearLayout.HORIZONTAL);
        dropboxWrapper.setPadding(paddingUnit,paddingUnit*2,paddingUnit,paddingUnit*2);

        // A fixed 180 dp label width lines up the Dropbox and Drive switches in their rows.
        int textWidth = (int)(180*scale);

        final TextView dropboxText = new TextView(this);
        dropboxText.setText(getString(R.string.dropbox));
        dropboxText.setWidth(textWidth);
        dropboxText.setTextSize(18);
        dropboxText.setPadding(paddingUnit*5,paddingUnit,paddingUnit*4,0);
        dropboxText.setTextColor(ContextCompat.getColor(this, R.color.bodyText));

        dropboxStatusView = new TextView(this);
        dropboxStatusView.setTextSize(14);
        dropboxStatusView.setSingleLine(true);
        dropboxStatusView.setTextColor(ContextCompat.getColor(this, R.color.bodyText));
        dropboxStatusView.setPadding(paddingUnit*6,0,paddingUnit*4,paddingUnit);

        LinearLayout nameWrapper = new LinearLayout(this);
        nameWrapper.setOrientation(LinearLayout.VERTICAL);
        nameWrapper.addView(dropboxText);
        nameWrapper.addView(dropboxStatusView);

        dropboxSwitch = new Switch(this);
        dropboxSwitch.setTextSize(18);
        // Also fires when code calls setChecked. Checking with no link starts sign-in, and
        // unchecking with a link clears the credential, preference and client; the other two
        // combinations do nothing.
        dropboxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && dropboxCredentialJson == null) {
                    // Start Dropbox Connection

                    driveSwitch.setChecked(false);

                    DbxRequestConfig config = DbxRequestConfig.newBuilder("TeacherNotes3").build();
                    // Starts the Dropbox PKCE sign-in; the switch stays checked, so when the user
                    // returns onResume finds no credential and calls connectDropbox.
                    Auth.startOAuth2PKCE(SettingsCloudAccount.this, "DROPBOX_APP_KEY", config);

                } else if (!isChecked && dropboxCredentialJson != null) {
                    dropboxCredentialJson = null;
                    dropboxCredential = null;
                    prefsEditor.remove("dropboxCredential");
                    prefsEditor.commit();
                    dropboxStatusView.setText(getString(R.string.none));
                    dropboxClient = null;
                }
            }
        });



        LinearLayout dropboxLinkWrapper = new LinearLayout(this);

        dropboxLinkView = new TextView(this);
        dropboxLinkView.setText(getString(R.string.googleDriveDropbox));
        dropboxLinkView.setGravity(Gravity.CENTER_HORIZONTAL);
        dropboxLinkView.setTextColor(ContextCompat.getColor(this, R.color.blueLink));
        dropboxLinkView.setPadding(paddingUnit*2,0,paddingUnit*2,0);
        // Opens the link in whatever app handles ACTION_VIEW for a web address.
        dropboxLinkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://referral.example/dropbox"));
                startActivity(browserIntent);

            }
        });

        dropboxLinkWrapper.addView(dropboxLinkView);

        dropboxWrapper.addView(nameWrapper);
        dropboxWrapper.addView(dropboxSwitch);
        dropboxWrapper.addView(dropboxLinkWrapper);

        LinearLayout driveWrapper = new LinearLayout(this);
        driveWrapper.setOrientation(LinearLayout.HORIZONTAL);
        driveWrapper.setPadding(paddingUnit,paddingUnit,paddingUnit,paddingUnit*3);

        final TextView driveText = new TextView(this);
        driveText.setText(getString(R.string.googleDrive));
        driveText.setWidth(textWidth);
        driveText.setTextColor(ContextCompat.getColor(this, R.color.lightText));
        driveText.setTextSize(18);
        driveText.setPadding(paddingUnit*5,paddingUnit,paddingUnit*4,0);

        driveStatusView = new TextView(this);
        driveStatusView.setTextSize(14);
        driveStatusView.setSingleLine(true);
        driveStatusView.setTextColor(ContextCompat.getColor(this, R.color.bodyText));
        driveStatusView.setPadding(paddingUnit*6,0,paddingUnit*4,paddingUnit);

        LinearLayout driveNameWrapper = new LinearLayout(this);
        driveNameWrapper.setOrientation(LinearLayout.VERTICAL);
        driveNameWrapper.addView(driveText);
        driveNameWrapper.addView(driveStatusView);

        driveSwitch = new Switch(this);
        driveSwitch.setTextSize(18);
        // Checking clears the Dropbox link first, so the Dropbox listener sees no JSON and does
        // not run its unlink branch again. The account picker opens only when no account is
        // already selected, so a restore from onStart skips it.
        driveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Start Drive Connection

                    dropboxCredentialJson = null;
                    dropboxCredential = null;
                    prefsEditor.remove("dropboxCredential");
                    prefsEditor.commit();
                    dropboxClient = null;
                    dropboxSwitch.setChecked(false);

                    if (driveCredential.getSelectedAccountName() == null) {
                        chooseAccount();
                    }
                    dropboxLinkView.setVisibility(View.VISIBLE);
                } else {
                    // Unlinking clears the account name in memory and in preferences, so the next
                    // check of the switch opens the picker.
                    driveCredential.setSelectedAccountName(null);
                    driveService = null;
                    driveStatusView.setText(getString(R.string.none));
                    prefsEditor.remove("driveAccountName");
                    prefsEditor.commit();
                }
            }
        });

        driveWrapper.addView(driveNameWrapper);
        driveWrapper.addView(driveSwitch);
        settingsWrapper.addView(accountsTitle);
        settingsWrapper.addView(dropboxWrapper);
        // Play Services is needed for the Google account picker and credential, so without it the
        // Drive row is never shown.
        if (isPlayServicesAvailable()) settingsWrapper.addView(driveWrapper);

        pageWrapper.addView(content);

        setContentView(pageWrapper);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    /**
     * The Up arrow closes this screen; every item, including Up, is still passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
        case android.R.id.home:
               finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Runs on each return to the screen, including the return from the Dropbox sign-in started by
     * the switch.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        dropboxCredentialJson = prefs.getString("dropboxCredential", null); // See if dropbox credentials were stored

        if (dropboxCredentialJson != null)
        {
            try
            {
                // A malformed stored string leaves dropboxCredential unchanged and is only logged,
                // so the checks below decide the state.
                dropboxCredential = DbxCredential.Reader.readFully(dropboxCredentialJson);

                DbxRequestConfig requestConfig = new DbxRequestConfig("RandomStudent3");
                dropboxClient = new DbxClientV2(requestConfig, dropboxCredential);

                new DropboxSetupTask().execute(new String[]{"hi", null, null});
            }
            catch (JsonReadException e)
            {
                e.printStackTrace();
            }
        }

        // No credential while the switch is checked means a sign-in was just started, so its
        // result is collected now.
        if (dropboxCredential == null && dropboxSwitch.isChecked())
        {
            connectDropbox();
        }
        else if (dropboxCredential != null)
        {
            // Setting the switch with the JSON field filled triggers neither listener branch.
            dropboxSwitch.setChecked(true);

            DbxRequestConfig requestConfig = new DbxRequestConfig("TeacherNotes3");
            dropboxClient = new DbxClientV2(requestConfig, dropboxCredential);

            new DropboxSetupTask().execute(new String[]{"hi", null, null});
        }
        else
        {
            // Neither a stored nor a new credential exists, so Dropbox shows as unlinked.
            dropboxStatusView.setText(getString(R.string.none));
        }
    }

    /**
     * Runs before onResume. Checking the switch fires the Drive listener, which removes any stored
     * Dropbox credential, so a stored Drive account wins over a stored Dropbox link on the first
     * start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (driveCredential.getSelectedAccountName() != null)
        {
            driveSwitch.setChecked(true);

            driveService = new Drive.Builder(httpTransport, jsonFactory, driveCredential).setApplicationName(getString(R.string.app_name)).build();
            driveStatusView.setText(driveCredential.getSelectedAccountName());
        }
        else
        {
            driveStatusView.setText(getString(R.string.none));
        }
    }

    /**
     * Any result other than SUCCESS, such as missing, outdated or disabled services, counts as
     * unavailable.
     */
    private boolean isPlayServicesAvailable()
    {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(this);
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * Makes sure the app's folder exists in the Drive app-data space; it needs driveService to be
     * built before execute is called.
     */
    private class DriveFolderTask extends AsyncTask
    {
        String error = "";
        /**
         * Ends as the id of the last matching folder listed, or of the folder created when none
         * matched.
         */
        String folderId = "";
        boolean folderFound = false;

        /**
         * Pages through every folder named "TeacherNotes" that is not trashed in appDataFolder and
         * creates one there if none is found. An IOException stops the work and is kept as text in
         * error.
         */
        protected String findOrCreateTeacherNotesFolder(String... urls)
        {
            try
            {
                String pageToken = null;

                // Find appropriate folder (if it exists)
                do
                {
                    // Only id and name are asked for, along with the next-page token, to keep each
                    // response small.
                    FileList result = driveService.files().list()
                            .setQ("name='TeacherNotes' and mimeType='application/vnd.google-apps.folder' and trashed = false")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();

                    // If several folders match, each overwrites folderId, so the last one listed
                    // is kept.
                    for (File folder : result.getFiles())
                    {
                        folderId = folder.getId();
                        folderFound = true;
                    }

                    // The first request sends a null token to start at page one, and a null next
                    // token ends the loop.
                    pageToken = result.getNextPageToken();
                }
                while (pageToken != null);

                // Folder was not found, so create it
                if (!folderFound)
                {
                    // Setting the parent to appDataFolder creates the folder inside the hidden
                    // app-data space that the scope allows.
                    File newFile = new File();
                    newFile.setParents(Collections.singletonList("appDataFolder"));
                    newFile.setName("TeacherNotes");
                    newFile.setMimeType("application/vnd.google-apps.folder");
                    File file = driveService.files().create(newFile)
                            .setFields("id")
                            .execute();

                    folderId = file.getId();
                }
            }
            catch (IOException e)
            {
                error = e.toString();

                // This exception carries an intent that asks the user for consent; it is launched
                // under request code 1001.
                if (e instanceof UserRecoverableAuthIOException)
                {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
                }
            }

            return null;
        }

        /**
         * Called on the UI thread after the lookup; the result is always null and nothing is
         * shown.
         */
        protected void onFolderLookupDone(String result)
        {
            // Won't do anything with this data, just setting up folder
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return findOrCreateTeacherNotesFolder((String[])objects);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onFolderLookupDone((String)result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }
}
