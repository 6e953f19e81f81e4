/*
 * Acts as the presenter for the reminder settings screen of one card type and an optional flavor,
 * both fixed at construction and passed to every model call. It reads the custom-notification flag
 * asynchronously from the subscriptions repository. It reads and writes the user-defined reminder
 * time through TimeModel and the user location through LocationModel. Date and time picks flow
 * from the view through onDatePicked/onTimePicked to the callback stored by the matching
 * show*SelectionUi call, so a pick that arrives before any show call is dropped. Location
 * permission requests cast the view to MultilingualActivity, so the view must be that activity.
 */
package com.sap.content2go.remindersettings;

import android.Manifest;
import android.content.Context;

import com.sap.content2go.R;
import com.sap.content2go.app.MultilingualActivity;
import com.sap.content2go.location.LocationModel;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.json.SubscriptionFlavor;
import com.sap.content2go.model.json.Timestamp;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;
import com.sap.content2go.time.TimeModel;

import java.util.Calendar;

class ReminderSettingsPresenter {

    /**
     * Receives the resolved flag exactly once for each repository answer, including the fallback
     * false.
     */
    public interface SubscriptionCallback {
        void onSubscriptionNotificationSettingFetched(boolean enabled);
    }

    private LocationModel mLocationModel;
    private ReminderSettingsView mView;
    private Context mContext;
    private SubscriptionsRepository mSubscriptionsRepository;
    private String mCardTypeId;
    private String mFlavorId;
    private TimeModel mTimeModel;
    /**
     * Replaced on every showDateSelectionUi call, so only the most recent requester gets the
     * picked date.
     */
    private ReminderSettingsAdapter.DateSetCallback mDateSetCallback;
    private ReminderSettingsAdapter.TimeSetCallback mTimeSetCallback;


    ReminderSettingsPresenter(Context context, ReminderSettingsView view,
                              SubscriptionsRepository subscriptionsRepository,
                              LocationModel locationModel,
                              TimeModel timeModel,
                              String cardTypeId,
                              String flavorId) {
        mContext = context;
        mView = view;
        mSubscriptionsRepository = subscriptionsRepository;
        mLocationModel = locationModel;
        mTimeModel = timeModel;
        mCardTypeId = cardTypeId;
        mFlavorId = flavorId;
    }

    /**
     * With a flavor id, the flag of the first flavor whose id matches is reported, and false if
     * none matches. Without a flavor id, the subscription-level flag is used. A null subscription
     * reports false.
     */
    void subscriptionCustomNotificationsEnabled(final SubscriptionCallback callback) {
        mSubscriptionsRepository.getSubscription(mCardTypeId, subscription -> {
            if (subscription != null) {
                if (mFlavorId != null) {
                    boolean found = false;
                    for (SubscriptionFlavor subscriptionFlavor : subscription.flavors) {
                        if (mFlavorId.equals(subscriptionFlavor.id)) {
                            callback.onSubscriptionNotificationSettingFetched(subscriptionFlavor.customTimeAndLocationEnabled);
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        callback.onSubscriptionNotificationSettingFetched(false);
                    }
                } else {
                    callback.onSubscriptionNotificationSettingFetched(subscription.customTimeAndLocationEnabled);
                }
            } else {
                callback.onSubscriptionNotificationSettingFetched(false);
            }
        });
    }

    /**
     * Writes through the static ModelHelper rather than mSubscriptionsRepository, keyed by card
     * type and flavor, where the flavor may be null.
     */
    void setSubscriptionCustomNotificationsEnabled(boolean existingValue) {
        ModelHelper.updateCustomTimeAndLocationEnabled(mCardTypeId, mFlavorId, existingValue);
    }

    boolean isCardBackReminderEnabled() {
        return mTimeModel.isUserDefinedTimeEnabled(mCardTypeId, mFlavorId);
    }

    Timestamp getCardBackReminderTimestamp() {
        return mTimeModel.getUserDefinedTime(mCardTypeId, mFlavorId);
    }

    /**
     * Month is Calendar's zero-based MONTH, so month 0 with day 15, hour 9 and minute 30 stores 15
     * January 09:30:00.000 of the given year in the device time zone.
     */
    void updateCardBackReminderSettings(int hour, int minute, int day, int month, int year, int repeat, boolean enabled) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        // getInstance starts from the current moment, so seconds and milliseconds are cleared to
        // keep the stored millis on the exact minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Timestamp timestamp = new Timestamp(calendar.getTimeInMillis(), repeat);
        mTimeModel.addOrUpdateUserDefinedTimestamp(mCardTypeId, timestamp, mFlavorId, enabled);
    }

    /**
     * The preset is the stored reminder time, or null when none exists, which leaves the picker to
     * choose its own default.
     */
    void showDateSelectionUi(ReminderSettingsAdapter.DateSetCallback callback) {
        mDateSetCallback = callback;
        Calendar date = null;
        Timestamp userTime = mTimeModel.getUserDefinedTime(mCardTypeId, mFlavorId);
        if (userTime != null) {
            date = Calendar.getInstance();
            date.setTimeInMillis(userTime.timestamp);
        }
        mView.showDatePicker(date);
    }

    /**
     * Ignored when no showDateSelectionUi call has registered a callback yet.
     */
    void onDatePicked(int year, int month, int day) {
        if (mDateSetCallback != null) {
            mDateSetCallback.onDatePicked(year, month, day);
        }
    }

    void showTimeSelectionUi(ReminderSettingsAdapter.TimeSetCallback callback) {
        mTimeSetCallback = callback;
        Calendar date = null;
        Timestamp userTime = mTimeModel.getUserDefinedTime(mCardTypeId, mFlavorId);
        if (userTime != null) {
            date = Calendar.getInstance();
            date.setTimeInMillis(userTime.timestamp);
        }
        mView.showTimePicker(date);
    }

    void onTimePicked(int hourOfDay, int minute) {
        if (mTimeSetCallback != null) {
            mTimeSetCallback.onTimePicked(hourOfDay, minute);
        }
    }

    LocationModel.UserDefinedCardLocation getUserLocation() {
        return mLocationModel.getUserLocation(mCardTypeId, mFlavorId);
    }

    void getCurrentLocation(LocationModel.CurrentLocationCallback callback) {
        // Hands askUserForLocationPermission to the location model as its permission-request
        // action.
        mLocationModel.getCurrentLocation(mContext, this::askUserForLocationPermission, callback);
    }

    void updateCardBackLocationSettings(String address, double lat, double lon, int radius, boolean enabled) {
        mLocationModel.addOrUpdateUserLocation(mContext, mCardTypeId, mFlavorId, address, lat, lon,
                radius, enabled, this::askUserForLocationPermission);
    }

    void showSetLocationDialog(Runnable onConfirmButton) {
        String title = mContext.getString(R.string.set_location_dialog_title);
        String subtitle = mContext.getString(R.string.set_location_dialog_subtitle);
        // Passes null for the view's second action, so the dialog only has a confirm handler.
        mView.showDialog(title, subtitle, onConfirmButton, null);
    }

    /**
     * Fails with ClassCastException when the view is not a MultilingualActivity. The value 202 is
     * the request code passed along with the permission.
     */
    private void askUserForLocationPermission() {
        ((MultilingualActivity) mView).askUserForPermission(Manifest.permission.ACCESS_FINE_LOCATION, 202);
    }
}
