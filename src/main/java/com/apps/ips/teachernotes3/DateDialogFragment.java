/*
 * Shows a platform date picker preset to a Calendar and forwards the picked year, month and day to
 * a LogUI.DateSetListener. The factory stores both values in fields, onCreateDialog reads them
 * when the dialog is built, and the fragment itself receives the picker's callback and passes it
 * on.
 */
package com.apps.ips.teachernotes3;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/** A date picker opened at the given date; it hands the chosen date (month from 0) to the listener. */
public class DateDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    LogUI.DateSetListener listener;
    Calendar calendar;

    public static DateDialogFragment newInstance(LogUI context, LogUI.DateSetListener listener, Calendar calendar) {
        DateDialogFragment fragment = new DateDialogFragment();
        fragment.listener = listener;
        fragment.calendar = calendar;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar.MONTH is already zero-based, as the picker expects, so it passes through
        // unchanged.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        listener.onDateSet(year, month, day);
    }
}
