/*
 * Backs up and restores the app's data, held in the "UserDB" shared preferences, as a plain text
 * file with one value per line. writeBackup writes the current layout, tagged with version6Tag.
 * restoreBackup reads the tag from the file's second line and picks one of six fixed layouts. It
 * then calls clearData to wipe and commit the stored keys, queues the parsed values on the same
 * editor, and commits again. prefs and editor are created on first use by whichever method runs
 * first and are then shared by all of them. Lists are stored as " ," followed by each item and a
 * comma, then " ". Students are identified by three list fields joined together.
 */
package app.notes;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NotesBackup {
    /**
     * Private mode limits the "UserDB" preferences file to this app.
     */
    int mode = Context.MODE_PRIVATE;
    /**
     * Created from prefs on first use and kept, so clearData and restoreBackup queue their
     * removals and puts on one editor.
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    /**
     * Number of class slots; class keys carry a suffix from 0 to 19, and every slot is written and
     * scanned even when empty.
     */
    int classCount = 20;
    /**
     * These tags are compared with the first comma-separated field of a backup's second line;
     * writeBackup always writes version6Tag.
     */
    String version1Tag = "Version 1";
    String version2Tag = "Version 2";
    String version3Tag = "Version 3";
    String version4Tag = "Version 4";
    String version5Tag = "Version 5";
    String version6Tag = "Version 6";

    /**
     * Removes each key this class writes and commits at the end; per-student keys are found only
     * through the stored student and class lists.
     */
    public void clearData(Context context) {

            if (prefs == null) {
                prefs = context.getSharedPreferences(
                        "UserDB", mode);
            }
            if (editor == null) {
                // The editor stays in the field after commit, so restoreBackup keeps queuing on it
                // afterwards.
                editor = prefs.edit();
            }

            editor.remove("positiveTitle");
            editor.remove("improvementTitle");
            editor.remove("neutralTitle");
            editor.remove("quickPNotes");
            editor.remove("quickNNotes");
            editor.remove("quickNeuNotes");
            editor.remove("quickParentNotes");
            editor.remove("classNames");

            // The default " , " is the empty-list value; splitting it gives two " " padding
            // elements and no items.
            String allStudentsList = prefs.getString("allStudentsList", " ," +
                    " ");
            String[] allStudentsSplit = allStudentsList.split(",");
            // Subtracting the two padding elements leaves three fields per student; " ,A,B,C, "
            // splits into 5 parts, so (5 - 2) / 3 = 1 student.
            int studentNumber = (allStudentsSplit.length - 2) / 3;
            for (int i = 0; i < studentNumber; i++) {
                // Student keys join the three fields with no separator, so A, B, C gives
                // "sInfoABC".
                String sName = allStudentsSplit[i * 3 + 1]
                        + allStudentsSplit[i * 3 + 2]
                        + allStudentsSplit[i * 3 + 3];
                editor.remove("sInfo" + sName);
            }
            // Reads go through prefs, which shows committed data until the commit below, so every
            // class list can still be read here.
            for (int i = 0; i < classCount; i++) {
                String studentList = prefs.getString("classStudentNames" + i, " ,"
                        + " ");
                String[] classSplit = studentList.split(",");
                int classStudentNumber = (classSplit.length - 2) / 3;
                for (int y = 0; y < classStudentNumber; y++) {
                    String sName = classSplit[y * 3 + 1] + classSplit[y * 3 + 2]
                            + classSplit[y * 3 + 3];
                    // Note keys put the class slot before the student key, for example
                    // "sNotes3ABC" for slot 3.
                    editor.remove("sNotes" + i + sName);
                    editor.remove("pNotes" + i + sName);
                }
                editor.remove("classStudentNames" + i);
            }
            editor.remove("allStudentsList");
            // commit writes synchronously, so during a restore the old data is already gone before
            // any backup field is parsed.
            editor.commit();

    }
    /**
     * Converts the file to LF line endings, loads its lines, dispatches on the version tag, then
     * clears and rewrites the stored keys. An unknown tag or a missing file only shows a Toast.
     */
    public void restoreBackup(Context context, String path) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(
                    "UserDB", mode);
        }
        if (editor == null) {
            editor = prefs.edit();
        }

        // Existence is tested after the conversion step; for a missing file, readAllBytes throws
        // and that exception is caught and printed.
        File fileExists = new File(path);

        //Convert backup file from non-Unix format to Unix format if necessary
        try {
            String contentString = new String(Files.readAllBytes(Paths.get(path)));
            // Dropping every "\r" turns CRLF endings into LF, and the cleaned text overwrites the
            // file at path.
            contentString = contentString.replace("\r", "");
            File file = new File(path);
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                bw.write(contentString);
                bw.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch(IOException e) {
            e.printStackTrace();
        }


        if(fileExists.exists()) {
            //Get line count of file
            int lineCount = 0;
            // Counting the lines first sizes the array; if the count fails, it stays at zero.
            try (BufferedReader br = new BufferedReader(new FileReader(path))) {
                while (br.readLine() != null) {
                    lineCount++;
                }
            } catch (IOException e) {
                e.printStackTrace();
                lineCount = 0;
            }

            String[] backupArray = new String[lineCount + 2];

            try (BufferedReader br = new BufferedReader(new FileReader(path))) {
                int i = 0;
                String line;
                while ((line = br.readLine()) != null) {
                    // Line k of the file lands at index k, so the fixed positions used below count
                    // file lines from zero.
                    backupArray[i] = line;
                    i++;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String[] versionCheckArray = backupArray[1].split(",");
            // The version 6 layout matches writeBackup: class names at index 2, titles at 3 to 5,
            // quick note lists at 6 to 9, a blank line at 10 and the student count at 11.
            if(versionCheckArray[0].equals(version6Tag)) {
                // clearData commits before any field is parsed, so existing data is removed before
                // the new values are read.
                clearData(context);
                // An empty line leaves the key removed rather than storing an empty string.
                if (!backupArray[2].equals("")) {
                    editor.putString("classNames", backupArray[2]);
                }
                if (!backupArray[3].equals("")) {
                    editor.putString("positiveTitle", backupArray[3]);
                }
                if (!backupArray[4].equals("")) {
                    editor.putString("improvementTitle", backupArray[4]);
                }
                if (!backupArray[5].equals("")) {
                    editor.putString("neutralTitle", backupArray[5]);
                }
                if (!backupArray[6].equals("")) {
                    editor.putString("quickPNotes", backupArray[6]);
                }
                if (!backupArray[7].equals("")) {
                    editor.putString("quickNNotes", backupArray[7]);
                }
                if (!backupArray[8].equals("")) {
                    editor.putString("quickNeuNotes", backupArray[8]);
                }
                if (!backupArray[9].equals("")) {
                    editor.putString("quickParentNotes", backupArray[9]);
                }

                // Index 11 must hold the student count as a decimal integer; for N = 2 the info
                // lines are at indices 12 and 13.
                int allStudentsNumber = Integer.parseInt(backupArray[11]);
                // allStudentsList is rebuilt in list format from fields 1 to 3 of each info line;
                // field 0 is not used.
                String allStudentsList = " ,";
                for (int i = 0; i < allStudentsNumber; i++) {
                    String[] studentInfo = backupArray[i + 12].split(",");
                    String sName = studentInfo[1] + studentInfo[2] + studentInfo[3];
                    editor.putString("sInfo" + sName, backupArray[i + 12]);
                    allStudentsList = allStudentsList + studentInfo[1] + ",";
                    allStudentsList = allStudentsList + studentInfo[2] + ",";
                    allStudentsList = allStudentsList + studentInfo[3] + ",";
                }
                // Students A,B,C and D,E,F yield " ,A,B,C,D,E,F, ".
                allStudentsList = allStudentsList + " ";
                editor.putString("allStudentsList", allStudentsList);
                // A blank line and a "Class" header follow the N info lines, so the list for class
                // slot 0 is at N + 14; for N = 2 that is 16.
                int arPointer = allStudentsNumber + 14;
                for (int i = 0; i < classCount; i++) {
                    int classStudentNumber = 0;
                    // " , " marks an empty slot; nothing is stored, and the pointer advances with
                    // a count of 0.
                    if (!backupArray[arPointer].equals(" , ")) {
                        editor.putString("classStudentNames" + i, backupArray[arPointer]);
                        classStudentNumber = (backupArray[arPointer]
                                .split(",").length - 2) / 3;
                        String[] classStudentInfo = backupArray[arPointer].split(",");
                        // Each student in the class owns two lines after the list line: sNotes at
                        // arPointer + 2y + 1 and pNotes at arPointer + 2y + 2.
                        for (int y = 0; y < classStudentNumber; y++) {
                            if (!backupArray[arPointer + y * 2 + 1]
                                    .equals("")) {
                                editor.putString("sNotes" + i + classStudentInfo[y * 3 + 1]
                                        + classStudentInfo[y * 3 + 2]
                                        + classStudentInfo[y * 3 + 3], backupArray[arPointer
                                        + y * 2 + 1]);
                            }
                            if (!backupArray[arPointer + y * 2 + 2]
                                    .equals("")) {
                                editor.putString("pNotes" + i + classStudentInfo[y * 3 + 1]
                                        + classStudentInfo[y * 3 + 2]
                                        + classStudentInfo[y * 3 + 3], backupArray[arPointer
                                        + y * 2 + 2]);
                            }
                        }
                    }
                    // Steps over the list line, two lines per student, the blank line and the next
                    // header; a class of 2 moves the pointer by 2 * 2 + 3 = 7.
                    arPointer = arPointer + classStudentNumber * 2 + 3;
                }
                editor.commit();
            } else if(versionCheckArray[0].equals(version5Tag)) {
                clearData(context);
                if (!backupArray[2].equals("")) {
                    editor.putString("classNames", backupArray[2]);
                }
                if (!backupArray[3].equals("")) {
                    editor.putString("positiveTitle", backupArray[3]);
                }
                if (!backupArray[4].equals("")) {
                    editor.putString("improvementTitle", backupArray[4]);
                }
                if (!backupArray[5].equals("")) {
                    editor.putString("neutralTitle", backupArray[5]);
                }
                if (!backupArray[6].equals("")) {
                    editor.putString("quickPNotes", backupArray[6]);
                }
                if (!backupArray[7].equals("")) {
                    editor.putString("quickNNotes", backupArray[7]);
                }
                if (!backupArray[8].equals("")) {
                    editor.putString("quickNeuNotes", backupArray[8]);
                }

                int allStudentsNumber = Integer.parseInt(backupArray[10]);
                String allStudentsList = " ,";
                for (int i = 0; i < allStudentsNumber; i++) {
                    String[] studentInfo = backupArray[i + 11].split(",");
                    String sName = studentInfo[1] + studentInfo[2] + studentInfo[3];
                    editor.putString("sInfo" + sName, backupArray[i + 11]);
                    allStudentsList = allStudentsList + studentInfo[1] + ",";
                    allStudentsList = allStudentsList + studentInfo[2] + ",";
                    allStudentsList = allStudentsList + studentInfo[3] + ",";
                }
                allStudentsList = allStudentsList + " ";
                editor.putString("allStudentsList", allStudentsList);
                // Class parsing from here matches version 6 except for this starting offset.
                int arPointer = allStudentsNumber + 13;
                for (int i = 0; i < classCount; i++) {
                    int classStudentNumber = 0;
                    if (!backupArray[arPointer].equals(" , ")) {
                        editor.putString("classStudentNames" + i, backupArray[arPointer]);
                        classStudentNumber = (backupArray[arPointer]
                                .split(",").length - 2) / 3;
                        String[] classStudentInfo = backupArray[arPointer].split(",");
                        for (int y = 0; y < classStudentNumber; y++) {
                            if (!backupArray[arPointer + y * 2 + 1]
                                    .equals("")) {
                                editor.putString("sNotes" + i + classStudentInfo[y * 3 + 1]
                                        + classStudentInfo[y * 3 + 2]
                                        + classStudentInfo[y * 3 + 3], backupArray[arPointer
                                        + y * 2 + 1]);
                            }
                            if (!backupArray[arPointer + y * 2 + 2]
                                    .equals("")) {
                                editor.putString("pNotes" + i + classStudentInfo[y * 3 + 1]
                                        + classStudentInfo[y * 3 + 2]
                                        + classStudentInfo[y * 3 + 3], backupArray[arPointer
                                        + y * 2 + 2]);
                            }
                        }
                    }
                    arPointer = arPointer + classStudentNumber * 2 + 3;
                }
                editor.commit();
            } else if(versionCheckArray[0].equals(version4Tag)) {
            clearData(context);
            if (!backupArray[2].equals("")) {
                editor.putString("classNames", backupArray[2]);
            }
            if (!backupArray[3].equals("")) {
                editor.putString("positiveTitle", backupArray[3]);
            }
            if (!backupArray[4].equals("")) {
                editor.putString("improvementTitle", backupArray[4]);
            }
            if (!backupArray[5].equals("")) {
                editor.putString("quickPNotes", backupArray[5]);
            }
            if (!backupArray[6].equals("")) {
                editor.putString("quickNNotes", backupArray[6]);
            }
            if (!backupArray[7].equals("")) {
                editor.putString("quickNeuNotes", backupArray[7]);
            }

            int allStudentsNumber = Integer.parseInt(backupArray[9]);
            String allStudentsList = " ,";
            for (int i = 0; i < allStudentsNumber; i++) {
                String[] studentInfo = backupArray[i + 10].split(",");
                String sName = studentInfo[1] + studentInfo[2] + studentInfo[3];
                editor.putString("sInfo" + sName, backupArray[i + 10]);
                allStudentsList = allStudentsList + studentInfo[1] + ",";
                allStudentsList = allStudentsList + studentInfo[2] + ",";
                allStudentsList = allStudentsList + studentInfo[3] + ",";
            }
            allStudentsList = allStudentsList + " ";
            editor.putString("allStudentsList", allStudentsList);
            int arPointer = allStudentsNumber + 12;
            for (int i = 0; i < classCount; i++) {
                int classStudentNumber = 0;
                if (!backupArray[arPointer].equals(" , ")) {
                    editor.putString("classStudentNames" + i, backupArray[arPointer]);
                    classStudentNumber = (backupArray[arPointer]
                            .split(",").length - 2) / 3;
                    String[] classStudentInfo = backupArray[arPointer].split(",");
                    for (int y = 0; y < classStudentNumber; y++) {
                        if (!backupArray[arPointer + y * 2 + 1]
                                .equals("")) {
                            editor.putString("sNotes" + i + classStudentInfo[y * 3 + 1]
                                    + classStudentInfo[y * 3 + 2]
                                    + classStudentInfo[y * 3 + 3], backupArray[arPointer
                                    + y * 2 + 1]);
                        }
                        if (!backupArray[arPointer + y * 2 + 2]
                                .equals("")) {
                            editor.putString("pNotes" + i + classStudentInfo[y * 3 + 1]
                                    + classStudentInfo[y * 3 + 2]
                                    + classStudentInfo[y * 3 + 3], backupArray[arPointer
                                    + y * 2 + 2]);
                        }
                    }
                }
                arPointer = arPointer + classStudentNumber * 2 + 3;
            }
            editor.commit();
        } else if (versionCheckArray[0].equals(version3Tag)) {
            clearData(context);
            if (!backupArray[2].equals("")) {
                editor.putString("classNames", backupArray[2]);
            }
            if (!backupArray[3].equals("")) {
                editor.putString("positiveTitle", backupArray[3]);
            }
            if (!backupArray[4].equals("")) {
                editor.putString("improvementTitle", backupArray[4]);
            }
            if (!backupArray[5].equals("")) {
                editor.putString("quickPNotes", backupArray[5]);
            }
            if (!backupArray[6].equals("")) {
                editor.putString("quickNNotes", backupArray[6]);
            }

            int allStudentsNumber = Integer.parseInt(backupArray[8]);
            String allStudentsList = " ,";
            for (int i = 0; i < allStudentsNumber; i++) {
                String[] studentInfo = backupArray[i + 9].split(",");
                String sName = studentInfo[1] + studentInfo[2] + studentInfo[3];
                editor.putString("sInfo" + sName, backupArray[i + 9]);
                allStudentsList = allStudentsList + studentInfo[1] + ",";
                allStudentsList = allStudentsList + studentInfo[2] + ",";
                allStudentsList = allStudentsList + studentInfo[3] + ",";
            }
            allStudentsList = allStudentsList + " ";
            editor.putString("allStudentsList", allStudentsList);
            int arPointer = allStudentsNumber + 11;
            for (int i = 0; i < classCount; i++) {
                int classStudentNumber = 0;
                if (!backupArray[arPointer].equals(" , ")) {
                    editor.putString("classStudentNames" + i, backupArray[arPointer]);
                    classStudentNumber = (backupArray[arPointer]
                            .split(",").length - 2) / 3;
                    String[] classStudentInfo = backupArray[arPointer].split(",");
                    for (int y = 0; y < classStudentNumber; y++) {
                        if (!backupArray[arPointer + y * 2 + 1]
                                .equals("")) {
                            editor.putString("sNotes" + i + classStudentInfo[y * 3 + 1]
                                    + classStudentInfo[y * 3 + 2]
                                    + classStudentInfo[y * 3 + 3], backupArray[arPointer
                                    + y * 2 + 1]);
                        }
                        if (!backupArray[arPointer + y * 2 + 2]
                                .equals("")) {
                            editor.putString("pNotes" + i + classStudentInfo[y * 3 + 1]
                                    + classStudentInfo[y * 3 + 2]
                                    + classStudentInfo[y * 3 + 3], backupArray[arPointer
                                    + y * 2 + 2]);
                        }
                    }
                }
                arPointer = arPointer + classStudentNumber * 2 + 3;
            }
            editor.commit();
        } else if (versionCheckArray[0].equals(version2Tag)) {
            clearData(context);
            if (!backupArray[2].equals("")) {
                editor.putString("classNames", backupArray[2]);
            }
            if (!backupArray[3].equals("")) {
                editor.putString("positiveTitle", backupArray[3]);
            }
            if (!backupArray[4].equals("")) {
                editor.putString("improvementTitle", backupArray[4]);
            }
            // Only non-empty lines are joined into list format; lines "a", "", "b" give " ,a,b, ".
            String quickPNotes = " ,";
            for (int i = 0; i < 10; i++) {
                if (!backupArray[i + 5].equals("")) {
                    quickPNotes = quickPNotes + backupArray[i + 5] + ",";
                }
            }
            quickPNotes = quickPNotes + " ";

            String quickNNotes = " ,";
            for (int i = 0; i < 10; i++) {
                if (!backupArray[i + 15].equals("")) {
                    quickNNotes = quickNNotes + backupArray[i + 15] + ",";
                }
            }
            quickNNotes = quickNNotes + " ";
            // neutralTitle and the neutral and parent quick notes are not set for this layout, so
            // they stay cleared.
            editor.putString("quickPNotes", quickPNotes);
            editor.putString("quickNNotes", quickNNotes);



                // The count follows the twenty quick note lines at index 25, info lines start at
                // 26 and the first class list is at N + 28.
                int allStudentsNumber = Integer.parseInt(backupArray[25]);
                String allStudentsList = " ,";
                for (int i = 0; i < allStudentsNumber; i++) {
                    String[] studentInfo = backupArray[i + 26].split(",");
                    String sName = studentInfo[1] + studentInfo[2] + studentInfo[3];
                    editor.putString("sInfo" + sName, backupArray[i + 26]);
                    allStudentsList = allStudentsList + studentInfo[1] + ",";
                    allStudentsList = allStudentsList + studentInfo[2] + ",";
                    allStudentsList = allStudentsList + studentInfo[3] + ",";
                }
                allStudentsList = allStudentsList + " ";
                editor.putString("allStudentsList", allStudentsList);
                int arPointer = allStudentsNumber + 28;
                for (int i = 0; i < classCount; i++) {
                    int classStudentNumber = 0;
                    if (!backupArray[arPointer].equals(" , ")) {
                        editor.putString("classStudentNames" + i, backupArray[arPointer]);
                        classStudentNumber = (backupArray[arPointer]
                                .split(",").length - 2) / 3;
                        String[] classStudentInfo = backupArray[arPointer].split(",");
                        for (int y = 0; y < classStudentNumber; y++) {
                            if (!backupArray[arPointer + y * 2 + 1]
                                    .equals("")) {
                                editor.putString("sNotes" + i + classStudentInfo[y * 3 + 1]
                                        + classStudentInfo[y * 3 + 2]
                                        + classStudentInfo[y * 3 + 3], backupArray[arPointer
                                        + y * 2 + 1]);
                            }
                            if (!backupArray[arPointer + y * 2 + 2]
                                    .equals("")) {
                                editor.putString("pNotes" + i + classStudentInfo[y * 3 + 1]
                                        + classStudentInfo[y * 3 + 2]
                                        + classStudentInfo[y * 3 + 3], backupArray[arPointer
                                        + y * 2 + 2]);
                            }
                        }
                    }
                    arPointer = arPointer + classStudentNumber * 2 + 3;
                }
                editor.commit();
            } else if (versionCheckArray[0].equals(version1Tag)) {
            // Version 1 has no title lines, so its ten positive and ten negative quick notes, one
            // per line, start at 3 and 13.
            clearData(context);
            if (!backupArray[2].equals("")) {
                editor.putString("classNames", backupArray[2]);
            }
            // Built the same way as in version 2; empty lines are skipped.
            String quickPNotes = " ,";
            for (int i = 0; i < 10; i++) {
                if (!backupArray[i + 3].equals("")) {
                    quickPNotes = quickPNotes + backupArray[i + 3] + ",";
                }
            }
            quickPNotes = quickPNotes + " ";

            String quickNNotes = " ,";
            for (int i = 0; i < 10; i++) {
                if (!backupArray[i + 13].equals("")) {
                    quickNNotes = quickNNotes + backupArray[i + 13] + ",";
                }
            }
            quickNNotes = quickNNotes + " ";
            // Version 1 sets no titles, so positiveTitle and improvementTitle stay cleared.
            editor.putString("quickPNotes", quickPNotes);
            editor.putString("quickNNotes", quickNNotes);

            // The count is at index 23, info lines start at 24 and the first class list is at N +
            // 26.
            int allStudentsNumber = Integer.parseInt(backupArray[23]);
            String allStudentsList = " ,";
            for (int i = 0; i < allStudentsNumber; i++) {
                String[] studentInfo = backupArray[i + 24].split(",");
                String sName = studentInfo[1] + studentInfo[2] + studentInfo[3];
                editor.putString("sInfo" + sName, backupArray[i + 24]);
                allStudentsList = allStudentsList + studentInfo[1] + ",";
                allStudentsList = allStudentsList + studentInfo[2] + ",";
                allStudentsList = allStudentsList + studentInfo[3] + ",";
            }
            allStudentsList = allStudentsList + " ";
            editor.putString("allStudentsList", allStudentsList);
            int arPointer = allStudentsNumber + 26;
            for (int i = 0; i < classCount; i++) {
                int classStudentNumber = 0;
                if (!backupArray[arPointer].equals(" , ")) {
                    editor.putString("classStudentNames" + i, backupArray[arPointer]);
                    classStudentNumber = (backupArray[arPointer]
                            .split(",").length - 2) / 3;
                    String[] classStudentInfo = backupArray[arPointer].split(",");
                    for (int y = 0; y < classStudentNumber; y++) {
                        if (!backupArray[arPointer + y * 2 + 1]
                                .equals("")) {
                            editor.putString("sNotes" + i + classStudentInfo[y * 3 + 1]
                                    + classStudentInfo[y * 3 + 2]
                                    + classStudentInfo[y * 3 + 3], backupArray[arPointer
                                    + y * 2 + 1]);
                        }
                        if (!backupArray[arPointer + y * 2 + 2]
                                .equals("")) {
                            editor.putString("pNotes" + i + classStudentInfo[y * 3 + 1]
                                    + classStudentInfo[y * 3 + 2]
                                    + classStudentInfo[y * 3 + 3], backupArray[arPointer
                                    + y * 2 + 2]);
                        }
                    }
                }
                arPointer = arPointer + classStudentNumber * 2 + 3;
            }
            editor.commit();
        } else {
                // Reached when the file exists but its tag matches none of the six versions.
                showMessage(context,"Not a valid backup file.");
            }
        } else {
                showMessage(context,"File does not exist.");
            }
    }

    /**
     * Writes the version 6 layout that restoreBackup parses, overwriting the file at path; an
     * IOException is only printed.
     */
    public void writeBackup(Context context, String path) {
        // No editor is created here because this method only reads.
        if (prefs == null) {
            prefs = context.getSharedPreferences(
                    "UserDB", mode);
        }
        File file = new File(path);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            // Index 0 is a title that restoreBackup never reads; index 1 holds the tag it
            // dispatches on.
            writer.write("Teacher Notes (v3)");
            writer.newLine();
            writer.write(version6Tag);
            writer.newLine();
            // A missing key is written as an empty line, which restore then leaves unset.
            String classString = prefs.getString("classNames", "");
            writer.write(classString);
            writer.newLine();
            String positive = prefs.getString("positiveTitle",
                    "");
            String improvement = prefs.getString("improvementTitle",
                    "");
            String neutral = prefs.getString("neutralTitle",
                    "");
            writer.write(positive);
            writer.newLine();
            writer.write(improvement);
            writer.newLine();
            writer.write(neutral);
            writer.newLine();

            String quickPSf = prefs.getString("quickPNotes", "");
            String quickNSf = prefs.getString("quickNNotes", "");
            String quickNeuSf = prefs.getString("quickNeuNotes", "");
            String quickPrtSf = prefs.getString("quickParentNotes", "");

            writer.write(quickPSf);
            writer.newLine();

            writer.write(quickNSf);
            writer.newLine();

            writer.write(quickNeuSf);
            writer.newLine();

            writer.write(quickPrtSf);
            writer.newLine();
            // This extra blank line fills index 10, which the version 6 reader skips before
            // reading the count at 11.
            writer.newLine();

            String allStudents = prefs.getString("allStudentsList", " ,"
                    + " ");
            String[] splitA = allStudents.split(",");
            // Same count rule as clearData: drop the two padding elements and divide by three
            // fields per student.
            int allStudentsLength = (splitA.length - 2) / 3;

            writer.write("" + allStudentsLength);
            writer.newLine();

            for (int i = 0; i < allStudentsLength; i++) {
                // A listed student with no stored info gets the default " ,,,,,,, ", so each
                // student still takes exactly one line and later offsets line up.
                String studentString = prefs.getString("sInfo"
                        + splitA[i * 3 + 1] + splitA[i * 3 + 2]
                        + splitA[i * 3 + 3], " ,,,,,,, ");
                writer.write(studentString);
                writer.newLine();
            }
            // Blank line between the info lines and the first "Class" header, which gives
            // restore's N + 14 offset.
            writer.newLine();

            String classList = "";

            // All twenty slots are written; an empty slot writes its header, " , " and a blank
            // line, which restore steps over with a count of 0.
            for (int i = 0; i < classCount; i++) {
                classList = prefs.getString("classStudentNames"
                        + i, " ," + " ");
                String[] splitB = classList.split(",");
                int classListLength = (splitB.length - 2) / 3;
                // Headers are numbered from 1 for display; restore never reads them.
                writer.write("Class " + (i + 1));
                writer.newLine();

                writer.write(classList);
                writer.newLine();


                // Each student's sNotes line comes before its pNotes line, in list order, which is
                // the order restore reads them.
                for (int y = 0; y < classListLength; y++) {
                    String sNote = prefs.getString("sNotes" + i
                            + splitB[y * 3 + 1] + splitB[y * 3 + 2]
                            + splitB[y * 3 + 3], "");
                    String pNote = prefs.getString("pNotes" + i
                            + splitB[y * 3 + 1] + splitB[y * 3 + 2]
                            + splitB[y * 3 + 3], "");
                    writer.write(sNote);
                    writer.newLine();
                    writer.write(pNote);
                    writer.newLine();
                }
                // This closing blank line and the next header make up the + 3 in restore's pointer
                // step.
                writer.newLine();
            }

            writer.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows a long Toast built from the application context.
     */
    public void showMessage (Context context, String message) {
        Toast toast = Toast.makeText(
                context.getApplicationContext(),
                message, Toast.LENGTH_LONG);
        toast.show();
    }


}
