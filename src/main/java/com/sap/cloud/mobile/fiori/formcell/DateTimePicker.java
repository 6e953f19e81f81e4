package com.sap.cloud.mobile.fiori.formcell;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

/**
 * Lets the user pick a date, a time, or a date and then a time, in the system's picker dialogs.
 */
public class DateTimePicker {

    /**
     * What the picker asks for.
     */
    public enum DateTimePickerMode {
        DATE_PICKER,
        TIME_PICKER,
        DATE_TIME_PICKER
    }

    /**
     * Receives the picked date and time.
     */
    public interface OnDateTimeSetListener {
        void onDateTimeSet(@NonNull Date date);
    }

    private final Context mContext;
    private final DateTimePickerMode mMode;

    public DateTimePicker(@NonNull Context context, @NonNull DateTimePickerMode mode) {
        mContext = context;
        mMode = mode;
    }

    /**
     * Shows the picker starting at the given date. The fields that the mode does not ask for keep
     * the start date's values. The listener hears of the picked date once the user confirms the
     * last dialog.
     */
    public void show(@NonNull Date start, @NonNull OnDateTimeSetListener listener) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        if (mMode == DateTimePickerMode.TIME_PICKER) {
            showTime(calendar, listener);
            return;
        }
        new DatePickerDialog(mContext, (view, year, month, day) -> {
            calendar.set(year, month, day);
            if (mMode == DateTimePickerMode.DATE_TIME_PICKER) {
                showTime(calendar, listener);
            } else {
                listener.onDateTimeSet(calendar.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTime(Calendar calendar, OnDateTimeSetListener listener) {
        new TimePickerDialog(mContext, (view, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            listener.onDateTimeSet(calendar.getTime());
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(mContext)).show();
    }
}
