/*
 * Shows a time picker dialog preset from a Calendar passed in the fragment arguments under
 * DEFAULT_TIME, or from the current time when there is none. The dialog uses 12- or 24-hour format
 * according to the device setting. The chosen time goes to the hosting activity, which must
 * implement ReminderSettingsView or a ClassCastException is thrown.
 */
package com.sap.content2go.remindersettings;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public static final String DEFAULT_TIME = "DEFAULT_TIME";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar c = null;
        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields null here, which the next check replaces with the current time.
            c = (Calendar) args.getSerializable(DEFAULT_TIME);
        }
        if (c == null) {
            c = Calendar.getInstance();
        }
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ((ReminderSettingsView) getActivity()).onTimePicked(hourOfDay, minute);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only delegates, so the preset survives recreation solely through the fragment arguments.
        super.onSaveInstanceState(outState);
    }
}
