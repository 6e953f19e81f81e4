/*
 * Backs an eleven-row settings list for a reminder and a location alert. The constructor reads the
 * saved state from the presenter into plain fields, each setting row is drawn from those fields,
 * and each user change updates a field and sends the whole reminder or location setting back
 * through the presenter. Positions are fixed: 0 is a master notifications switch, 2 to 5 are the
 * reminder switch, date, time and repeat, 7 to 9 are the location switch, address and range, and
 * 1, 6 and 10 are dividers. The master switch enables rows 2 and 7, which in turn enable the rows
 * below them, so changes redraw those row ranges. The adapter must be attached to its RecyclerView
 * before a switch change can redraw rows.
 */
package com.sap.content2go.remindersettings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sap.content2go.R;
import com.sap.content2go.location.LocationModel;
import com.sap.content2go.model.json.Timestamp;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * All row content comes from the fields below, not from a backing list, so any edit must update a
 * field first and then redraw the rows that depend on it.
 */
public class ReminderSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type values returned by getItemViewType and read by onCreateViewHolder to pick a
     * layout.
     */
    private static final int DIVIDER = 0;
    private static final int SETTING = 1;

    private Context mContext;
    private ReminderSettingsPresenter mPresenter;

    private boolean mNotificationsSwitchOn;
    private boolean mRemindersSwitchOn;
    /**
     * The five date and time fields use -1 to mean not set; getDateString, getTimeString and
     * onReminderSettingChange all test for values >= 0.
     */
    private int mReminderYear;
    private int mReminderMonth;
    private int mReminderDay;
    private int mReminderHour;
    private int mReminderMinute;
    /**
     * Index into the repeat string array, which is also the repeat value stored with the reminder.
     */
    private int mRepeatSpinnerPosition;
    private ArrayAdapter<String> mRepeatSpinnerAdapter;
    private boolean mLocationSwitchOn;
    private String mLocationAddress;
    /**
     * Index into mRangeStrings, where 0 is the row for 500 meters, 1 for 100 and 2 for 10,
     * following the constructor's mapping.
     */
    private int mRangeSpinnerPosition;
    private ArrayAdapter<String> mRangeSpinnerAdapter;
    /**
     * Kept as a field because onLocationSettingChange reads the meters back out of the chosen
     * display string.
     */
    private String[] mRangeStrings;
    /**
     * Both coordinates stay 0.0 when no location was saved; they are only sent once
     * mLocationAddress is not null.
     */
    private double mLocationLatitude;
    private double mLocationLongitude;

    /**
     * Null until onAttachedToRecyclerView runs; the change handlers call isComputingLayout on it.
     */
    private RecyclerView mRecyclerView;

    /**
     * Reads the saved state once, so rows show what was stored when the screen opened. A saved
     * reminder timestamp is split into calendar fields, so a stored instant comes back in the
     * device's current time zone.
     */
    ReminderSettingsAdapter(Context context, ReminderSettingsPresenter presenter) {
        mContext = context;
        mPresenter = presenter;

        // The flag stays false, Java's default, until the presenter's callback runs.
        mPresenter.subscriptionCustomNotificationsEnabled(enabled -> mNotificationsSwitchOn = enabled);

        mRemindersSwitchOn = mPresenter.isCardBackReminderEnabled();

        Timestamp reminder = mPresenter.getCardBackReminderTimestamp();
        if (reminder != null) {
            long timestamp = reminder.timestamp;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            mReminderHour = calendar.get(Calendar.HOUR_OF_DAY);
            mReminderMinute = calendar.get(Calendar.MINUTE);
            mReminderYear = calendar.get(Calendar.YEAR);
            // Calendar months count from zero, so January is stored as 0; that is why 0 is a valid
            // month in the >= 0 tests.
            mReminderMonth = calendar.get(Calendar.MONTH);
            mReminderDay = calendar.get(Calendar.DAY_OF_MONTH);
            // The stored repeat number is used directly as the spinner position.
            mRepeatSpinnerPosition = reminder.repeat;
        } else {
            mReminderHour = -1;
            mReminderMinute = -1;
            mReminderYear = -1;
            mReminderMonth = -1;
            mReminderDay = -1;
            mRepeatSpinnerPosition = 0;
        }
        String[] repeatValues = mContext.getResources().getStringArray(R.array.custom_reminder_repeat_values);
        mRepeatSpinnerAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, repeatValues);

        // Without a saved location the switch is off, the address is null and the range row shows
        // 500 meters, so nothing is sent until an address is picked.
        LocationModel.UserDefinedCardLocation location = mPresenter.getUserLocation();
        if (location == null) {
            mLocationSwitchOn = false;
            mLocationAddress = null;
            mRangeSpinnerPosition = 0;
        } else {
            mLocationSwitchOn = location.isEnabled();
            mLocationAddress = location.getAddress();
            mLocationLongitude = location.getLongitude();
            mLocationLatitude = location.getLatitude();
            // Maps the stored radius to a spinner row: 100 gives row 1, 10 gives row 2, and 500 or
            // any other value, such as 250, falls back to row 0.
            switch (location.getRangeInMeters()) {
                case 500:
                    mRangeSpinnerPosition = 0;
                    break;
                case 100:
                    mRangeSpinnerPosition = 1;
                    break;
                case 10:
                    mRangeSpinnerPosition = 2;
                    break;
                default:
                    mRangeSpinnerPosition = 0;
                    break;
            }
        }
        mRangeStrings = mContext.getResources().getStringArray(R.array.custom_location_range_values);
        mRangeSpinnerAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, mRangeStrings);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Stored so the change handlers can skip refreshing rows while a layout pass is running.
        mRecyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // Every non-setting view type gets the divider layout, so the two view types map onto
        // exactly two layouts.
        if (viewType == SETTING) {
            return new SettingViewHolder(layoutInflater.inflate(R.layout.item_card_back_setting, parent, false));
        }

        return new DividerViewHolder(layoutInflater.inflate(R.layout.item_card_back_divider, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Divider rows hold no data, so only setting rows are bound.
        if (getItemViewType(position) == SETTING) {
            ((SettingViewHolder) holder).bind(position);
        }
    }

    @Override
    public int getItemCount() {
        // Must match the highest position in getItemViewType and bind, 0 to 10.
        return 11;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 1, 6 and 10 are dividers; every other position is a setting row whose content
        // bind chooses by position.
        switch (position) {
            case 1:
            case 6:
            case 10:
                return DIVIDER;
            default:
                return SETTING;
        }
    }

    /**
     * A single layout serves every setting row; bindView shows the subtitle, switch or spinner
     * that each row needs and hides the rest.
     */
    private class SettingViewHolder extends RecyclerView.ViewHolder {
        View mRoot;
        TextView mTitle;
        TextView mSubtitle;
        Switch mSwitch;
        AccessibleSpinner mSpinner;

        private SettingViewHolder(View root) {
            super(root);
            mRoot = root;

            mTitle = root.findViewById(R.id.title);
            mSubtitle = root.findViewById(R.id.stacked_subtitle);
            mSwitch = root.findViewById(R.id.toggle);
            mSpinner = root.findViewById(R.id.spinner);
        }

        /**
         * Redraws the whole row for its position, replacing all the listeners the holder had
         * before, because the same holder can be reused for a different row.
         */
        private void bind(int position) {
            // A recycled holder's spinner still reports to the row it showed before while it is rebound
            mSpinner.setOnItemSelectedListener(null);
            // Cleared before setChecked below so that restoring a switch state does not fire the
            // previous row's listener and write settings.
            mSwitch.setOnCheckedChangeListener(null);
            switch (position) {
                // The reminder switch row is enabled only while the master switch is on. Clicking
                // the row toggles the switch as well, and turning it on or off redraws rows 2 to
                // 5.
                case 2:
                    bindView(mContext.getResources().getString(R.string.custom_reminder_title),
                            mContext.getResources().getString(R.string.custom_reminder_subtitle),
                            View.VISIBLE,
                            View.VISIBLE,
                            View.INVISIBLE,
                            mNotificationsSwitchOn);
                    mSwitch.setChecked(mRemindersSwitchOn);
                    mSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        mRemindersSwitchOn = isChecked;
                        onReminderSettingChange(true);
                    });
                    mRoot.setOnClickListener((view) -> {
                        mRemindersSwitchOn = !mSwitch.isChecked();
                        mSwitch.setChecked(mRemindersSwitchOn);
                        onReminderSettingChange(true);
                    });
                    break;
                case 3:
                    bindView(mContext.getResources().getString(R.string.custom_reminder_date),
                            getDateString(),
                            View.VISIBLE,
                            View.INVISIBLE,
                            View.INVISIBLE,
                            mRemindersSwitchOn);
                    mSwitch.setOnCheckedChangeListener(null);
                    // The picker result updates this holder's subtitle directly and passes false,
                    // because no other row depends on the date.
                    mRoot.setOnClickListener((view) -> mPresenter.showDateSelectionUi((year, month, day) -> {
                        mReminderYear = year;
                        mReminderMonth = month;
                        mReminderDay = day;
                        mSubtitle.setText(getDateString());
                        onReminderSettingChange(false);
                    }));
                    break;
                case 4:
                    bindView(mContext.getResources().getString(R.string.custom_reminder_time),
                            getTimeString(),
                            View.VISIBLE,
                            View.INVISIBLE,
                            View.INVISIBLE,
                            mRemindersSwitchOn);
                    mSwitch.setOnCheckedChangeListener(null);
                    mRoot.setOnClickListener((view) -> mPresenter.showTimeSelectionUi((hour, minute) -> {
                        mReminderHour = hour;
                        mReminderMinute = minute;
                        mSubtitle.setText(getTimeString());
                        onReminderSettingChange(false);
                    }));
                    break;
                case 5:
                    // The subtitle is GONE rather than INVISIBLE so the spinner takes its place.
                    // The selection is restored before the new listener is attached, so setting it
                    // does not report through that listener.
                    bindView(mContext.getResources().getString(R.string.custom_reminder_repeat),
                            null,
                            View.GONE,
                            View.INVISIBLE,
                            View.VISIBLE,
                            mRemindersSwitchOn);
                    mSwitch.setOnCheckedChangeListener(null);
                    mRoot.setOnClickListener(null);
                    mSpinner.setAdapter(mRepeatSpinnerAdapter);
                    // Relies on the saved repeat value being a valid index into the repeat array.
                    mSpinner.setSelection(mRepeatSpinnerPosition);
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            mRepeatSpinnerPosition = i;
                            onReminderSettingChange(false);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            // Nothing to do here
                        }
                    });
                    break;
                case 7:
                    bindView(mContext.getResources().getString(R.string.custom_location_title),
                            mContext.getResources().getString(R.string.custom_location_subtitle),
                            View.VISIBLE,
                            View.VISIBLE,
                            View.INVISIBLE,
                            mNotificationsSwitchOn);
                    mSwitch.setChecked(mLocationSwitchOn);
                    mSwitch.setOnCheckedChangeListener((view, isChecked) -> {
                        mLocationSwitchOn = isChecked;
                        onLocationSettingChange(true);
                    });
                    mRoot.setOnClickListener((view -> {
                        mLocationSwitchOn = !mSwitch.isChecked();
                        mSwitch.setChecked(mLocationSwitchOn);
                        onLocationSettingChange(true);
                    }));
                    break;
                case 8:
                    bindView(mContext.getResources().getString(R.string.custom_location_set_location_title),
                            getLocationString(),
                            View.VISIBLE,
                            View.INVISIBLE,
                            View.INVISIBLE,
                            mLocationSwitchOn);
                    mSwitch.setOnCheckedChangeListener(null);
                    // The row first shows a dialog, and only its callback asks for the device
                    // location. On success the address and coordinates replace the old ones and
                    // are saved. On failure the earlier values stay as they were.
                    mRoot.setOnClickListener((view) -> mPresenter.showSetLocationDialog(() -> mPresenter.getCurrentLocation(new LocationModel.CurrentLocationCallback() {
                                @Override
                                public void onSuccess(String formattedAddress, double latitude, double longitude) {
                                    mLocationAddress = formattedAddress;
                                    mLocationLatitude = latitude;
                                    mLocationLongitude = longitude;
                                    mSubtitle.setText(getLocationString());
                                    onLocationSettingChange(false);
                                }

                                @Override
                                public void onFailure() {
                                    // Nothing to do here
                                }
                        })
                    ));
                    break;
                case 9:
                    bindView(mContext.getResources().getString(R.string.custom_location_range),
                            null,
                            View.GONE,
                            View.INVISIBLE,
                            View.VISIBLE,
                            mLocationSwitchOn);
                    mSwitch.setOnCheckedChangeListener(null);
                    mRoot.setOnClickListener(null);
                    mSpinner.setAdapter(mRangeSpinnerAdapter);
                    mSpinner.setSelection(mRangeSpinnerPosition);
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            mRangeSpinnerPosition = i;
                            onLocationSettingChange(false);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            // Nothing to do here
                        }
                    });
                    break;
                case 0:
                    bindView(mContext.getResources().getString(R.string.custom_notifications_title),
                            mContext.getResources().getString(R.string.custom_notifications_subtitle),
                            View.VISIBLE,
                            View.VISIBLE,
                            View.INVISIBLE,
                            true);
                    // Row 0 is always enabled and its own listener is attached only after
                    // setChecked, so restoring the state does not write it back.
                    mSwitch.setChecked(mNotificationsSwitchOn);
                    mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mNotificationsSwitchOn = isChecked;
                        onNotificationSwitchChange();
                    });
                    mRoot.setOnClickListener(view -> {
                        mNotificationsSwitchOn = !mSwitch.isChecked();
                        mSwitch.setChecked(mNotificationsSwitchOn);
                        onNotificationSwitchChange();
                    });
                    break;
            }
        }

        /**
         * Sets the text, visibility and enabled look of one row. A null subtitle clears the text
         * of the rows that hide it. The title also serves as the switch's content description for
         * accessibility services.
         */
        private void bindView(String title, String subtitle, int subtitleVisibility, int switchVisibility, int spinnerVisibility, boolean enabled) {
            mTitle.setText(title);
            mSubtitle.setText(subtitle);
            mSubtitle.setVisibility(subtitleVisibility);
            mSwitch.setVisibility(switchVisibility);
            mSwitch.setContentDescription(title);
            mSpinner.setVisibility(spinnerVisibility);
            setEnabled(enabled);
        }

        /**
         * Colors are resolved against the context theme. setFocusable(false) keeps disabled rows
         * out of focus navigation as well as out of touch handling.
         */
        private void setEnabled(boolean enabled) {
            int subtitleColor = enabled ? R.color.secondaryText : R.color.secondaryTextDisabled;
            int primaryColor = enabled ? R.color.primaryText : R.color.primaryTextDisabled;
            int color1 = mContext.getResources().getColor(primaryColor, mContext.getTheme());
            int color2 = mContext.getResources().getColor(subtitleColor, mContext.getTheme());

            mRoot.setEnabled(enabled);
            mRoot.setFocusable(enabled);
            mTitle.setTextColor(color1);
            mSubtitle.setTextColor(color2);
            mSwitch.setEnabled(enabled);
            mSpinner.setEnabled(enabled);
        }

        /**
         * Turning the master switch on only redraws rows 2 to 5 and 7 to 9 so they appear enabled
         * again. Turning it off also switches off both the reminder and the location and saves
         * that through the two change handlers, which redraw the same ranges.
         */
        private void onNotificationSwitchChange() {
            mPresenter.setSubscriptionCustomNotificationsEnabled(mNotificationsSwitchOn);

            if (mNotificationsSwitchOn) {
                notifyItemRangeChanged(2, 4);
                notifyItemRangeChanged(7, 3);
            } else {
                mRemindersSwitchOn = false;
                mLocationSwitchOn = false;
                onReminderSettingChange(true);
                onLocationSettingChange(true);
            }
        }

        /**
         * Saves only when all five date and time fields are set. For example, a picked date with
         * no time yet leaves the presenter unchanged, but the switch and the rows still refresh.
         */
        private void onReminderSettingChange(boolean notifyOthers) {
            if (mReminderHour >= 0 && mReminderMinute >= 0 && mReminderDay >= 0 && mReminderMonth >= 0 && mReminderYear >= 0) {
                mPresenter.updateCardBackReminderSettings(mReminderHour, mReminderMinute,
                        mReminderDay, mReminderMonth, mReminderYear, mRepeatSpinnerPosition,
                        mRemindersSwitchOn);
            }

            // notifyItemRangeChanged(2, 4) covers positions 2 to 5. RecyclerView does not allow
            // notify calls during a layout pass, so the refresh is skipped then.
            if (notifyOthers && !mRecyclerView.isComputingLayout()) {
                notifyItemRangeChanged(2, 4);
            }
        }

        private void onLocationSettingChange(boolean notifyOthers) {
            // Nothing is saved until an address exists, so a range or switch change before a
            // location is picked only updates the fields.
            if (mLocationAddress != null) {
                String rangeString = mRangeStrings[mRangeSpinnerPosition];
                String metersRegex = "[^\\d]";
                // Removes every character that is not a digit, so a display string such as "100 m"
                // becomes "100". Each range string must contain digits, or Integer.valueOf throws
                // NumberFormatException.
                rangeString = rangeString.replaceAll(metersRegex, "");
                int range = Integer.valueOf(rangeString);
                mPresenter.updateCardBackLocationSettings(mLocationAddress, mLocationLatitude,
                        mLocationLongitude, range, mLocationSwitchOn);
            }

            if (notifyOthers && !mRecyclerView.isComputingLayout()) {
                // Covers positions 7 to 9: the location switch, the address and the range rows.
                notifyItemRangeChanged(7, 3);
            }
        }

        private String getDateString() {
            if (mReminderYear >= 0 && mReminderMonth >= 0 && mReminderDay >= 0) {
                // Starts from the current instant and changes only the date fields, since the
                // format below shows the date alone.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, mReminderYear);
                calendar.set(Calendar.MONTH, mReminderMonth);
                calendar.set(Calendar.DAY_OF_MONTH, mReminderDay);

                // FULL gives a long, localized date that includes the weekday name.
                return DateFormat.getDateInstance(DateFormat.FULL).
                        format(calendar.getTime());
            } else {
                return mContext.getResources().getString(R.string.not_set);
            }
        }

        private String getTimeString() {
            if (mReminderHour >= 0 && mReminderMinute >= 0) {
                // Uses today's date with the stored hour and minute; SHORT formats the time in the
                // device locale's style.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, mReminderHour);
                calendar.set(Calendar.MINUTE, mReminderMinute);

                return DateFormat.getTimeInstance(DateFormat.SHORT).
                        format(calendar.getTime());
            } else {
                return mContext.getResources().getString(R.string.not_set);
            }
        }

        private String getLocationString() {
            // The address is shown only while the location switch is on, so turning the switch off
            // shows the not-set text even though the address is kept.
            if (mLocationSwitchOn && mLocationAddress != null && !mLocationAddress.isEmpty()) {
                return mLocationAddress;
            } else {
                return mContext.getResources().getString(R.string.not_set);
            }
        }
    }

    /**
     * Divider rows only need a view, so this holder keeps no fields.
     */
    private class DividerViewHolder extends RecyclerView.ViewHolder {
        private DividerViewHolder(View root) {
            super(root);
        }
    }

    /**
     * Matches the (hour, minute) lambda passed to showTimeSelectionUi in the time row.
     */
    public interface TimeSetCallback {
        void onTimePicked(int hour, int minute);
    }

    /**
     * Matches the (year, month, day) lambda in the date row, which stores the month unchanged, so
     * it is expected in Calendar's zero-based form.
     */
    public interface DateSetCallback {
        void onDatePicked(int year, int month, int dayOfMonth);
    }

}
