/*
 * Drives the main TeacherNotes activity through Robolectric and checks what it leaves behind: the
 * "UserDB" SharedPreferences, files under the app's external files directory, dialogs, and the
 * intents it starts. Most tests seed preferences with returningUser() before launch(), because the
 * activity reads them while it is set up. launch() keeps the controller that later pause, stop,
 * restart and resume calls use. The dialog, action-mode and popup helpers idle the main looper
 * after acting, so posted work finishes before the assertions. Premium paths are reached by
 * marking the shared Purchases instance as paid before a launch or a restart.
 */
package com.apps.ips.teachernotes3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.biometrics.BiometricManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The main screen's jobs, started from the launcher as a user starts them, on the data other screens store. */
@RunWith(RobolectricTestRunner.class)
public class TeacherNotesTest {
    /**
     * One day in milliseconds, used to age the stored time stamps; for example, 11 * DAY puts the
     * cloud check eleven days back.
     */
    private static final long DAY = 86400000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("UserDB", Context.MODE_PRIVATE);
    /**
     * Replaced by each launch(), so the lifecycle calls in a test act on the most recent activity.
     */
    private ActivityController<TeacherNotes> controller;

    /** A returning user (no first-run, update or backup dialog) with one class of three students. */
    private void returningUser() {
        // A firstRunDialog value of 29 suppresses the first-run and update dialogs, and a
        // lastCloudCheck of now suppresses the backup reminder. Students are stored as given,
        // family and id triples.
        prefs.edit().putInt("firstRunDialog", 29).putLong("lastCloudCheck", System.currentTimeMillis())
                .putString("classStudentNames0", " ,Cy,Able,3,Al,Zed,1,Bo,Moe,2, ").commit();
    }

    /**
     * Starts from the package's launcher intent, as the home screen would. The looper is idled so
     * that dialogs and activity starts posted during setup are already visible to the test.
     */
    private TeacherNotes launch() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(TeacherNotes.class, launch).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Returns the most recently shown dialog, so each call must follow the action that opened the
     * dialog being checked.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idles after the click because the button handlers may post the dialog's dismissal and any
     * follow-up dialog or activity start.
     */
    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private Intent next(TeacherNotes main) {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The options menu lives on the Toolbar in the window, so menu items are triggered from there
     * and not through the activity's menu callbacks.
     */
    private Menu optionsMenu(TeacherNotes main) {
        return ScreenViews.first(main.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    /**
     * Requires a non-null actionMode, which only exists after at least one student cell has been
     * clicked.
     */
    private void pickCab(TeacherNotes main, int id) {
        main.actionMode.getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads the bitmap drawn in a row's score image, so assertSame can check which entry of
     * scoreBitmaps the row uses.
     */
    private Bitmap scoreIcon(TeacherNotes main, int row) {
        return ((BitmapDrawable) main.barImages[row].getDrawable()).getBitmap();
    }

    @Test
    public void classGridShowsPhotoOrInitialsAndScoreIcons() throws Exception {
        returningUser();
        long now = System.currentTimeMillis();
        // Notes are stored as time, text and rating triples; P and N mark positive and needs-work
        // notes. Cy gets P, P, N and Bo gets one P, while Al gets none.
        prefs.edit().putString("sNotes0CyAble3", " ," + (now - 3000) + ",a,P," + (now - 2000) + ",b,P," + (now - 1000) + ",c,N, ")
                .putString("sNotes0BoMoe2", " ," + now + ",d,P, ").commit();
        File photos = new File(context.getExternalFilesDir(null), "Photos");
        photos.mkdirs();
        // Writing Al_Zed_1.jpg before launch gives Al a photo, which replaces his initials on the
        // grid.
        try (FileOutputStream out = new FileOutputStream(new File(photos, "Al_Zed_1.jpg"))) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        TeacherNotes main = launch();

        assertEquals(3, main.gridLayout.getChildCount());
        // Initials are the family initial followed by the given initial: Cy Able gives "AC" and Bo
        // Moe gives "MB".
        assertEquals("AC", main.initialViews[0].getText().toString());
        assertEquals("", main.initialViews[1].getText().toString());
        assertEquals("MB", main.initialViews[2].getText().toString());
        assertSame(main.scoreBitmaps[5], scoreIcon(main, 0));   // 2 of 3 positive: 66
        assertSame(main.scoreBitmaps[0], scoreIcon(main, 1));   // no notes
        assertSame(main.scoreBitmaps[9], scoreIcon(main, 2));   // all positive
    }

    @Test
    public void firstRunDialogLoadsTheDemoStudents() {
        TeacherNotes main = launch();

        // With no saved preferences the first-run dialog is the one shown, and accepting it loads
        // the demo students.
        AlertDialog first = dialog();
        assertEquals(context.getString(R.string.firstRunMessage), message(first));
        click(first, DialogInterface.BUTTON_POSITIVE);

        // Accepting stores the current dialog version, so the dialog does not return on the next
        // launch.
        assertEquals(29, prefs.getInt("firstRunDialog", 0));
        assertEquals(" ,Emma,Brown,1001,Liam,Chen,1002, ", prefs.getString("classStudentNames0", null));
        // Each demo student also gets an info record keyed by given name, family name and id, with
        // empty extra fields.
        assertEquals(" ,Emma,Brown,1001,,,, ", prefs.getString("sInfoEmmaBrown1001", null));
        assertEquals(2, main.gridLayout.getChildCount());
        assertEquals("Brown, Emma", main.nameLabels[0].getText().toString());
        assertSame(main.scoreBitmaps[4], scoreIcon(main, 0));   // one positive, one needs work
        assertSame(main.scoreBitmaps[9], scoreIcon(main, 1));
        // Accepting the first-run dialog also shows the help overlay.
        assertTrue(main.overlayShown);
    }

    @Test
    public void updateNoticeShowsOnceToEarlierVersions() {
        returningUser();
        // A stored version below 29 makes the launch show the update notice in place of the
        // first-run dialog.
        prefs.edit().putInt("firstRunDialog", 12).commit();

        launch();
        // The shown-dialogs list keeps growing across launches, so an unchanged count of 1 after
        // the second launch proves that no second notice appeared.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(context.getString(R.string.updateMessage), message(dialog()));
        assertEquals(29, prefs.getInt("firstRunDialog", 0));

        controller.pause().stop().destroy();
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void biometricLockOpensOnlyWhenSwitchedOnAndEnrolled() {
        returningUser();
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        // Hardware reports that it can authenticate, but the lock must still wait for the user's
        // switch.
        biometrics.setCanAuthenticate(true);

        assertNull(next(launch()));

        prefs.edit().putBoolean("useFingerPrint", true).commit();
        TeacherNotes main = launch();
        Intent lock = next(main);
        assertEquals(BiometricAuthentication.class.getName(), lock.getComponent().getClassName());
        // The lock screen receives the main screen's density as its scale extra.
        assertEquals(main.density, lock.getFloatExtra("scale", 0), 0);

        // With the switch still on but authentication not possible, launch starts no lock screen.
        biometrics.setCanAuthenticate(false);
        assertNull(next(launch()));
    }

    @Test
    public void cloudBackupReminderAfterTenDaysOpensCloudAccounts() {
        returningUser();
        long before = System.currentTimeMillis();
        // Eleven days exceeds the ten-day gap, so the reminder shows even though returningUser set
        // the check to now.
        prefs.edit().putLong("lastCloudCheck", before - 11 * DAY).commit();

        TeacherNotes main = launch();
        AlertDialog reminder = dialog();
        assertEquals(context.getString(R.string.autoBackupWarning), message(reminder));
        // The check time is reset when the reminder is shown, before any button is pressed, so the
        // reminder will not repeat on the next launch.
        assertTrue(prefs.getLong("lastCloudCheck", 0) >= before);
        click(reminder, DialogInterface.BUTTON_POSITIVE);

        Intent cloud = next(main);
        assertEquals(SettingsCloudAccount.class.getName(), cloud.getComponent().getClassName());
        assertEquals(main.density, cloud.getFloatExtra("scale", 0), 0);
        assertEquals("phone", cloud.getStringExtra("deviceType"));
        assertEquals("Google", cloud.getStringExtra("market"));
    }

    @Test
    public void pauseWritesTheLocalAutoBackupAtMostHourly() throws Exception {
        returningUser();
        TeacherNotes main = launch();
        // The backup file name carries today's date in the default locale, which is the same
        // format the screen uses, so the test can find the file.
        File backup = new File(context.getExternalFilesDir(null), "AutoBackup/TeacherNotes_AutoBackup_"
                + new SimpleDateFormat("yyyy-MMM-dd", Locale.getDefault()).format(new Date()) + ".txt");

        controller.pause();
        String text = new String(Files.readAllBytes(backup.toPath()));
        assertTrue(text.startsWith("Teacher Notes (v3)\nVersion 6"));
        assertTrue(text.contains("\n ,Cy,Able,3,Al,Zed,1,Bo,Moe,2, \n"));
        // The write time kept in memory is also stored in preferences; this stored time is what
        // limits the next write.
        assertEquals(main.lastBackupTimeMs, prefs.getLong("lastBackupTimeMS", 0));

        backup.delete();
        // After the file is deleted, a second pause within the hour must not write it again, which
        // shows the gap is measured from the stored time and not by checking whether the file
        // exists.
        controller.resume().pause();
        assertFalse(backup.exists());
    }

    @Test
    public void reviewPromptOnlyForPremiumAfterNinetyDays() {
        returningUser();
        // Ninety-one days exceeds the ninety-day gap, so only premium status decides whether the
        // review prompt runs.
        long stamp = System.currentTimeMillis() - 91 * DAY;
        prefs.edit().putLong("reviewCheckMS", stamp).commit();

        launch();
        // Unpaid, the stamp stays untouched.
        assertEquals(stamp, prefs.getLong("reviewCheckMS", 0));

        controller.pause().stop();
        // The stamp is checked again on restart, so premium set while stopped takes effect on the
        // next start.
        Purchases.getSharedInstance().setPaid(true);
        controller.restart().start().resume();
        shadowOf(getMainLooper()).idle();
        // A stamp newer than stamp + 90 days can only come from resetting it to about now; it
        // shows the prompt path ran and restarted the wait.
        assertTrue(prefs.getLong("reviewCheckMS", 0) > stamp + 90 * DAY);
    }

    @Test
    public void classSwitchWithoutPremiumOffersPremium() {
        returningUser();
        TeacherNotes main = launch();

        main.classSpinner.performClick();
        AlertDialog offer = dialog();
        // Unpaid users get the feature offer in place of the class menu.
        assertEquals(context.getString(R.string.featureNotAvailable), message(offer));
        click(offer, DialogInterface.BUTTON_POSITIVE);

        Intent store = next(main);
        assertEquals(SettingsInAppPurchase.class.getName(), store.getComponent().getClassName());
        assertEquals("Google", store.getStringExtra("market"));
        // Declining the switch leaves the current class at 0.
        assertEquals(0, prefs.getInt("currentPeriod", 0));
    }

    @Test
    public void classSwitchWithPremiumLoadsTheChosenClass() {
        returningUser();
        // classNames holds one slot per class between the leading " ," and the trailing ", ". Only
        // Math and Art are named and the remaining slots are empty.
        prefs.edit().putString("classNames", " ,Math,Art,,,,,,,,,,,,,,,,,,, ")
                .putString("classStudentNames1", " ,Dee,Dot,4, ").commit();
        Purchases.getSharedInstance().setPaid(true);
        TeacherNotes main = launch();
        assertEquals("Math", main.classSpinner.getText().toString());

        main.classSpinner.performClick();
        PopupMenu classes = ShadowPopupMenu.getLatestPopupMenu();
        // The menu always lists ten classes, and an unnamed class gets a numbered fallback title,
        // so index 2 reads "Class 3".
        assertEquals(10, classes.getMenu().size());
        assertEquals("Class 3", classes.getMenu().getItem(2).getTitle().toString());
        // Menu item ids equal class indexes, so id 1 selects Art, saves currentPeriod and reloads
        // the grid with Art's single student.
        classes.getMenu().performIdentifierAction(1, 0);

        assertEquals(1, prefs.getInt("currentPeriod", 0));
        assertEquals("Art", main.classSpinner.getText().toString());
        assertEquals(1, main.gridLayout.getChildCount());
        assertEquals("Dot, Dee", main.nameLabels[0].getText().toString());
    }

    @Test
    public void switchingClassEndsTheSelection() {
        returningUser();
        prefs.edit().putString("classStudentNames1", " ,Dee,Dot,4,Ed,Elm,5, ").commit();
        Purchases.getSharedInstance().setPaid(true);
        TeacherNotes main = launch();

        // Selects the third student of class 0, then moves to class 1 and back. If the selection
        // survived, clicking cell 0 would make the count 2 and not 1.
        main.cellFrames[2].performClick();
        for (int period = 1; period >= 0; period--) {
            main.classSpinner.performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(period, 0);
        }
        main.cellFrames[0].performClick();
        assertEquals("1", main.actionMode.getTitle().toString());
    }

    @Test
    public void sortingEndsTheSelection() {
        returningUser();
        TeacherNotes main = launch();

        main.cellFrames[0].performClick();
        main.sortButton.performClick();
        // Any sort choice must end the action mode and clear the selection flags, because rows
        // move and old indexes would point at other students.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        assertNull(main.actionMode);
        assertFalse(main.selectedFlags[0]);
    }

    @Test
    public void sortsByGivenNameFamilyNameAndScore() {
        returningUser();
        // Bo gets one positive note and Cy one needs-work note, while Al has none. Ids 0, 1 and 2
        // then sort by given name, by family name and by score.
        prefs.edit().putString("sNotes0BoMoe2", " ,1600000000000,x,P, ").putString("sNotes0CyAble3", " ,1600000000000,y,N, ").commit();
        TeacherNotes main = launch();

        // The score order puts Bo's 100 percent first, then Cy's 0 percent, then Al with no notes.
        String[] expected = {" ,Al,Zed,1,Bo,Moe,2,Cy,Able,3, ", " ,Cy,Able,3,Bo,Moe,2,Al,Zed,1, ", " ,Bo,Moe,2,Cy,Able,3,Al,Zed,1, "};
        for (int id = 0; id < 3; id++) {
            main.sortButton.performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
            assertEquals(expected[id], prefs.getString("classStudentNames0", null));
        }
        assertEquals("Moe, Bo", main.nameLabels[0].getText().toString());
        // After the score sort the grid is rebuilt in the new order, so row 0 shows Bo and his
        // all-positive icon.
        assertSame(main.scoreBitmaps[9], scoreIcon(main, 0));
    }

    @Test
    public void typedNoteGoesToEverySelectedStudent() {
        returningUser();
        TeacherNotes main = launch();

        main.cellFrames[0].performClick();
        main.cellFrames[2].performClick();
        // The action mode title counts the selected students.
        assertEquals("2", main.actionMode.getTitle().toString());
        pickCab(main, R.id.action_cab_note);
        AlertDialog note = dialog();
        ScreenViews.first(note.getWindow().getDecorView(), EditText.class).setText("Kind, helpful");
        // Picks the positive rating before saving, which is why both notes end in P.
        ScreenViews.withText(note.getWindow().getDecorView(), context.getString(R.string.positive)).performClick();
        click(note, DialogInterface.BUTTON_POSITIVE);

        // The comma in the typed text is stored as "#!" because commas separate the fields of the
        // note list.
        assertTrue(prefs.getString("sNotes0CyAble3", "").endsWith(",Kind#! helpful,P, "));
        assertTrue(prefs.getString("sNotes0BoMoe2", "").endsWith(",Kind#! helpful,P, "));
        // The unselected student gets no notes key at all.
        assertFalse(prefs.contains("sNotes0AlZed1"));
        assertNull(main.actionMode);
        assertSame(main.scoreBitmaps[9], scoreIcon(main, 0));
    }

    @Test
    public void quickNotesAddRatedNotesAndAnEmptyListWarns() {
        returningUser();
        TeacherNotes main = launch();

        main.cellFrames[1].performClick();
        pickCab(main, R.id.action_cab_plus);
        AlertDialog plus = dialog();
        // Item 1 of the positive quick-note list is "Great effort" and item 0 of the needs-work
        // list is "Off task". Each list carries its own rating.
        plus.getListView().performItemClick(null, 1, 1);
        click(plus, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getString("sNotes0AlZed1", "").endsWith(",Great effort,P, "));

        main.cellFrames[1].performClick();
        pickCab(main, R.id.action_cab_minus);
        AlertDialog minus = dialog();
        minus.getListView().performItemClick(null, 0, 0);
        click(minus, DialogInterface.BUTTON_POSITIVE);
        String notes = prefs.getString("sNotes0AlZed1", "");
        assertTrue(notes.contains(",Great effort,P,") && notes.endsWith(",Off task,N, "));
        // One P and one N give 50 percent, which maps to scoreBitmaps[4], the same as the demo
        // student with one of each.
        assertSame(main.scoreBitmaps[4], scoreIcon(main, 1));

        main.cellFrames[1].performClick();
        pickCab(main, R.id.action_cab_neutral);
        // The neutral quick-note list is empty, so choosing it shows a warning and no list dialog.
        assertEquals(context.getString(R.string.noneExist), message(dialog()));
    }

    @Test
    public void noteLimitKeepsAFullStudentsNotesAndWarns() {
        returningUser();
        StringBuilder full = new StringBuilder(" ,");
        // Builds 101 notes for Cy, a count that the limit treats as full.
        for (int i = 0; i < 101; i++) full.append(1600000000000L + i).append(",n,P,");
        full.append(' ');
        prefs.edit().putString("sNotes0CyAble3", full.toString()).commit();
        TeacherNotes main = launch();

        main.cellFrames[0].performClick();
        main.cellFrames[1].performClick();
        pickCab(main, R.id.action_cab_note);
        AlertDialog note = dialog();
        ScreenViews.first(note.getWindow().getDecorView(), EditText.class).setText("Late");
        click(note, DialogInterface.BUTTON_POSITIVE);

        // The full student's notes stay byte for byte the same, while the other selected student
        // still gets the note.
        assertEquals(full.toString(), prefs.getString("sNotes0CyAble3", null));
        // No rating was chosen, so the rating field stays empty.
        assertTrue(prefs.getString("sNotes0AlZed1", "").endsWith(",Late,, "));
        // After saving, the limit warning is the last dialog shown.
        assertEquals(context.getString(R.string.maxReached), message(dialog()));
    }

    @Test
    public void buttonsAndRowsOpenTheirScreensWithExtras() {
        returningUser();
        prefs.edit().putString("classNames", " ,Math,,,,,,,,,,,,,,,,,,,, ").commit();
        TeacherNotes main = launch();

        main.photoButton.performClick();
        Intent photos = next(main);
        assertEquals(StudentPhotos.class.getName(), photos.getComponent().getClassName());
        assertEquals(0, photos.getIntExtra("currentPeriod", -1));
        assertEquals("Math", photos.getStringExtra("className"));
        // byPassIAP defaults to true here, so reading false proves that the extra was sent as
        // false.
        assertFalse(photos.getBooleanExtra("byPassIAP", true));
        assertEquals(main.density, photos.getFloatExtra("scale", 0), 0);

        main.logButton.performClick();
        Intent classLog = next(main);
        assertEquals(LogOverallUI.class.getName(), classLog.getComponent().getClassName());
        assertEquals(0, classLog.getIntExtra("currentClass", -1));
        assertEquals("phone", classLog.getStringExtra("deviceType"));

        main.addStudentFab.performClick();
        Intent manage = next(main);
        assertEquals(ManageStudents.class.getName(), manage.getComponent().getClassName());
        assertEquals(0, manage.getIntExtra("currentClass", -1));
        assertEquals("Google", manage.getStringExtra("market"));

        main.nameRows[1].performClick();
        Intent edit = next(main);
        assertEquals(EditStudent.class.getName(), edit.getComponent().getClassName());
        // A row passes the student key built from given name, family name and id, with no
        // separators, the same key used for the notes preferences.
        assertEquals("AlZed1", edit.getStringExtra("loadNameString"));
        assertEquals(0, edit.getIntExtra("classInt", -1));
        assertFalse(edit.getBooleanExtra("newStudent", true));

        main.logButtons[2].performClick();
        Intent studentLog = next(main);
        assertEquals(LogUI.class.getName(), studentLog.getComponent().getClassName());
        // The per-row log button passes the row index as "i".
        assertEquals(2, studentLog.getIntExtra("i", -1));
        assertEquals("Google", studentLog.getStringExtra("market"));
    }

    @Test
    public void backAsksFirstThenExitsAndBacksUp() {
        returningUser();
        // A backup time of now is inside the hourly gap. The exit path still writes one file, so
        // leaving does not wait for that gap.
        prefs.edit().putLong("lastBackupTimeMS", System.currentTimeMillis()).commit();
        TeacherNotes main = launch();
        File autoBackup = new File(context.getExternalFilesDir(null), "AutoBackup");

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(context.getString(R.string.exitNote), message(dialog()));
        // Declining the exit prompt keeps the activity open; the next back press shows the prompt
        // again.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertEquals(context.getString(R.string.exitApp), ShadowToast.getTextOfLatestToast());
        controller.pause();
        // Counts the files in the AutoBackup directory after the pause that follows finishing, to
        // check that exactly one backup was written.
        assertEquals(1, autoBackup.list().length);
    }

    @Test
    public void helpOverlayTogglesAndLinksToHelpVideos() {
        returningUser();
        TeacherNotes main = launch();
        Menu menu = optionsMenu(main);

        menu.performIdentifierAction(R.id.action_view_help, 0);
        // The same menu item shows the overlay and hides it again on the next use.
        assertEquals(View.VISIBLE, main.overlayView.getVisibility());
        ScreenViews.withText(main.overlayView, context.getString(R.string.webHelp)).performClick();
        Intent videos = next(main);
        assertEquals(Intent.ACTION_VIEW, videos.getAction());
        assertEquals("https://help.example/videos", videos.getDataString());

        menu.performIdentifierAction(R.id.action_view_help, 0);
        assertEquals(View.GONE, main.overlayView.getVisibility());
    }

    @Test
    public void menuOpensStudentsOtherAppsPremiumAndSettings() {
        returningUser();
        TeacherNotes main = launch();
        Menu menu = optionsMenu(main);

        menu.performIdentifierAction(R.id.memory_manage_main, 0);
        Intent manage = next(main);
        assertEquals(ManageStudents.class.getName(), manage.getComponent().getClassName());
        assertEquals(0, manage.getIntExtra("currentClass", -1));

        menu.performIdentifierAction(R.id.action_other_apps, 0);
        Intent other = next(main);
        assertEquals(OtherApps.class.getName(), other.getComponent().getClassName());
        assertEquals("Google", other.getStringExtra("market"));
        assertEquals("phone", other.getStringExtra("deviceType"));

        // Unpaid users see the premium item; the rate item takes its place once they pay.
        assertTrue(menu.findItem(R.id.action_get_premium).isVisible());
        menu.performIdentifierAction(R.id.action_get_premium, 0);
        assertEquals(SettingsInAppPurchase.class.getName(), next(main).getComponent().getClassName());

        menu.performIdentifierAction(R.id.action_settings, 0);
        Intent settings = next(main);
        assertEquals(SettingsMain.class.getName(), settings.getComponent().getClassName());
        // Settings receive the current font size and the premium flag, which is false for an
        // unpaid user.
        assertEquals(main.fontSize, settings.getIntExtra("fontSize", 0));
        assertFalse(settings.getBooleanExtra("hasPremium", true));
        assertEquals("Google", settings.getStringExtra("market"));
    }

    @Test
    public void menuSendsFeedbackOpensSurveyAndSharesTheApp() {
        returningUser();
        TeacherNotes main = launch();
        Menu menu = optionsMenu(main);

        menu.performIdentifierAction(R.id.action_feedback, 0);
        Intent mail = next(main);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@notes-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Regarding Teacher Notes", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        menu.performIdentifierAction(R.id.action_help_us_improve, 0);
        assertEquals("https://survey.example/feedback", next(main).getDataString());

        menu.performIdentifierAction(R.id.action_share, 0);
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is wrapped in a chooser, so the real send intent is read from the
        // chooser's extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.shareTextGoogle), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateAppReplacesGetPremiumForPremiumUsers() {
        returningUser();
        Menu unpaid = optionsMenu(launch());
        assertFalse(unpaid.findItem(R.id.action_rateApp).isVisible());

        Purchases.getSharedInstance().setPaid(true);
        TeacherNotes main = launch();
        Menu menu = optionsMenu(main);
        assertFalse(menu.findItem(R.id.action_get_premium).isVisible());
        assertTrue(menu.findItem(R.id.action_rateApp).isVisible());
        menu.performIdentifierAction(R.id.action_rateApp, 0);
        // The rate item opens the app's store page for this package.
        assertEquals("market://details?id=com.apps.ips.teachernotes3", next(main).getDataString());
    }

    @Test
    public void weekMonthAndLastMonthStartAtMidnightOfTheirFirstDay() {
        // The default time zone is changed for this test only and is restored in finally, so other
        // tests keep the original zone.
        TimeZone saved = TimeZone.getDefault();
        try {
            // A zone where it is now 18:xx, so the hour of the 12-hour clock (6) is neither the hour of day nor 0.
            int offset = (18 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
            // GMT offsets run from -12 to +14, so an offset above 14 wraps to a negative one. For
            // example, at 03:xx UTC the offset is (18 - 3 + 24) % 24 = 15, which becomes GMT-9.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", offset > 14 ? offset - 24 : offset)));
            returningUser();
            TeacherNotes main = launch();

            Calendar week = Calendar.getInstance();
            // Moves back to the day whose DAY_OF_WEEK is 1; on a day with value 4, that means
            // three days back.
            week.add(Calendar.DATE, 1 - week.get(Calendar.DAY_OF_WEEK));
            Calendar month = Calendar.getInstance();
            month.set(Calendar.DAY_OF_MONTH, 1);
            Calendar lastMonth = Calendar.getInstance();
            lastMonth.set(Calendar.DAY_OF_MONTH, 1);
            lastMonth.add(Calendar.MONTH, -1);
            String[] types = {"Week", "Month", "LastMonth"};
            Calendar[] firstDays = {week, month, lastMonth};
            for (int i = 0; i < 3; i++) {
                prefs.edit().putString("rangeType", types[i]).commit();
                // Cycling the lifecycle makes the screen read the new rangeType and recompute
                // rangeStartMs.
                controller.pause().stop().restart().start().resume();
                Calendar start = Calendar.getInstance();
                start.setTimeInMillis(main.rangeStartMs);
                // Each start must fall on the expected first day at hour 0 and minute 0. At 18:xx,
                // a start hour taken from the 12-hour field would read 6 and fail.
                assertEquals(types[i], firstDays[i].get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
                assertEquals(types[i], 0, start.get(Calendar.HOUR_OF_DAY));
                assertEquals(types[i], 0, start.get(Calendar.MINUTE));
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
