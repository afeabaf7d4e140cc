/*
 * Reuses the parent's picker and callback path for a LogOverallUI.DateSetListener.
 */
package com.apps.ips.teachernotes3;

import java.util.Calendar;

/** The class log's date picker: a DateDialogFragment that hands the date to LogOverallUI's listener. */
public class DatePickerFragment extends DateDialogFragment {

    public static DatePickerFragment create(LogOverallUI context, LogOverallUI.DateSetListener listener, Calendar calendar) {
        DatePickerFragment fragment = new DatePickerFragment();
        // The method reference adapts LogOverallUI's listener to the LogUI listener type that the
        // inherited field holds.
        fragment.listener = listener::onDateSet;
        fragment.calendar = calendar;
        return fragment;
    }
}
