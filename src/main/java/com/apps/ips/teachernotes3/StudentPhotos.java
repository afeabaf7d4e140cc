/*
 * Lists one row per student of a class, with a round photo thumbnail, the name, and Choose and
 * Remove actions, and keeps each picked photo as a JPEG in the Photos folder under the app's
 * external files directory. onCreate parses the stored roster into studentNames, three entries per
 * student, and builds photoViews in the same order. Row i, photoViews[i], request code i and
 * photoFile(i) therefore all refer to the same student. Choose starts the system picker with the
 * row index as request code, and onActivityResult writes the decoded image to that index's file.
 * Remove deletes the file, and every change ends in showPhoto, which alone turns a file, or its
 * absence, into the shown image.
 */
package com.apps.ips.teachernotes3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Photos of the students of one class: a photo is picked from the system's image picker and kept
 * as Photos/<given>_<family>_<middle>.jpg, the name TeacherNotes and LogUI read it under.
 */
public class StudentPhotos extends AppCompatActivity
{
    /**
     * The "UserDB" store, read here only for the roster and the name order.
     */
    SharedPreferences prefs;
    /**
     * Density factor from the caller; spacing and imageSize are both derived from it.
     */
    float scale;
    /**
     * Side of each square thumbnail in pixels; e.g. scale 2.0 gives (int)(120.5) = 120.
     */
    int imageSize;
    int classSize;
    /**
     * Flat array: given, family and middle name of student i sit at 3i, 3i+1 and 3i+2.
     */
    String[] studentNames;
    /**
     * One view per row, in roster order; showPhoto replaces its drawable.
     */
    ImageView[] photoViews;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TypedValue outValue = new TypedValue();
        // Resolved once, so every Choose and Remove button reuses the theme's selectable
        // background.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", Context.MODE_PRIVATE);

        Bundle extras = getIntent().getExtras();
        int currentPeriod = extras.getInt("currentPeriod");
        scale = extras.getFloat("scale");
        // The caller must supply deviceType, because equals is called on it directly.
        String deviceType = extras.getString("deviceType");
        int spacing = (int) (5 * scale);
        // The +0.5f rounds to the nearest pixel, while spacing truncates: at scale 1.5, imageSize
        // is (int)90.5 = 90 and spacing is (int)7.5 = 7.
        imageSize = (int) (60.0f * scale + 0.5f);

        // Only "ltablet" and "mtablet" may rotate; every other device type is locked to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Stored as " ,given,family,middle,..., " (TeacherNotes.loadClassStudents).
        String[] tempArray = prefs.getString("classStudentNames" + currentPeriod, " , ").split(",");
        // The blank first and last entries are dropped, and three entries make one student. "
        // ,Ann,Lee,B, " splits into 5 parts, giving (5-2)/3 = 1; the default " , " splits into 2
        // parts, giving 0 rows.
        classSize = (tempArray.length - 2) / 3;
        studentNames = new String[classSize * 3];
        // Starts at index 1 to skip the leading blank entry.
        System.arraycopy(tempArray, 1, studentNames, 0, classSize * 3);
        // true shows "given family", false shows "family, given".
        boolean firstNameFirst = prefs.getBoolean("nameOrder", false);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));

        Toolbar toolBar = new Toolbar(this);
        toolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorBlack));
        toolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which finishes the
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(extras.getString("className"));
        rootLayout.addView(toolBar);

        // edge to edge: push the toolbar below the top inset
        ViewCompat.setOnApplyWindowInsetsListener(toolBar, (v, windowInsets) -> {
            Insets statusBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = statusBarsInsets.top;
            v.setLayoutParams(params);
            // Returning CONSUMED stops the insets being passed on, so only the toolbar is offset.
            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setPadding(spacing, spacing, spacing, spacing);
        photoViews = new ImageView[classSize];

        for (int i = 0; i < classSize; i++) {
            // Final copy for the listeners below, since i keeps changing after they are created.
            final int index = i;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, spacing, 0, spacing);

            photoViews[i] = new ImageView(this);
            photoViews[i].setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));

            TextView nameLabel = new TextView(this);
            // Width 0 with weight 1 gives the name all space left after the photo and buttons,
            // keeping the buttons at the right edge.
            nameLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            nameLabel.setPadding(2 * spacing, 0, spacing, 0);
            nameLabel.setTextSize(16);
            nameLabel.setTextColor(ContextCompat.getColor(this, R.color.textColorBlack));
            if (firstNameFirst) {
                nameLabel.setText(studentNames[i * 3] + " " + studentNames[i * 3 + 1]);
            } else {
                nameLabel.setText(studentNames[i * 3 + 1] + ", " + studentNames[i * 3]);
            }

            TextView chooseButton = new TextView(this);
            chooseButton.setText(getString(R.string.choosePhoto));
            chooseButton.setTextColor(ContextCompat.getColor(this, R.color.blue));
            chooseButton.setTextSize(16);
            chooseButton.setBackgroundResource(outValue.resourceId);
            chooseButton.setPadding(spacing, spacing, spacing, spacing);
            // The request code carries the row, so the result goes to that student.
            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, index);
                }
            });

            TextView removeButton = new TextView(this);
            removeButton.setText(getString(R.string.remove));
            removeButton.setTextColor(ContextCompat.getColor(this, R.color.blue));
            removeButton.setTextSize(16);
            removeButton.setBackgroundResource(outValue.resourceId);
            removeButton.setPadding(spacing, spacing, spacing, spacing);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete result is ignored; either way showPhoto then finds no file and
                    // draws the grey circle.
                    photoFile(index).delete();
                    showPhoto(index);
                }
            });

            row.addView(photoViews[i]);
            row.addView(nameLabel);
            row.addView(chooseButton);
            row.addView(removeButton);
            listLayout.addView(row);
            // Draws the initial state of each row as soon as its view exists.
            showPhoto(i);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(listLayout);
        rootLayout.addView(scrollView);
        setContentView(rootLayout);
    }

    /**
     * The same name TeacherNotes.refreshPhotos reads: \ / ? : " * > < | become "-".
     */
    File photoFile(int i)
    {
        // Each of \ / ? : " * > < | becomes '-', so "A/B" is stored as "A-B". Students whose three
        // names are equal after this mapping share one file.
        String firstName = studentNames[i * 3].replaceAll("[\\\\/?:\"*><|]", "-");
        String familyName = studentNames[i * 3 + 1].replaceAll("[\\\\/?:\"*><|]", "-");
        String middleName = studentNames[i * 3 + 2].replaceAll("[\\\\/?:\"*><|]", "-");
        return new File(getExternalFilesDir(null) + "/Photos/" + firstName + "_" + familyName + "_" + middleName + ".jpg");
    }

    /**
     * A round thumbnail of the stored photo, or a grey circle when there is none.
     */
    void showPhoto(int i)
    {
        File file = photoFile(i);
        Bitmap bitmap = null;
        if (file.exists()) {
            // If decoding fails, getBitmap yields null and the grey placeholder below is used.
            bitmap = new BitmapDrawable(getResources(), file.getAbsolutePath()).getBitmap();
        }
        if (bitmap != null) {
            // Scales and centre-crops to an imageSize square, so non-square photos are cropped,
            // not stretched.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, imageSize, imageSize);
        } else {
            // Same square size as a real thumbnail, so the placeholder circle matches the photos.
            bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(150, 150, 150));
        }
        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // Both branches produce a square bitmap, so the circle fills the whole view.
        d.setCircular(true);
        photoViews[i].setImageDrawable(d);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result leaves the current photo as it is.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            Bitmap b = ImportCSVView.decodeSampledBitmap(this, data.getData());
            // A null decode writes nothing, so any earlier photo stays.
            if (b != null) {
                // Opening the stream replaces any earlier file; try-with-resources closes it even
                // if compress throws.
                try (OutputStream output = new FileOutputStream(photoFile(requestCode))) {
                    b.compress(Bitmap.CompressFormat.JPEG, 90, output);
                }
            }
        } catch (Exception e) {
            // Decode and write failures are only logged; the screen then shows whatever file is on
            // disk.
            e.printStackTrace();
        }
        // Runs after every OK result, successful or not, so the row always reflects the file.
        showPhoto(requestCode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // super still runs after finish, leaving other menu items to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
