/*
 * Builds, in code, a settings screen where the user links a Google account and sends a test
 * message through the Gmail API to that same address. onCreate lays out the views, reads the saved
 * account name from the "UserDB" preferences and, when one exists, selects it on the OAuth2
 * credential and builds the Gmail service. Tapping the account row leads through showAccountDialog
 * and trySendEmail, which checks Play services, then the account, then the network.
 * onActivityResult saves a picked name, rebuilds the service and starts SendEmailTask, while a
 * long press clears the name, credential and service. The credential, gmailService, accountName
 * and the preference editor are shared state that these paths read and replace.
 */
package com.apps.ips.teachernotes3;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.common.io.BaseEncoding;
import com.revenuecat.purchases.Purchases;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Implements the permission callbacks so the helper called in onRequestPermissionsResult can
 * report back to this activity; both callbacks are left empty.
 */
public class SettingsBulkEmailOptions extends AppCompatActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {


    /**
     * OAuth2 credential limited to gmailScopes; a long press replaces it with a fresh one, so a
     * removed account name is not kept selected.
     */
    GoogleAccountCredential credential;
    /**
     * Only the send scope is requested, which is all that sendMessage needs.
     */
    private static final String[] gmailScopes = new String[]{
            "https://www.googleapis.com/auth/gmail.send"
    };
    /**
     * Built only after an account name is set on credential; it stays null before that and after a
     * long press removes the account.
     */
    Gmail gmailService;

    TextView accountLabel;
    /**
     * Mirrors the "GmailAccountName" preference; null means no linked account, which decides
     * whether a tap on the row shows a hint or the account dialog.
     */
    String accountName;
    /**
     * Row holding the test button; visible only while an account is linked.
     */
    LinearLayout accountActions;

    String smsDefault;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int prefsMode = Context.MODE_PRIVATE;
    TextView headerText;
    /**
     * Base text size in sp; the other labels add 2 to 4 to it.
     */
    int textSize;
    Display display;
    int screenWidth;
    int screenHeight;
    /**
     * Device density from the launching intent, used to turn dp into pixels; for example spacing =
     * 5 dp becomes 10 px at scale 2.0.
     */
    float scale;
    int screenWidthDp;
    String deviceType;
    boolean hasTelephony;
    LinearLayout accountSection;
    int spacing;
    /**
     * Shared by both places that build the Gmail service, so they use the same transport and JSON
     * factory.
     */
    final HttpTransport httpTransport = new NetHttpTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();


    /**
     * Passed to the Play services error dialog and matched again in onActivityResult.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;


    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        // The launching intent must carry "scale" and "deviceType"; with no extras getFloat throws
        // NullPointerException, and a missing deviceType makes deviceType.equals throw.
        super.onCreate ( savedInstanceState );


        // Resolves the theme's selectable background so sectionLayout shows touch feedback when
        // tapped.
        TypedValue outValue = new TypedValue ();
        getTheme ().resolveAttribute ( android.R.attr.selectableItemBackground,
                outValue, true );
        prefs = this.getSharedPreferences ( "UserDB", prefsMode );

        prefsEditor = prefs.edit ();

        //Scale receives device scale, required for proper conversion of sp to int
        //to calculate textsize to add (subtract) from base
        Bundle extras = getIntent ().getExtras ();
        scale = extras.getFloat ( "scale" );
        deviceType = extras.getString ( "deviceType" );
        spacing = (int) (scale * 5);


        // "ltablet" gets 16 sp and every other type gets 15 sp.
        if ( deviceType.equals ( "ltablet" ) ) {
            textSize = 16;
        } else if ( deviceType.equals ( "mtablet" ) ) {
            textSize = 15;
        } else {
            textSize = 15;
        }

        // Devices that are not tablets are locked to portrait.
        if ( !deviceType.equals ( "ltablet" ) && !deviceType.equals ( "mtablet" ) ) {
            this.setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        smsDefault = prefs.getString ( "hasSMSDefault", "Not set" );

        checkTelephony ();
        // The exponential back-off makes the credential retry token requests that fail.
        credential = GoogleAccountCredential.usingOAuth2 (
                getApplicationContext (), Arrays.asList(gmailScopes))
                .setBackOff(new ExponentialBackOff ());

        accountName = prefs.getString ( "GmailAccountName", null );

        //Constrain display on 10 inch tablets etc
        //doesn't harm phones
        Point size = new Point ();
        display = getWindowManager ().getDefaultDisplay ();
        display.getSize ( size );
        screenWidth = size.x;
        screenHeight = size.y;
        // Width in dp, for example 1600 px at scale 2.0 gives 800 dp, which then passes the 600 dp
        // check below.
        screenWidthDp = (int) (screenWidth / scale);

        androidx.appcompat.widget.Toolbar toolbar;
        LinearLayout background = new LinearLayout(this );
        background.setOrientation ( LinearLayout.VERTICAL );
        background.setBackgroundColor(ContextCompat.getColor ( this, R.color.blueScheme3));
        background.setGravity ( Gravity.CENTER_HORIZONTAL );
        LinearLayout container = new LinearLayout( this );
        container.setOrientation ( LinearLayout.VERTICAL );
        container.setClipToPadding ( false );
        // On screens wider than 600 dp the content column is capped at 600 dp, so at scale 2.0 it
        // is 1200 px; the first width argument is overwritten by params.width.
        if ( screenWidthDp > 600 ){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams ( (int)(screenWidth / scale), LinearLayout.LayoutParams.MATCH_PARENT );
            params.width = (int)(600 * scale );
            container.setLayoutParams(params);
        }
        toolbar = new Toolbar( this );
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blueScheme3));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.bulk_email));
        background.addView(toolbar);
        // Only the status bar's top inset is used, as a top margin that pushes the toolbar below
        // the status bar; returning CONSUMED stops the insets from reaching other views.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mlp.topMargin = statusBars.top;
            view.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout mainLayout = new LinearLayout( this );
        mainLayout.setOrientation ( LinearLayout.VERTICAL );
        // Base padding of 5 dp; the sections use multiples of it.
        int padding = (int)(5 * scale);
        headerText = new TextView ( this );
        headerText.setTextSize ( textSize + 2 );
        String subHeading = getString(R.string.email_desc);
        headerText.setText ( subHeading );
        headerText.setPadding ( padding*2, padding*2, padding, padding*2  );
        TextView privacy = new TextView( this );
        privacy.setTextSize ( textSize + 4);
        privacy.setWidth ( (int)( 180 * scale ));
        privacy.setGravity(Gravity.CENTER_HORIZONTAL);
        String privacyText = getString(R.string.view_pp);
        privacy.setText( privacyText );
        privacy.setTextColor(ContextCompat.getColor( this, R.color.colorPrimaryDark) );
        // Opens the privacy policy in an external browser through an ACTION_VIEW intent.
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent (Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.app-vendor.example/privacy-policy.html"));
                startActivity(i);
            }
        });
        LinearLayout settingsSection = new LinearLayout( this );
        settingsSection.setOrientation(LinearLayout.HORIZONTAL);
        settingsSection.setGravity(Gravity.CENTER_VERTICAL);
        settingsSection.setPadding(padding *3, padding*2, padding, padding*3);
        accountSection = new LinearLayout( this );
        accountSection.setOrientation(LinearLayout.VERTICAL);
        LinearLayout sectionLayout = new LinearLayout( this);
        sectionLayout.setOrientation( LinearLayout.VERTICAL);
        sectionLayout.setGravity(Gravity.CENTER_VERTICAL);
        sectionLayout.setClickable( true );

        sectionLayout.setBackgroundResource(outValue.resourceId);
        sectionLayout.setPadding(padding*3, padding*2, padding, padding*2);
        // When an account is linked a tap only shows a hint to long-press; otherwise it opens the
        // disclosure dialog that starts the linking flow.
        sectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                if ( accountName != null )
                {
                    showToast(getString(R.string.tap_hold));
                }
                else
                {
                    showAccountDialog();
                }

            }
        });

        // Resets the label, removes and commits the preference, nulls the field and hides the
        // actions. A new credential is built because the old one still holds the selected name,
        // and gmailService is dropped with it. Returning true consumes the long press so the tap
        // listener does not also run.
        sectionLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick( View view) {
                accountLabel.setText(getString(R.string.email_null ));
                prefsEditor.remove("GmailAccountName");
                accountName = null;
                // commit writes synchronously, so the removal is on disk before the toast appears.
                prefsEditor.commit();
                accountLabel.setTextColor(Color.RED );
                accountActions.setVisibility(View.GONE);
                credential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(gmailScopes))
                        .setBackOff(
                                new ExponentialBackOff ());
                gmailService = null;
                showToast("Account has been removed.");
                return true;
            }
        });

        TextView usingEmail = new TextView (this);
        usingEmail.setText ( getString(R.string.email_champ ));
        usingEmail.setTextSize(textSize + 3);
        usingEmail.setTextColor(ContextCompat.getColor( this, R.color.white));
        accountLabel = new TextView (this);
        String emailHelp = getString(R.string.email_null);
        accountLabel.setText( emailHelp );
        accountLabel.setTextSize (textSize + 2 );
        sectionLayout.addView ( usingEmail );
        sectionLayout.addView ( accountLabel );
        accountActions = new LinearLayout( this);

        accountActions.setOrientation ( LinearLayout.HORIZONTAL );
        accountActions.setGravity( Gravity.CENTER_VERTICAL );
        accountActions.setPadding(padding *3, padding*2, padding, padding*2);
        // Test button; the spaces added around its label widen the button.
        Button trial = new Button ( this );
        String testEmail = " " + getString( R.string.try_a_test_email ) + " ";
        trial.setText( testEmail );
        trial.setTextSize(textSize);
        trial.setPadding(padding, padding, padding, padding );
        trial.setOnClickListener( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                // Nothing happens while credential.getSelectedAccountName() is null. Otherwise the test mail is sent
                // only when a network is active, and the user gets a toast when none is.
                if ( credential.getSelectedAccountName() == null ) {
                    //failed - account has not been chosen yet
                } else    {
                    if ( isNetworkConnected() ) {
                        SendEmailTask sendEmailTask = new SendEmailTask ();
                        // sendInBackground ignores these arguments and always mails accountName to
                        // itself.
                        sendEmailTask.execute ( new String[]{"hi", null, null} );

                    } else {
                        showToast( "No network connection available." );
                    }
                }
            }
        });

        accountActions.addView ( trial );

        // A saved account is restored on every launch. The name is passed to credential.setSelectedAccountName and the
        // Gmail service is built, so the test button works at once.
        if ( accountName != null) {
            // The label turns white for a linked account and uses the accent colour when none is
            // set.
            accountLabel.setText( accountName );
            credential.setSelectedAccountName ( accountName );
            accountActions.setVisibility( View.VISIBLE );
            accountLabel.setTextColor(ContextCompat.getColor( this, R.color.white));
            gmailService = new Gmail.Builder (
                    httpTransport, jsonFactory, credential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
        } else {
            accountLabel.setTextColor(ContextCompat.getColor( this, R.color.colorAccent));
            accountActions.setVisibility( View.GONE );
        }


        LinearLayout subLayout = new LinearLayout( this );
        subLayout.setOrientation(LinearLayout.VERTICAL);
        // The rounded background is tinted light grey with MULTIPLY so the card shape keeps its
        // edges.
        subLayout.setBackgroundResource(R.drawable.rounded_highlight);
        subLayout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.lightGrey), PorterDuff.Mode.MULTIPLY);
        subLayout.setElevation(5);
        accountSection.addView ( sectionLayout );
        accountSection.addView ( accountActions );

        subLayout.addView ( headerText );
        subLayout.addView ( privacy );


        subLayout.addView ( accountSection );

        container.addView( subLayout );


        background.addView ( container );

        // Everything is built in code, so this single call attaches the whole view tree.
        setContentView ( background );
    }



    //This uses an asynchronous task to
    //send messages
    public class SendEmailTask extends AsyncTask {

        /**
         * Spinner that blocks the screen while the message is sent; it is created in the
         * constructor so it belongs to this activity's window.
         */
        ProgressDialog progressDialog;

        public SendEmailTask () {
            progressDialog = new ProgressDialog ( SettingsBulkEmailOptions.this);
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute ();
            progressDialog.setMessage(getString(R.string.email_progress ));
            // Not cancelable, so the user cannot leave it until onPostExecute dismisses it.
            progressDialog.setCancelable ( false );
            progressDialog.setProgressStyle ( ProgressDialog.STYLE_SPINNER );
            progressDialog.show ();
        }


        /**
         * Builds a message from and to accountName, with subject and body from resources and the
         * current time, then sends it through gmailService. Exceptions are printed. A
         * UserRecoverableAuthIOException starts its consent intent with REQUEST_AUTHORIZATION, and
         * an OK result from that reruns trySendEmail. Returns 0L on every path.
         */
        protected Long sendInBackground ( String... emails ) {
            //This constructs an email, using a dummy subject and content.

            SimpleDateFormat format = new SimpleDateFormat ("dd-MMM-yyyy HH:mm:ss", Locale.getDefault ());

            Date currentDate = new Date ( System.currentTimeMillis () );
            String currentDateString = format.format ( currentDate );

            try {
                MimeMessage email = createEmail (accountName, accountName,
                        getString(R.string.email_test),
                        getString(R.string.email_test_body) + "\n\n"+currentDateString);



                    sendMessage ( gmailService, accountName, email );

        } catch (MessagingException e) {
            e.printStackTrace ();
        } catch (UserRecoverableAuthIOException exception) {
            exception.printStackTrace ();
            startActivityForResult ( exception.getIntent(), REQUEST_AUTHORIZATION );
        } catch (IOException e) {
            e.printStackTrace ();
        }



            return 0L;
        }

        /**
         * The cast works because execute received a String[] as its whole varargs array, so
         * parameters is that same String[] object.
         */
        @Override
        protected Object doInBackground(Object[] parameters) {
            return sendInBackground ((String[]) parameters);
        }

        @Override
        protected void onPostExecute ( Object numObject)
        {
            // Runs on the main thread after the send, so the dialog can be dismissed here.
            Long numSent = (Long)numObject;
            dismissProgress ( numSent );
        }

        @Override
        protected void onCancelled()
        {
            // Called instead of onPostExecute when the task is cancelled; it hides the spinner
            // instead of dismissing it.
            progressDialog.hide ();
        }


        private void dismissProgress (Long numSent) {

            progressDialog.dismiss ();
        }
    }
    /**
     * Matched in onActivityResult to rerun trySendEmail after the user grants access.
     */
    private static final int REQUEST_AUTHORIZATION = 1001;
    /**
     * Matched in onActivityResult to read the picked account name.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;


    //GOOGLE PLAY SERVICES
    /**
     * Check that Google Play services APK is installed and up to date.
     */
    private void checkPlayServices() {
        // Shows the Play services error dialog only when the user can resolve the error; otherwise
        // nothing happens.
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesError(connectionStatusCode);
        }
    }

    /**
     * Create a new message
     *
     */
    public static MimeMessage createEmail ( String to, String from, String subject, String bodyText ) throws MessagingException
    {
        // A default session with empty properties is enough here because JavaMail only builds the
        // message, and the Gmail API sends it.
        Session session = Session.getDefaultInstance( new Properties(), null );

        MimeMessage email = new MimeMessage( session );

        // An invalid from or to address throws AddressException, a MessagingException that callers
        // pass up.
        email.setFrom( new InternetAddress( from ) );
        email.addRecipient( javax.mail.Message.RecipientType.TO, new InternetAddress ( to ) );
        email.setSubject( subject );
        email.setText( bodyText );
        return email;
    }

    /**
     * Create a message
     * Specifically, this is used for the Gmail API.
     *
     */
    public static Message toGmailMessage ( MimeMessage emailContent) throws IOException, MessagingException {
        // Serializes the whole MIME message and stores it base64url-encoded in the raw field,
        // which is the form the Gmail send call accepts.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
        emailContent.writeTo ( buffer );
        byte[] bytes = buffer.toByteArray ();
        String encodedEmail = BaseEncoding.base64Url ().encode ( bytes );
        Message message = new Message();
        message.setRaw ( encodedEmail );
        return message;
    }

    /**
     * Determine status of Google accounts and Google Play Services
     */
    private void trySendEmail() {
        // Checks run in a fixed order: Play services, then account, then network. Each failed
        // check starts its own recovery, whose result leads back here. With no network nothing
        // happens and no message is shown.
        if ( !hasPlayServices() ) {
            checkPlayServices ();
        } else if ( credential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if ( isNetworkConnected() ) {
            new SendEmailTask ().execute ( new String[]{"hi", null, null} );
        }
    }

    /**
     * Check network connection
     */
    private boolean isNetworkConnected() {
        // Returns false when no network is active or the active one is not connected.
        ConnectivityManager manager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     */
    private boolean hasPlayServices() {
        // True only for ConnectionResult.SUCCESS; any other status sends trySendEmail to
        // checkPlayServices.
        return GoogleApiAvailability.getInstance ().
                isGooglePlayServicesAvailable(this) ==
                ConnectionResult.SUCCESS;
    }

    /**
     * execute performs a blocking network call, which Android forbids on the main thread, so
     * callers run this from SendEmailTask.
     */
    public static void sendMessage ( Gmail service, String userId,
                                     MimeMessage email ) throws IOException, MessagingException {
        Message message = toGmailMessage( email );
        com.google.api.services.gmail.Gmail.Users.Messages.Send messageSend = service.users ().messages().send(userId, message);
        message = messageSend.execute ();
        // Logs the id and full response that Gmail returns for the sent message.
        System.out.println ( "Message id: " + message.getId () );
        System.out.println ( message.toPrettyString () );
    }

    private void showToast ( String message ) {
        Toast.makeText (this, message, Toast.LENGTH_LONG ).show ();
    }

    /**
     * Opens a dialog for choosing a Google account,
     * This is to integrate with the Gmail API.
     */
    @pub.devrel.easypermissions.AfterPermissionGranted (1003)
    private void chooseAccount() {
        // The annotation lets the permission helper call this again once request 1003 is granted.
        // A saved name is selected, and the next trySendEmail passes the account check, so this
        // does not loop. Without a name the account picker opens.
        if ( accountName != null) {
            credential.setSelectedAccountName(accountName );
            trySendEmail();
        } else {
            // Start a dialog from which the user can choose an account
            startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);

        }
    }


    public void checkTelephony(){
        //Check for telephony
        if ( getPackageManager ().hasSystemFeature ( PackageManager.FEATURE_TELEPHONY ) ) {
            hasTelephony = true;
        } else {
            hasTelephony = false;
        }
    }

    /**
     * Shows the disclosure before any account is chosen. The dialog cannot be dismissed by tapping
     * outside it, so the user must press Continue, which starts trySendEmail, or Cancel, which
     * only closes it.
     */
    public void showAccountDialog() {


        AlertDialog.Builder builder = new AlertDialog.Builder ( this );
        builder.setTitle (getString(R.string.choose_email))
                .setMessage(
                        getString(R.string.email_disclosure) )
                .setCancelable ( false )
                .setPositiveButton(getString(R.string.gmail_continue), new DialogInterface.OnClickListener () {
                    public void onClick ( DialogInterface dialog, int id ) {
                        trySendEmail ();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener () {
            public void onClick ( DialogInterface dialog, int id ) {
                // User cancelled the dialog
            }
        });
        AlertDialog dialog = builder.create ();
        dialog.show ();

    }


    /**
     * Handles the results of the Google Play Services, account picker
     * and authorization requests.
     */
    @Override
        protected void onActivityResult ( int requestCode, int resultCode,
                Intent data ) {
            super.onActivityResult ( requestCode, resultCode, data );
            // Each request code resumes the flow that started it; a result that is not OK leaves
            // the screen unchanged.
            switch ( requestCode ) {
                case REQUEST_GOOGLE_PLAY_SERVICES:
                    if ( resultCode != RESULT_OK ) {
                    } else {
                        trySendEmail();
                    }
                    break;
                case REQUEST_ACCOUNT_PICKER:
                    // A usable result needs RESULT_OK and extras that hold the account name.
                    if ( resultCode == RESULT_OK && data != null &&
                            data.getExtras() != null ) {
                        String accountName = data.getStringExtra(
                                AccountManager.KEY_ACCOUNT_NAME );
                        if ( accountName != null) {

                                    // The local accountName hides the field. The service is built
                                    // first, and then the field, the preference and the label are
                                    // updated from the local value.
                                    accountActions.setVisibility(View.VISIBLE);
                                    credential.setSelectedAccountName(accountName);
                                    gmailService = new com.google.api.services.gmail.Gmail.Builder(
                                            httpTransport, jsonFactory, credential)
                                            .setApplicationName(getString(R.string.app_name))
                                            .build();


                            prefsEditor.putString ( "GmailAccountName", accountName );
                            this.accountName = accountName;
                            prefsEditor.commit ();
                            accountLabel.setText ( accountName );
                            accountLabel.setTextColor(ContextCompat.getColor( this, R.color.white));
                            // Stores the account name on the shared Purchases instance under the
                            // attribute "GAccount".
                            Map<String, String> attributes = new HashMap<>();
                            attributes.put("GAccount", accountName);
                            Purchases.getSharedInstance().setAttributes(attributes);
                            // A new link is confirmed at once by sending the test message to the
                            // new address.
                            String[] emails = {"hi", null, null};
                            SendEmailTask sendEmailTask = new SendEmailTask();
                            sendEmailTask.execute(emails);
                        }
                    }
                    break;
                case REQUEST_AUTHORIZATION:
                    // After consent is granted the whole send flow runs again from trySendEmail.
                    if ( resultCode == RESULT_OK ) {
                        trySendEmail();
                    }
                    break;
            }
        }


    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    void showPlayServicesError(final int connectionStatusCode) {
        // getErrorDialog uses REQUEST_GOOGLE_PLAY_SERVICES, so the user's fix returns through
        // onActivityResult.
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(
                SettingsBulkEmailOptions.this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item )
    {

        // The toolbar's up arrow closes this screen and returns to the caller.
        if ( item.getItemId () == android.R.id.home ) {
            finish ();
        }
        return super.onOptionsItemSelected ( item );
    }
    @Override
    public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults )
    {
        // Forwards results so the helper can rerun methods marked AfterPermissionGranted, such as
        // chooseAccount.
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // Forward results to the permission helper
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult( requestCode, permissions, grantResults, this);
    }

    /**
     * No action is taken when permissions are denied.
     */
    @Override
    public void onPermissionsDenied (int requestCode, List perms )
    {

    }

    /**
     * No action here; a grant for 1003 reruns chooseAccount through its annotation.
     */
    @Override
    public void onPermissionsGranted ( int requestCode, List perms )
    {

    }
}
