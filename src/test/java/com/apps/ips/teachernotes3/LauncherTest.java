/*
 * Starts the app the way the system launcher does: it resolves the launcher intent from the
 * manifest instead of naming an activity. It checks the main screen's class grid and toolbar, then
 * lays the window out at phone size and renders it to a PNG. Native graphics mode makes that
 * drawing produce real pixels.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start command: opens the manifest's launcher activity as a new user does and pictures its window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void launcherOpensClassGridAndToolbar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest must name GlobalVar as the application class; other screens cast the
        // context to it.
        assertTrue(context instanceof GlobalVar);
        context.getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit()
                .putString("classStudentNames0", " ,Ada,Lovelace,1,Alan,Turing,2, ").commit();
        // Resolving through the package manager means a change to the launcher entry in the
        // manifest is caught here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();

        TeacherNotes main = (TeacherNotes) activity;
        // Two seeded students give two grid children, and names show last name first.
        assertEquals(2, main.gridLayout.getChildCount());
        assertEquals("Lovelace, Ada", main.nameLabels[0].getText().toString());
        assertNotNull(main.getSupportActionBar());
        assertFalse(ScreenViews.all(activity.getWindow().getDecorView(), Toolbar.class).isEmpty());

        View decor = activity.getWindow().getDecorView();
        // The window is measured and laid out by hand at 1080×1920 so the draw has a real size to
        // fill.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, so the PNG lands under target in the working directory the tests run
        // from.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
