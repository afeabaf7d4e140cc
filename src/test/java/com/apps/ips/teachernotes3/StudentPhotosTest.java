/*
 * Tests the photo screen that the main screen opens, using real JPEG files under the app's
 * external "Photos" directory. The Before method seeds one class of two students and opens the
 * main screen; openPhotos() then follows the photo button's intent into StudentPhotos. Each test
 * acts on a row's buttons and checks three things: which file exists, what the main screen shows
 * once it is restarted, and whether a student's log sees the photo. A photo file is named
 * given_family_id, so Ann O:Brien with id 7 becomes Ann_O-Brien_7 and Bo Kim with an empty id
 * becomes Bo_Kim_.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudentPhotosTest {

    private Context context;
    private ActivityController<TeacherNotes> mainController;
    private TeacherNotes main;

    @Before
    public void openMainScreen() {
        // The student list holds given, family and id triples between the leading " ," and the
        // trailing ", ". The firstRunDialog value of 29 skips the first-run and update dialogs, so
        // no dialog covers the grid.
        context = RuntimeEnvironment.getApplication();
        // The first student's family name holds ':', which the photo's file name turns into '-'.
        context.getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit()
                .putString("classStudentNames0", " ,Ann,O:Brien,7,Bo,Kim,, ").putInt("firstRunDialog", 29).commit();
        mainController = Robolectric.buildActivity(TeacherNotes.class).setup();
        main = mainController.get();
    }

    /**
     * Checks that the photo button really targets StudentPhotos, and then reuses that intent so
     * the extras match. Pausing and stopping the main screen lets the tests later call
     * restart().resume() on it, which makes it reload photos and initials.
     */
    private StudentPhotos openPhotos() {
        main.photoButton.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StudentPhotos.class.getName(), intent.getComponent().getClassName());
        mainController.pause().stop();
        return Robolectric.buildActivity(StudentPhotos.class, intent).setup().get();
    }

    /**
     * In the shown tests, the button index is a child of the photo view's parent row: index 2
     * starts the image picker and index 3 removes the photo.
     */
    private void clickRow(StudentPhotos photos, int row, int button) {
        ((ViewGroup) photos.photoViews[row].getParent()).getChildAt(button).performClick();
    }

    private File photo(String name) {
        return new File(context.getExternalFilesDir(null), "Photos/" + name + ".jpg");
    }

    /**
     * Writes an 800 by 700 red JPEG at quality 90, which gives the screen a real image to decode
     * and store.
     */
    private File writeImage(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 700, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void pickedImageIsStoredAndShownOnMainScreenAndLog() throws Exception {
        StudentPhotos photos = openPhotos();
        clickRow(photos, 0, 2);
        // The pick button must start a GET_CONTENT request for a result; that intent is then
        // answered with the file URI, as a picker would answer it.
        ShadowActivity.IntentForResult picker = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri picked = Uri.fromFile(writeImage(new File(context.getCacheDir(), "picked.jpg")));
        shadowOf(photos).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Only the row that was clicked gets a file, and the colon in the family name appears as a
        // dash.
        assertTrue(photo("Ann_O-Brien_7").exists());
        assertFalse(photo("Bo_Kim_").exists());

        photos.finish();
        mainController.restart().resume();
        // A student with a photo shows no initials. Bo Kim has none and shows family initial then
        // given initial, "KB".
        assertEquals("", main.initialViews[0].getText().toString());
        assertEquals("KB", main.initialViews[1].getText().toString());

        main.logButtons[0].performClick();
        LogUI log = Robolectric.buildActivity(LogUI.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The log is opened from student 0's log button with the exact intent the main screen
        // started, so photoExists reflects how that screen resolves Ann's photo file.
        assertTrue(log.photoExists);
    }

    @Test
    public void removeDeletesOnlyThatStudentsPhoto() throws Exception {
        writeImage(photo("Ann_O-Brien_7"));
        writeImage(photo("Bo_Kim_"));
        StudentPhotos photos = openPhotos();
        // Row 1's remove button must delete Bo's file and leave Ann's, which shows that removal is
        // keyed by the row's own student.
        clickRow(photos, 1, 3);
        assertTrue(photo("Ann_O-Brien_7").exists());
        assertFalse(photo("Bo_Kim_").exists());

        photos.finish();
        mainController.restart().resume();
        // With the photo gone, Bo's cell falls back to the initials "KB" after the main screen
        // reloads.
        assertEquals("KB", main.initialViews[1].getText().toString());
    }
}
