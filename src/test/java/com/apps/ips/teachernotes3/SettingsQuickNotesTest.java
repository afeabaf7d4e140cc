/*
 * Tests SettingsQuickNotes against the "UserDB" lists quickPNotes, quickNNotes and
 * quickParentNotes. It covers adding a note through the floating button and dialog, and moving,
 * editing and deleting one through its popup menu. It also covers renaming a title and the limits
 * that block a sixth positive note for free users and any parent note past fifty. Lists use the
 * app's " ,item,item, " form.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsQuickNotesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("UserDB", Context.MODE_PRIVATE);

    private SettingsQuickNotes open() {
        Intent intent = new Intent(context, SettingsQuickNotes.class).putExtra("scale", 1f).putExtra("deviceType", "phone");
        return Robolectric.buildActivity(SettingsQuickNotes.class, intent).setup().get();
    }

    /** Types into the open dialog and taps Save. */
    private static void typeAndSave(String text) {
        // Takes the most recent dialog, so it must be called right after the click that opens one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Writes into the first EditText found in the dialog's tree.
        ScreenViews.all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenViews.idle();
    }

    private static void pickFromNoteMenu(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item found by its id, so the popup never has
        // to be shown.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void aNewPositiveNoteIsAddedToItsList() {
        SettingsQuickNotes screen = open();
        screen.mainFab.performClick();
        screen.positiveBar.performClick();
        typeAndSave("Helped a classmate, twice");

        // With quickPNotes unset, the list starts from four default notes taken from resources.
        // The new note is appended after them, with its comma stored as "#!".
        assertEquals(" ," + screen.getString(R.string.simple_good_work) + "," + screen.getString(R.string.simple_hwk_handed_in)
                + "," + screen.getString(R.string.simple_homework_handed_in) + "," + screen.getString(R.string.simple_active_listening)
                + ",Helped a classmate#! twice, ", prefs.getString("quickPNotes", null));
    }

    @Test
    public void theNoteMenuMovesEditsAndDeletes() {
        // The negative list is A, B, C, and the edit icons are indexed by position in it.
        prefs.edit().putString("quickNNotes", " ,A,B,C, ").commit();
        SettingsQuickNotes screen = open();

        screen.negativeEditIcons[1].performClick();
        // Item 1 on B moves it up, giving B, A, C.
        pickFromNoteMenu(1);
        assertEquals(" ,B,A,C, ", prefs.getString("quickNNotes", null));
        screen.negativeEditIcons[0].performClick();
        // Item 2 on B, which is now first, moves it back down, giving A, B, C.
        pickFromNoteMenu(2);
        assertEquals(" ,A,B,C, ", prefs.getString("quickNNotes", null));
        screen.negativeEditIcons[2].performClick();
        // Item 0 on C opens the edit dialog, and saving D replaces C in place.
        pickFromNoteMenu(0);
        typeAndSave("D");
        assertEquals(" ,A,B,D, ", prefs.getString("quickNNotes", null));
        screen.negativeEditIcons[0].performClick();
        // Item 3 on A deletes it, leaving B, D.
        pickFromNoteMenu(3);
        assertEquals(" ,B,D, ", prefs.getString("quickNNotes", null));
    }

    @Test
    public void renamingATitleStoresItWithoutCommas() {
        SettingsQuickNotes screen = open();
        // The improvement title's add button opens a rename dialog.
        screen.improvementAddButton.performClick();
        typeAndSave("Needs work, today");

        // The comma is dropped rather than escaped, and the space after it stays.
        assertEquals("Needs work today", prefs.getString("improvementTitle", null));
        assertEquals("Needs work today", screen.improvementTitleView.getText().toString());
    }

    @Test
    public void theParentsTabAddsParentNotes() {
        SettingsQuickNotes screen = open();
        // Selecting the parents tab puts the parent column first in the notes container.
        screen.bottomNav.setSelectedItemId(R.id.nav_parents);
        assertEquals(screen.parentColumn, screen.notesContainer.getChildAt(0));

        // On this tab the button goes straight to the dialog, with no bar to choose.
        screen.mainFab.performClick();
        typeAndSave("Called home");

        assertEquals(" ,Called home, ", prefs.getString("quickParentNotes", null));
    }

    @Test
    public void freeUsersGetNoSixthNote() {
        // Five positive notes already exist and premium is off by default, so a sixth is refused.
        prefs.edit().putString("quickPNotes", " ,a,b,c,d,e, ").commit();
        SettingsQuickNotes screen = open();
        screen.mainFab.performClick();
        screen.positiveBar.performClick();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // A premium message appears instead of the input dialog, and the list is unchanged.
        assertEquals(screen.getString(R.string.msg_premium_feature), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(" ,a,b,c,d,e, ", prefs.getString("quickPNotes", null));
    }

    @Test
    public void aFullParentListTakesNoNewNote() {
        // Builds a fifty-item parent list, from "Note 0" to "Note 49".
        StringBuilder fifty = new StringBuilder(" ,");
        for (int i = 0; i < 50; i++) fifty.append("Note ").append(i).append(',');
        prefs.edit().putString("quickParentNotes", fifty + " ").commit();
        SettingsQuickNotes screen = open();
        screen.bottomNav.setSelectedItemId(R.id.nav_parents);

        screen.mainFab.performClick();
        // No dialog opens at all. This check holds only because nothing earlier in the test shows
        // a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(fifty + " ", prefs.getString("quickParentNotes", null));
    }
}
