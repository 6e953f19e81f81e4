/*
 * Contract the reminder settings screen implements: date and time pickers with an optional preset,
 * a two-action dialog, and the picked values coming back.
 */
package com.sap.content2go.remindersettings;

import java.util.Calendar;

public interface ReminderSettingsView {

    void showDatePicker(Calendar presetCalendar);

    void showTimePicker(Calendar presetCalendar);

    void showDialog(String title, String subtitle, Runnable onNoticeTurnedOn, Runnable onWelcomeBack);

    void onTimePicked(int hourOfDay, int minute);

    void onDatePicked(int year, int month, int day);
}
