/*
 * Lets the user pick a Google account for the Classroom API and stores its name under
 * "classRoomAccountName" in the "UserDB" preferences. From that name it builds a Classroom
 * service. onCreate builds the OAuth2 credential and the layout, and onStart restores any saved
 * account into the credential and service. A tap on the account row checks Play Services and
 * launches the account chooser (request 1000). onActivityResult then saves the chosen name,
 * rebuilds the service, tags the account on the Purchases shared instance, and starts
 * CourseLoadTask. A long press clears the saved account and swaps in a fresh credential with a
 * null service.
 */
package com.apps.ips.teachernotes3;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.revenuecat.purchases.Purchases;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class SettingsGoogleClassroom extends androidx.appcompat.app.AppCompatActivity implements EasyPermissions.PermissionCallbacks
{
    /**
     * Same "UserDB" store the other settings screens use; the editor is created once in onCreate.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int prefsMode = Context.MODE_PRIVATE;

    String deviceType;

    int padding;

    int screenWidth;
    int screenHeight;
    int widthDp;

    float scale;

    /**
     * Null until an account is known; built in onStart or onActivityResult and set back to null by
     * the long press.
     */
    Classroom service;

    TextView accountText;
    String accountName;

    /**
     * Shared by every Classroom.Builder call in this activity.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Replaced wholesale on long press, so a service built earlier keeps the credential it was
     * given.
     */
    GoogleAccountCredential credential;

    /**
     * Three outcomes: a user-fixable error shows the Play Services dialog and returns false; any
     * other non-success returns false with no UI; success returns true.
     */
    private boolean isPlayServicesAvailable()
    {
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode))
        {
            showPlayServicesErrorDialog(connectionStatusCode);
            return false;
        }
        else if (connectionStatusCode != ConnectionResult.SUCCESS)
        {
            return false;
        }
        return true;
    }

    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * EasyPermissions calls this method again once permissions requested with code 1003 are
     * granted.
     */
    @AfterPermissionGranted(1003)
    private void chooseAccount()
    {
        // A saved name is simply applied to the credential; only when none is stored does the
        // chooser open, with its answer arriving in onActivityResult under code 1000.
        String accountName = prefs.getString("classRoomAccountName", null);

        if(accountName != null) {
            credential.setSelectedAccountName(accountName);
        }
        else
        {
            startActivityForResult(credential.newChooseAccountIntent(), 1000);
        }
    }

    public void showAlertDialog(String titleMessage,String message)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // The dismiss button needs no handler body, since pressing it closes the dialog.
        alert.setTitle(titleMessage).setMessage(message).setCancelable(true).setNegativeButton(getString(R.string.dismiss), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        AlertDialog dialog = alert.create();

        dialog.show();
    }


    /**
     * The spinner is shown in onPreExecute on the UI thread, the network call runs in
     * doInBackground, and onPostExecute dismisses the spinner on the UI thread.
     */
    public class CourseLoadTask extends AsyncTask<String, Void, String>
    {
        ProgressDialog progressDialog = new ProgressDialog(SettingsGoogleClassroom.this);

        protected String loadCourses(String... type)
        {
            try
            {
                // Only the first page of the response is read; no page token is followed.
                ListCoursesResponse results = service.courses().list().setPageSize(0).execute();

                List<Course> courses = results.getCourses();

                List<String> result = new ArrayList<String>();

                if (courses != null)
                {
                    // Layout is the count followed by name/id pairs; two courses give ["2", nameA,
                    // idA, nameB, idB].
                    result.add(""+courses.size());

                    for (Course c : courses)
                    {
                        result.add(c.getName());

                        result.add(c.getId());
                    }
                }
            }
            catch(final GooglePlayServicesAvailabilityIOException e)
            {
                // Runs on the background thread; the helper posts the dialog to the UI thread
                // itself.
                showPlayServicesErrorDialog(e.getConnectionStatusCode());
            }
            catch (final UserRecoverableAuthIOException e)
            {
                // Launches the consent screen the auth library supplies; its result comes back
                // with request code 1001.
                startActivityForResult(e.getIntent(), 1001);
            }
            catch (final Exception e)
            {
                // Any other failure is shown as a long toast via the UI thread.
                showErrorMessage("The following error occurred:\n" + e.getMessage());
            }

            return null;
        }

        protected void dismissProgress(String result)
        {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        protected String doInBackground(String... args)
        {
            return this.loadCourses(args);
        }

        @Override
        protected void onPostExecute(String result)
        {
            this.dismissProgress(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.retrieving_courses));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Needed because loadCourses calls this from the background thread, where toasts cannot be
     * shown directly.
     */
    public void showErrorMessage(final String message)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                showToast(message);
            }
        });
    }

    @Override
    public void onPermissionsGranted(int requestCode, List perms)
    {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List perms)
    {

    }

    void showPlayServicesErrorDialog(final int connectionStatusCode)
    {
        // Posted to the UI thread for the same reason; the dialog's own result uses request code
        // 1002.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, SettingsGoogleClassroom.this, 1002);
                dialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful chooser result carrying an account name is acted on; cancelling leaves
        // credential, service and label as they were.
        if (requestCode == 1000)
        {
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null)
            {
                String value = intent.getStringExtra("authAccount");
                if(value != null)
                {
                    credential.setSelectedAccountName(value);

                    prefsEditor.putString("classRoomAccountName",value);
                    // Stored right away, so onStart and chooseAccount find the account next time
                    // without the chooser.
                    prefsEditor.commit();

                    // The service is rebuilt so it uses the credential that now holds the chosen
                    // account.
                    service = new Classroom.Builder(httpTransport, jsonFactory, credential)
                            .setApplicationName(getString(R.string.app_name)).build();

                    accountText.setText(" " + value);
                    accountText.setTextColor(ContextCompat.getColor(this, R.color.blue));

                    Map<String, String> attributes = new HashMap<String, String>();
                    // Records the chosen account as a "CAccount" attribute on the Purchases shared
                    // instance.
                    attributes.put("CAccount", value);
                    Purchases.getSharedInstance().setAttributes(attributes);
                    CourseLoadTask loader = new CourseLoadTask();
                    // Starts the course fetch right after an account is chosen; the spinner stays
                    // up until it ends.
                    loader.execute("hi", null, null);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        // The scope array is static, so it is ready here; ExponentialBackOff sets the retry delays
        // for token requests.
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SettingsGoogleClassroom.SCOPES)).setBackOff(new ExponentialBackOff());

        // Requires extras with a non-null deviceType, since equals is called on it below.
        Bundle bundle = getIntent().getExtras();
        scale = bundle.getFloat("scale");
        deviceType = bundle.getString("deviceType");

        padding = (int) (scale*5);

        // Only "ltablet" and "mtablet" may rotate; every other device type is locked to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        widthDp = (int) (size.x / scale);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout constrainer = new LinearLayout(this);
        constrainer.setOrientation(LinearLayout.VERTICAL);
        // Same 600 dp cap as the other settings screens; narrower screens keep default full-width
        // params.
        if(widthDp > 600)
        {
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams((int) (600 * scale), LinearLayout.LayoutParams.MATCH_PARENT);
            constrainer.setLayoutParams(lparams);
        }

        constrainer.setClipToPadding(false);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));
        box.setPadding(padding,padding,padding,padding);

        box.setBackgroundResource(R.drawable.program_border);
        box.setBackgroundColor(ContextCompat.getColor(this, R.color.popupColor));

        box.setElevation(5);

        constrainer.addView(box);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.startPageMainText));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title is set through the action bar, so this must follow setSupportActionBar.
        getSupportActionBar().setTitle(getString(R.string.google_classroom));

        rootLayout.addView(toolbar);
        // Offset the toolbar by the top system inset
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            ViewGroup.MarginLayoutParams marginLP = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLP.topMargin = statusBars.top;
            view.setLayoutParams(marginLP);
            return WindowInsetsCompat.CONSUMED;
        });

        TextView headerText = new TextView(this);
        headerText.setTextSize(18);
        headerText.setTextColor(ContextCompat.getColor(this,R.color.startPageMainText));
        headerText.setText(getString(R.string.google_classroom_header));
        headerText.setPadding(padding*2,padding*4,padding,padding*3);

        LinearLayout accountLayout = new LinearLayout(this);
        accountLayout.setOrientation(LinearLayout.HORIZONTAL);
        accountLayout.setGravity(Gravity.CENTER_VERTICAL);
        accountLayout.setPadding(padding*3,padding*2,padding,padding*3);

        LinearLayout buttonColumn = new LinearLayout(this);
        buttonColumn.setOrientation(LinearLayout.VERTICAL);

        LinearLayout borderButton = new LinearLayout(this);
        borderButton.setOrientation(LinearLayout.VERTICAL);

        borderButton.setGravity(Gravity.CENTER_VERTICAL);
        borderButton.setPadding(padding*3,padding*2,padding,padding*2);
        borderButton.setClickable(true);
        borderButton.setBackgroundResource(outValue.resourceId);

        TextView accountLabel = new TextView(this);
        accountLabel.setText(getString(R.string.select_account));
        accountLabel.setTextSize(20);
        accountLabel.setTextColor(ContextCompat.getColor(this, R.color.black));

        accountText = new TextView(this);
        accountText.setText(getString(R.string.no_account_selected));
        accountText.setTextSize(17);
        accountText.setPadding(padding*2,0,0,0);

        borderButton.addView(accountLabel);
        borderButton.addView(accountText);
        borderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only while the credential has no account; otherwise a dialog
                // says one is already chosen and a long press is the way to clear it.
                if(credential.getSelectedAccountName() == null) {
                    if (checkPlayServices(SettingsGoogleClassroom.this))
                    {
                        openAccountPicker(SettingsGoogleClassroom.this);
                    }
                    else
                    {
                        // Shown both when Play Services is missing and when its error cannot be
                        // fixed by the user.
                        showToastFor(SettingsGoogleClassroom.this, "Google Play Services required: after installing, close and relaunch this app.");
                    }
                }
                else
                {
                    showAlertDialog(getString(R.string.account_selected), getString(R.string.account_already_selected));
                }
            }
        });

        // Long press clears the selected account
        borderButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Clears the label, the stored name and the field, then swaps in a new credential
                // with no account and drops the service. Returning true consumes the press so no
                // tap fires after it.
                accountText.setText(getString(R.string.no_account_selected));

                prefsEditor.remove("classRoomAccountName");
                accountName = null;
                prefsEditor.commit();
                accountText.setTextColor(ContextCompat.getColor(SettingsGoogleClassroom.this,R.color.red));
                credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(getScopes())).setBackOff(new ExponentialBackOff());

                service = null;

                return true;
            }
        });

        box.addView(headerText);

        box.addView(borderButton);

        rootLayout.addView(constrainer);

        setContentView(rootLayout);
    }

    /**
     * These static wrappers just forward to the instance methods named in them.
     */
    static void openAccountPicker(SettingsGoogleClassroom activity)
    {
        activity.chooseAccount();
    }

    static boolean checkPlayServices(SettingsGoogleClassroom activity)
    {
        return activity.isPlayServicesAvailable();
    }

    static void showToastFor(SettingsGoogleClassroom activity,String text)
    {
        activity.showToast(text);
    }

    static String [] getScopes()
    {
        return SettingsGoogleClassroom.SCOPES;
    }

    /**
     * OAuth scopes granted to the credential, both in onCreate and after a long-press reset
     * through getScopes.
     */
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/classroom.rosters.readonly",
                                                "https://www.googleapis.com/auth/classroom.courses.readonly",
                                                "https://www.googleapis.com/auth/classroom.profile.emails",
                                                "https://www.googleapis.com/auth/classroom.profile.photos",
                                                "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
                                                "https://www.googleapis.com/auth/classroom.coursework.me.readonly",
                                                "https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"
    };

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
                // Nothing to save here: the account is committed as soon as it is chosen.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls the callbacks above and any
        // @AfterPermissionGranted method with a matching code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, so a saved account is restored into the credential and service and
        // shown in blue; with none saved, the default label turns red.
        String accountName = prefs.getString("classRoomAccountName", null);
        if(accountName != null)
        {
            accountText.setText(" " + accountName);
            accountText.setTextColor(ContextCompat.getColor(this, R.color.blue));

            credential.setSelectedAccountName(accountName);
            service = new Classroom.Builder(httpTransport, jsonFactory, credential).setApplicationName(getString(R.string.app_name)).build();
        }
        else
        {
            accountText.setTextColor(ContextCompat.getColor(this,R.color.red));
        }

    }

}
