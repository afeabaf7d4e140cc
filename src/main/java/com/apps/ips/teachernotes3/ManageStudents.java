/*
 * Lists the students stored for one class, each with a remove button, under buttons to add a
 * student, rename the class and open the CSV import screen. The list and the toolbar title are
 * rebuilt from the stored "classStudentNames" and "classNames" strings in loadStudents. That runs
 * from onResume and after each change here, so edits made on other screens appear when the user
 * returns. Removal and renaming write to the stored strings and commit at once. The row index held
 * by each remove button refers to the classList read by the latest loadStudents.
 */
package com.apps.ips.teachernotes3;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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

/**
 * The students of one class: add (through EditStudent), remove, import, and the class's name.
 */
public class ManageStudents extends AppCompatActivity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Index of the class being managed; it selects the class's student-list key and its field in
     * classNames.
     */
    int currentClass;
    String deviceType;
    /**
     * Only passed on to the screens opened from here.
     */
    String market;
    float scale;
    int spacing;

    // One given, family, middle triple per student, as stored in classStudentNames.
    String[] classList;
    /**
     * Number of name triples in classList, not counting the space elements at either end.
     */
    int classSize;

    LinearLayout studentLayout;
    TextView addButton;
    TextView classNameButton;
    TextView importButton;
    /**
     * One per row, rebuilt with the rows; index i matches triple i of classList.
     */
    TextView[] removeButtons;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        currentClass = extras.getInt("currentClass");
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");

        // No scale is handed in, so it is taken from the display as TeacherNotes does.
        scale = getResources().getDisplayMetrics().density;
        // Five density pixels, the base padding unit; density 3 gives 15 px.
        spacing = (int) (5 * scale);

        // Phones are locked to portrait; only the two tablet types may rotate.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));

        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.startPageMainText));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rootLayout.addView(toolbar);
        // Pushes the toolbar down by the status-bar height so it is not drawn under the status
        // bar.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.MarginLayoutParams marginLP = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLP.topMargin = statusBars.top;
            view.setLayoutParams(marginLP);
            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setPadding(spacing, spacing, spacing, spacing);

        // Opens EditStudent in new-student mode with an empty name key, so its form starts blank
        // and the save adds the triple to this class.
        addButton = newButton(getString(R.string.addStudent), outValue.resourceId);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManageStudents.this, EditStudent.class);
                intent.putExtra("scale", scale);
                intent.putExtra("market", market);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("classInt", currentClass);
                intent.putExtra("newStudent", true);
                intent.putExtra("loadNameString", "");
                startActivity(intent);
            }
        });

        classNameButton = newButton(getString(R.string.className), outValue.resourceId);
        classNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClassNameDialog();
            }
        });

        importButton = newButton(getString(R.string.importData), outValue.resourceId);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManageStudents.this, ImportCSVView.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                startActivity(intent);
            }
        });

        buttonRow.addView(addButton);
        buttonRow.addView(classNameButton);
        buttonRow.addView(importButton);
        rootLayout.addView(buttonRow);

        // Rows sit in a scroll view, so long classes scroll below the fixed button row.
        ScrollView scrollView = new ScrollView(this);
        studentLayout = new LinearLayout(this);
        studentLayout.setOrientation(LinearLayout.VERTICAL);
        studentLayout.setPadding(2 * spacing, 0, 2 * spacing, spacing);
        scrollView.addView(studentLayout);
        rootLayout.addView(scrollView);

        setContentView(rootLayout);
    }

    // Students and the class name are read again on every return, e.g. from EditStudent.
    @Override
    protected void onResume() {
        super.onResume();
        loadStudents();
    }

    public void loadStudents() {
        // Field 0 is the leading space, so class n's name is field n+1; the spaces at both ends
        // stop split from dropping empty trailing names.
        String[] names = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ").split(",");
        // An empty name falls back to the period label followed by currentClass+1, so class 0 is
        // shown as number 1.
        if (names[currentClass + 1].equals("")) {
            getSupportActionBar().setTitle(getString(R.string.period) + " " + (currentClass + 1));
        } else {
            // "*!" is how a comma inside a class name is stored, since commas separate the names.
            getSupportActionBar().setTitle(names[currentClass + 1].replace("*!", ","));
        }

        classList = prefs.getString("classStudentNames" + currentClass, " , ").split(",");
        // " ,Ann,Lee,,Bo,Kim,, " splits into 8 parts, so classSize is (8-2)/3 = 2; the default " ,
        // " gives 2 parts and a size of 0.
        classSize = (classList.length - 2) / 3;

        // Old rows are cleared first, because this runs on every resume and after every change.
        studentLayout.removeAllViews();
        removeButtons = new TextView[classSize];
        for (int i = 0; i < classSize; i++) {
            // The click listener needs a final copy of the loop index.
            final int row = i;
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView name = new TextView(this);
            // trim drops the space left by an empty third part, so "Ann Lee " shows as "Ann Lee".
            name.setText((classList[1 + i * 3] + " " + classList[2 + i * 3] + " " + classList[3 + i * 3]).trim());
            name.setTextSize(18);
            name.setTextColor(ContextCompat.getColor(this, R.color.startPageMainText));
            name.setPadding(0, spacing, spacing, spacing);
            // Zero width with weight 1 lets the name take the row's spare width and pushes the
            // remove button to the right edge.
            name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            removeButtons[i] = new TextView(this);
            removeButtons[i].setText(getString(R.string.remove));
            removeButtons[i].setTextColor(ContextCompat.getColor(this, R.color.red));
            removeButtons[i].setPadding(spacing, spacing, spacing, spacing);
            removeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRemove(row);
                }
            });

            rowLayout.addView(name);
            rowLayout.addView(removeButtons[i]);
            studentLayout.addView(rowLayout);
        }
    }

    public TextView newButton(String text, int background) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(ContextCompat.getColor(this, R.color.blue));
        button.setBackgroundResource(background);
        button.setPadding(spacing, spacing, 2 * spacing, spacing);
        return button;
    }

    public void confirmRemove(final int row) {
        // The title shows only the first two name parts.
        new AlertDialog.Builder(this)
                .setTitle(classList[1 + row * 3] + " " + classList[2 + row * 3])
                .setMessage(getString(R.string.removeStudentMessage))
                .setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeStudent(row);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    // The student stays in allStudentsList (and so keeps sInfo and its notes of other classes).
    public void removeStudent(int row) {
        // Class notes are keyed by the three parts run together without commas, the same key
        // EditStudent builds.
        String key = classList[1 + row * 3] + classList[2 + row * 3] + classList[3 + row * 3];
        // The list is rebuilt from classList without the chosen row in the same space-bounded
        // shape; removing the last student leaves " , ".
        String list = " ,";
        for (int i = 0; i < classSize; i++) {
            if (i != row) {
                list += classList[1 + i * 3] + "," + classList[2 + i * 3] + "," + classList[3 + i * 3] + ",";
            }
        }
        prefsEditor.putString("classStudentNames" + currentClass, list + " ");
        // Only this class's notes are deleted.
        prefsEditor.remove("sNotes" + currentClass + key);
        prefsEditor.remove("pNotes" + currentClass + key);
        prefsEditor.commit();
        // Rebuilding at once gives the remaining rows indices that match the shortened list.
        loadStudents();
    }

    public void showClassNameDialog() {
        // Final so the dialog's listener can write the edited name into this same array and join
        // it back.
        final String[] names = prefs.getString("classNames", " ,,,,,,,,,,,,,,,,,,,,, ").split(",");
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(names[currentClass + 1].replace("*!", ","));

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.className))
                .setView(input)
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty name makes every reader show the default "Class n" again.
                        names[currentClass + 1] = input.getText().toString().trim().replace(",", "*!");
                        // Joining with commas restores the space fields at both ends, so every
                        // other class keeps its position; "Math, B" is stored as "Math*! B".
                        prefsEditor.putString("classNames", String.join(",", names));
                        // Reloading right after the commit shows the new name in the title.
                        prefsEditor.commit();
                        loadStudents();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
