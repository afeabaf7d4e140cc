/*
 * Locks the app behind a biometric or device-credential check. onCreate builds a silver screen
 * with a toolbar and a centred message, then immediately shows a BiometricPrompt. The prompt
 * reports on a single-thread executor. Errors are posted back through a Handler to reveal the
 * hidden retry and exit buttons, while success finishes the activity. Retry shows the prompt
 * again, exit ends the process and back is ignored, so success or exit are the only ways off the
 * screen. The executor lives as long as the activity and is shut down in onDestroy.
 */
package com.apps.ips.teachernotes3;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BiometricAuthentication extends AppCompatActivity
{
    int padding;
    float scaleFactor;

    BiometricPrompt biometricPrompt;
    ExecutorService executor;

    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // A missing "scale" extra yields 0.0, which makes every padding below zero.
        scaleFactor = extras.getFloat("scale");
        // Base padding unit scaled to the device, for example a scale of 2.0 gives 10 px, so the
        // message's bottom padding becomes 40 px.
        padding = (int)(5 * scaleFactor);

        //region Toolbar layout setup
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.silver));

        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.silver));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(getString(R.string.APP_BACKUP_SCREEN));

        layout.addView(toolbar);
        // Pushes the toolbar below the status bar by using the bar's height as its top margin;
        // returning CONSUMED stops the insets from reaching other views.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, windowInsets) ->
        {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navigationBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mlp.topMargin = insets.top;
            view.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });
        //endregion


        //region Login Layout
        LinearLayout loginLayout = new LinearLayout(this);
        loginLayout.setOrientation(LinearLayout.VERTICAL);
        loginLayout.setGravity(Gravity.CENTER);

        final TextView usage = new TextView(this);
        usage.setText(getString(R.string.BIOMETRIC_FAILED));
        usage.setTextColor(ContextCompat.getColor(this, R.color.white));
        usage.setTextSize(18);
        usage.setGravity(Gravity.CENTER);
        usage.setPadding(padding, padding, padding, padding * 4);

        TextView retryButton = new TextView(this);
        retryButton.setTextColor(Color.rgb(30,30,30));
        retryButton.setTextSize(20);
        retryButton.setText(getString(R.string.RETRY).toUpperCase());
        retryButton.setTextColor(ContextCompat.getColor(this, R.color.black));
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setPadding(padding, padding * 2, padding, padding * 2);
        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike the first prompt, this one leaves confirmation at its default, and it
                // also lets the device PIN, pattern or password stand in for a biometric.
                final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.BIOMETRIC_TITLE))
                        .setSubtitle(getString(R.string.BIOMETRIC_FAILED))
                        .setDeviceCredentialAllowed(true)
                        .build();
                biometricPrompt.authenticate(promptInfo);
            }
        });

        final TextView exitButton = new TextView(this);
        exitButton.setTextColor(Color.rgb(30,30,30));
        exitButton.setTextSize(20);
        exitButton.setText(getString(R.string.MessageBoxNegativeButton).toUpperCase());
        exitButton.setTextColor(ContextCompat.getColor(this, R.color.red));
        exitButton.setGravity(Gravity.CENTER);
        exitButton.setPadding(padding, padding * 2, padding, padding * 2);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Terminates the whole process rather than just this activity, so the locked
                // content is never reached.
                System.exit(0);
            }
        });


        loginLayout.addView(usage);
        loginLayout.addView(retryButton);
        loginLayout.addView(exitButton);
        layout.addView(loginLayout);
        // Both buttons stay hidden while the first prompt is up and only appear after an error.
        retryButton.setVisibility (View.GONE);
        exitButton.setVisibility (View.GONE);
        //endregion

        //region Biometric initialisation
        final Handler handler = new Handler();
        executor = Executors.newSingleThreadExecutor();
        // Callbacks arrive on the executor's worker thread, not the UI thread.
        biometricPrompt = new BiometricPrompt(BiometricAuthentication.this, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(final int errorCode, final CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (errorCode)
                        {
                            // Every error ends the prompt, so each one reveals retry and exit.
                            case BiometricPrompt.ERROR_USER_CANCELED:
                            case BiometricPrompt.ERROR_CANCELED:
                            case BiometricPrompt.ERROR_NO_BIOMETRICS:
                            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                            case BiometricPrompt.ERROR_UNABLE_TO_PROCESS:
                            case BiometricPrompt.ERROR_TIMEOUT:
                            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                            case BiometricPrompt.ERROR_LOCKOUT:
                            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                            case BiometricPrompt.ERROR_NO_SPACE:
                            case BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED:
                            case BiometricPrompt.ERROR_VENDOR:
                            default:
                                // The message text stays as set at start-up; only the buttons
                                // change.
                                retryButton.setVisibility (View.VISIBLE);
                                exitButton.setVisibility (View.VISIBLE);
                                break;
                        }
                    }
                });
            }

            @Override
            public void onAuthenticationFailed()
            {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
            {
                super.onAuthenticationSucceeded(result);
                // Success closes this screen and returns to the activity that launched it.
                finish();
            }
        });
        //endregion

        setContentView (layout);

        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.BIOMETRIC_TITLE))
            .setSubtitle(getString(R.string.BIOMETRIC_FAILED))
            .setDeviceCredentialAllowed(true)
            .setConfirmationRequired(false)
            .build();
        // Shown after setContentView, so the message screen is already behind the prompt when it
        // appears.
        biometricPrompt.authenticate(promptInfo);
    }


    /**
     * Each screen makes its own worker thread, so it ends with the screen.
     */
    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
        // shutdown lets any queued callback finish and then stops the worker thread; it does not
        // interrupt one that is already running.
        executor.shutdown();
    }

    @Override
    public void onBackPressed ()
    {
        // Back navigation is disabled on the authentication screen.
    }
}
