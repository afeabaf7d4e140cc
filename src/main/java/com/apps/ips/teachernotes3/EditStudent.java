/*
 * Shows a form of six text fields filled from one student's comma-separated record, and on save
 * writes the record back under a key made of the three name fields run together. For a new student
 * the name triple is appended to the all-students list and to the current class's list. For an
 * edit the old record is removed, and if the name changed the triple is replaced in every class
 * list, and the per-class notes and the photo move to the new name. All writes go through one
 * editor and are committed together before the screen closes, while the helpers read stored values
 * rather than pending edits.
 */
package com.apps.ips.teachernotes3;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import java.io.File;

/**
 * Edits the six fields of one student's "sInfo" record, or adds a new student to class classInt.
 * Every key that holds a student is built from given+family+middle, so a rename moves them all.
 */
public class EditStudent extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    float scale;
    String deviceType;
    int classInt;
    boolean newStudent;
    /**
     * Name key of the student being edited; it is empty when adding, and since this screen never
     * saves an empty key, the bare "sInfo" read then falls back to the blank default.
     */
    String loadNameString;
    /**
     * Five density pixels, the base unit of all padding; at scale 2 it is 10 px.
     */
    int spacing;

    // " ,given,family,middle,studentEmail,parentEmail1,parentEmail2,…, " split on commas
    String[] studentInfo;
    EditText[] fields = new EditText[6];
    TextView saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        classInt = extras.getInt("classInt");
        newStudent = extras.getBoolean("newStudent");
        loadNameString = extras.getString("loadNameString");
        spacing = (int) (5 * scale);

        // Phones are locked to portrait; only the two tablet types may rotate.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The spaces at both ends keep String.split from dropping empty trailing fields, so a new
        // student's elements 1 to 6 exist and are empty.
        studentInfo = prefs.getString("sInfo" + loadNameString, " ,,,,,,, ").split(",");

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));

        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.startPageMainText));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(newStudent ? R.string.addStudent : R.string.editStudent));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rootLayout.addView(toolbar);
        // Pushes the toolbar down by the status-bar height so it is not drawn under the status bar
        // when the window reaches behind the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.MarginLayoutParams marginLP = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLP.topMargin = statusBars.top;
            view.setLayoutParams(marginLP);
            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(3 * spacing, spacing, 3 * spacing, spacing);

        int[] labels = {R.string.firstName, R.string.lastName, R.string.mStudentID,
                R.string.studentEmail, R.string.parentEmail1, R.string.parentEmail2};
        for (int i = 0; i < 6; i++) {
            TextView label = new TextView(this);
            label.setText(getString(labels[i]));
            label.setTextColor(ContextCompat.getColor(this, R.color.startPageMainText));
            label.setPadding(0, 2 * spacing, 0, 0);

            fields[i] = new EditText(this);
            fields[i].setSingleLine(true);
            // Field i shows record element i+1, because element 0 is the leading space.
            fields[i].setText(studentInfo[i + 1]);
            // The first three fields make up the name key and get word capitalisation; the other
            // three are e-mail inputs.
            if (i < 3) {
                fields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            } else {
                fields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }

            form.addView(label);
            form.addView(fields[i]);
        }

        saveButton = new TextView(this);
        saveButton.setText(getString(R.string.save));
        saveButton.setTextSize(18);
        saveButton.setTextColor(ContextCompat.getColor(this, R.color.blue));
        saveButton.setBackgroundResource(outValue.resourceId);
        saveButton.setPadding(spacing, 3 * spacing, spacing, spacing);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStudent();
            }
        });
        form.addView(saveButton);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(form);
        rootLayout.addView(scrollView);

        setContentView(rootLayout);
    }

    public void saveStudent() {
        String[] values = new String[6];
        for (int i = 0; i < 6; i++) {
            // Commas separate the stored fields, so they are removed as ImportCSVView does.
            values[i] = fields[i].getText().toString().replace(",", "").trim();
        }

        // The three names form every key of the student, so at least one of them is needed.
        String newKey = values[0] + values[1] + values[2];
        // Values are trimmed first, so names of only spaces also count as empty; given "Ann" with
        // the other two empty gives key "Ann" and is accepted.
        if (newKey.equals("")) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.enterStudentName))
                    .setPositiveButton(getString(R.string.ok), null)
                    .show();
            return;
        }

        // Unlike the key, the triple keeps commas between the parts: given "Ann", family "Lee" and
        // an empty third part give triple "Ann,Lee," and key "AnnLee".
        String newTriple = values[0] + "," + values[1] + "," + values[2];
        // Same shape as a stored record: a leading space field, the six values, an empty field and
        // a trailing space; "Ann", "Lee" with all else empty gives " ,Ann,Lee,,,,,, ".
        String record = " ," + newTriple + "," + values[3] + "," + values[4] + "," + values[5] + ",, ";

        if (newStudent) {
            // addToList skips a list that already holds the same triple, so saving a duplicate
            // name adds no second entry, though its sInfo record is overwritten.
            addToList("allStudentsList", newTriple);
            addToList("classStudentNames" + classInt, newTriple);
        } else {
            String oldTriple = studentInfo[1] + "," + studentInfo[2] + "," + studentInfo[3];
            // The new record is put later in the same editor, so when the name is unchanged the
            // later put wins and the record is simply replaced.
            prefsEditor.remove("sInfo" + loadNameString);

            if (!oldTriple.equals(newTriple)) {
                renameInList("allStudentsList", oldTriple, newTriple);
                // Class indices 0 through 19 are each visited, because the triple may sit in any
                // of those lists; notes keys are the prefix, the class index and the name key.
                for (int i = 0; i < 20; i++) {
                    renameInList("classStudentNames" + i, oldTriple, newTriple);
                    moveKey("sNotes" + i + loadNameString, "sNotes" + i + newKey);
                    moveKey("pNotes" + i + loadNameString, "pNotes" + i + newKey);
                }

                // The photo name keeps the three parts apart with underscores, so it is found from
                // the old triple rather than the key.
                File oldPhoto = photoFile(studentInfo[1], studentInfo[2], studentInfo[3]);
                if (oldPhoto.exists()) {
                    oldPhoto.renameTo(photoFile(values[0], values[1], values[2]));
                }
            }
        }
        prefsEditor.putString("sInfo" + newKey, record);
        // commit writes synchronously, so ManageStudents, which rereads its lists in onResume,
        // sees the change once this screen finishes.
        prefsEditor.commit();
        finish();
    }

    // Lists are " ,given,family,middle,…, "; a student already in the list is not added again.
    public void addToList(String key, String triple) {
        // The default " , " trims to ",", so the first append yields " ,Ann,Lee,, ".
        String list = prefs.getString(key, " , ");
        // Wrapping the triple in commas keeps ",Ann,Lee,," from matching inside an entry such as
        // "Joann,Lee,".
        if (!list.contains("," + triple + ",")) {
            prefsEditor.putString(key, " " + list.trim() + triple + ", ");
        }
    }

    /**
     * Replaces every occurrence of one triple in a stored list by rebuilding the list, and queues
     * the write only when the text changed.
     */
    public void renameInList(String key, String oldTriple, String newTriple) {
        String list = prefs.getString(key, " , ");
        String[] split = list.split(",");
        String renamed = " ,";
        // Each student takes three elements between the leading and trailing space elements, so "
        // ,a,b,c,d,e,f, " splits into 8 parts and gives (8-2)/3 = 2 students.
        for (int i = 0; i < (split.length - 2) / 3; i++) {
            String triple = split[1 + i * 3] + "," + split[2 + i * 3] + "," + split[3 + i * 3];
            // Every entry equal to the old triple is replaced, so duplicates are all renamed.
            renamed += (triple.equals(oldTriple) ? newTriple : triple) + ",";
        }
        renamed += " ";
        // The comparison is against the stored text, so an unchanged list is not rewritten, while
        // one in any other spacing is rewritten in this shape.
        if (!renamed.equals(list)) {
            prefsEditor.putString(key, renamed);
        }
    }

    public void moveKey(String oldKey, String newKey) {
        // Nothing is written when the old key is absent, so classes with no notes for the student
        // get no empty entries.
        if (prefs.contains(oldKey)) {
            String value = prefs.getString(oldKey, "");
            prefsEditor.remove(oldKey);
            prefsEditor.putString(newKey, value);
        }
    }

    // Photos/<given>_<family>_<middle>.jpg with the characters TeacherNotes replaces when it reads it.
    public File photoFile(String given, String family, String middle) {
        // Each of \ / ? : " * > < | in a name becomes a hyphen, so such names still give a usable
        // file name.
        return new File(getExternalFilesDir(null) + "/Photos/"
                + given.replaceAll("[\\\\/?:\"*><|]", "-") + "_"
                + family.replaceAll("[\\\\/?:\"*><|]", "-") + "_"
                + middle.replaceAll("[\\\\/?:\"*><|]", "-") + ".jpg");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
