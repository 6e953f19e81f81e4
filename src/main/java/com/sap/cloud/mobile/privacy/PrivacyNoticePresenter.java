/*
 * Sets up a permission-explanation screen for one permission type. When its button is pressed,
 * asks the view to request the matching Android permissions, then relays the user's answers and
 * back presses, tagged with that type. The view does all platform work; this class only chooses
 * which view methods to call. setSettings and then applyConfigurations must run before the button,
 * back and response callbacks, because those read the type that applyConfigurations stores.
 */
package com.sap.cloud.mobile.privacy;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PrivacyNoticePresenter {

    protected interface PrivacyNoticeView {
        void setupLocationPrivacyScreen();
        void setupNotificationsPrivacyScreen();
        void setupStoragePrivacyScreen();
        void setupCalendarPrivacyScreen();
        void setupCameraPrivacyScreen();
        void setIcon(int iconId);
        void setTitle(CharSequence title);
        void setDescription(CharSequence description);
        void setButtonText(CharSequence buttonText);
        void requestPermissions(String[] permissions);
        void requestNotificationsPermission();
        void onPermissionResponded(PrivacyNoticeSettings.Type type, HashMap<String, Boolean> permissionResults);

        void onBackPressed(PrivacyNoticeSettings.Type type);
    }

    private PrivacyNoticeView mView;
    private PrivacyNoticeSettings mSettings;
    /**
     * Copied from the settings in applyConfigurations and null until then; the later callbacks all
     * report this copy.
     */
    private PrivacyNoticeSettings.Type mType;

    public PrivacyNoticePresenter(PrivacyNoticeView view) {
        Objects.requireNonNull(view, "Invalid null view for ConsentScreenPresenter");
        mView = view;
    }

    public void setSettings(PrivacyNoticeSettings settings) {
        mSettings = settings;
    }

    /**
     * Type-specific setup runs first so that the icon, title, description and button text from the
     * settings can override it. CUSTOM gets no preset and shows only these overrides. A null type
     * throws NullPointerException at the switch.
     */
    public void applyConfigurations() {

        mType = mSettings.getType();
        switch (mType) {
            case LOCATION:
                mView.setupLocationPrivacyScreen();
                break;
            case NOTIFICATIONS:
                mView.setupNotificationsPrivacyScreen();
                break;
            case STORAGE:
                mView.setupStoragePrivacyScreen();
                break;
            case CALENDAR:
                mView.setupCalendarPrivacyScreen();
                break;
            case CAMERA:
                mView.setupCameraPrivacyScreen();
                break;
            case CUSTOM:
                break;
        }

        // An icon id of 0 means no icon resource was set, so the view keeps its current icon.
        int iconId = mSettings.getActivityIconResource();
        if (iconId != 0) {
            mView.setIcon(iconId);
        }

        CharSequence title = mSettings.getActivityTitle();
        // TextUtils.isEmpty treats null and "" alike, so a missing text leaves the text from the
        // type setup in place.
        if (!TextUtils.isEmpty(title)) {
            mView.setTitle(title);
        }

        CharSequence description = mSettings.getActivityDescription();
        if (!TextUtils.isEmpty(description)) {
            mView.setDescription(description);
        }

        CharSequence buttonText = mSettings.getActivityButtonText();
        if (!TextUtils.isEmpty(buttonText)) {
            mView.setButtonText(buttonText);
        }
    }

    /**
     * Notifications go through a separate view call instead of requestPermissions. Every other
     * fixed type maps to the single permission string of its enum constant. CUSTOM uses whatever
     * array the settings hold.
     */
    void onNextButtonPressed() {
        String[] permissions = null;
        if (mType == PrivacyNoticeSettings.Type.NOTIFICATIONS) {
            mView.requestNotificationsPermission();
        } else {
            switch (mType) {
                case LOCATION:
                    permissions = new String[]{PrivacyNoticeSettings.Type.LOCATION.getPermission()};
                    break;
                case STORAGE:
                    permissions = new String[]{PrivacyNoticeSettings.Type.STORAGE.getPermission()};
                    break;
                case CALENDAR:
                    permissions = new String[]{PrivacyNoticeSettings.Type.CALENDAR.getPermission()};
                    break;
                case CAMERA:
                    permissions = new String[]{PrivacyNoticeSettings.Type.CAMERA.getPermission()};
                    break;
                case CUSTOM:
                    permissions = mSettings.getActivityCustomPermissions();
                    break;
                case NOTIFICATIONS:
                    // already handled above
                    break;
            }
            // A CUSTOM screen whose settings return null leaves permissions null, so pressing the
            // button requests nothing.
            if (permissions != null) {
                mView.requestPermissions(permissions);
            }
        }
    }

    void onBackPressed() {
        mView.onBackPressed(mType);
    }

    void onPermissionResponded(Map<String, Boolean> permissionResults) {
        // The view interface takes a HashMap, so the caller's map is copied into a new one rather
        // than passed through.
        mView.onPermissionResponded(mType, new HashMap<>(permissionResults));
    }
}
