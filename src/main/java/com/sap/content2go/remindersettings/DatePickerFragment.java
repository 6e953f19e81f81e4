/*
 * Shows the platform date picker, preset from a Calendar passed in its arguments, and reports the
 * chosen date to the hosting activity.
 */
package com.sap.content2go.remindersettings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
    implements DatePickerDialog.OnDateSetListener {

    public static final String DEFAULT_DATE = "DEFAULT_DATE";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Use the date from the args or the current date as the default date in the picker
        Bundle args = getArguments();
        // Falls back to the current date when there are no arguments or no value under
        // DEFAULT_DATE.
        Calendar defaultDate = args != null ? (Calendar) args.getSerializable(DEFAULT_DATE) : null;
        if (defaultDate == null) {
            defaultDate = Calendar.getInstance();
        }
        int year = defaultDate.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, like DatePickerDialog's month, so it is passed unchanged.
        // For example, March is 2.
        int month = defaultDate.get(Calendar.MONTH);
        int day = defaultDate.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) { // NOSONAR
        ((ReminderSettingsView) getActivity()).onDatePicked(year, month, day);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
