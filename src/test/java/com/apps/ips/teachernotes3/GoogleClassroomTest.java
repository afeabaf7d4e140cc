/*
 * Covers SettingsGoogleClassroom against the CloudServer stub. Tapping the account row starts the
 * system account chooser, and the test hands back the chooser's result. The screen then stores the
 * account and loads its courses while a progress dialog shows. Polling until that dialog closes is
 * how the test knows the fetch has finished. A long press clears the stored account.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.CloudServer;

/** SettingsGoogleClassroom: choosing the account loads its courses; a long press forgets it. */
@RunWith(RobolectricTestRunner.class)
public class GoogleClassroomTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("UserDB", Context.MODE_PRIVATE);
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = CloudServer.start();
        // The account must exist in AccountManager so the name returned by the chooser resolves to
        // a real account.
        shadowOf(AccountManager.get(app)).addAccount(new Account("teacher@gmail.com", "com.google"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** As SettingsMain opens it. */
    private SettingsGoogleClassroom open() {
        // The extras SettingsMain passes; the screen reads scale and deviceType when it starts.
        Intent intent = new Intent(app, SettingsGoogleClassroom.class).putExtra("scale", 1f).putExtra("deviceType", "phone");
        return Robolectric.buildActivity(SettingsGoogleClassroom.class, intent).setup().get();
    }

    @Test
    public void choosingTheAccountLoadsItsCourses() throws Exception {
        // One course for this account on the stub, so the course list request has something to
        // return.
        server.addCourse("teacher@gmail.com", "615432198765", "Grade 5 Science");
        SettingsGoogleClassroom screen = open();
        ((View) screen.accountText.getParent()).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Stands in for the chooser finishing: the screen's result handler receives the account
        // name as a real chooser would send it.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "teacher@gmail.com"));

        CloudServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Exactly one request: a course list fetch made as the chosen account, with nothing else
        // sent.
        assertEquals("[teacher@gmail.com GET classroom.googleapis.com/v1/courses]", server.calls.toString());
        assertEquals("teacher@gmail.com", prefs.getString("classRoomAccountName", null));
        // The label shows the stored name with a leading space.
        assertEquals(" teacher@gmail.com", screen.accountText.getText().toString());
    }

    @Test
    public void longPressForgetsTheAccountAndATapPicksAgain() {
        prefs.edit().putString("classRoomAccountName", "teacher@gmail.com").commit();
        SettingsGoogleClassroom screen = open();
        View row = (View) screen.accountText.getParent();

        // A long press removes the key entirely and puts back the placeholder text.
        row.performLongClick();
        assertNull(prefs.getString("classRoomAccountName", null));
        assertEquals(app.getString(R.string.no_account_selected), screen.accountText.getText().toString());
        row.performClick();
        // With no stored account, a tap opens the Google Play services account chooser again.
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", shadowOf(screen).getNextStartedActivity().getAction());
    }
}
