/*
 * Holds which permission a privacy notice screen asks for, plus the icon and texts it shows, and
 * moves them through an Intent. saveToIntent writes each value under its own extra key, and the
 * Intent constructor reads the same keys back. A sender builds settings from a Type, sets what it
 * needs and saves them to the intent that starts PrivacyNoticeActivity; the receiving side
 * rebuilds them with the Intent constructor. Values left unset travel as null, or as 0 for the
 * icon.
 */
package com.sap.cloud.mobile.privacy;

import android.Manifest;
import android.content.Intent;

/**
 * What a privacy notice screen is about (a {@link Type} of permission) and its texts, carried in the
 * intent that starts {@link PrivacyNoticeActivity}.
 */
public class PrivacyNoticeSettings {

    /**
     * The permission a privacy notice asks for.
     */
    public enum Type {
        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
        NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS),
        STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
        CALENDAR(Manifest.permission.READ_CALENDAR),
        CAMERA(Manifest.permission.CAMERA),
        /**
         * CUSTOM names no single permission, so getPermission returns null for it; what a custom
         * screen asks for comes from setActivityCustomPermissions instead.
         */
        CUSTOM(null);

        private final String mPermission;

        Type(String permission) {
            mPermission = permission;
        }

        public String getPermission() {
            return mPermission;
        }
    }

    /**
     * Each key is a distinct, fully qualified name, so these extras do not clash with the other
     * extras the intent carries. The constructor and saveToIntent must use the same key for each
     * value.
     */
    private static final String KEY_TYPE = "com.sap.cloud.mobile.privacy.PrivacyNoticeSettings.type";
    private static final String KEY_ICON = "com.sap.cloud.mobile.privacy.PrivacyNoticeSettings.icon";
    private static final String KEY_TITLE = "com.sap.cloud.mobile.privacy.PrivacyNoticeSettings.title";
    private static final String KEY_DESCRIPTION = "com.sap.cloud.mobile.privacy.PrivacyNoticeSettings.description";
    private static final String KEY_BUTTON_TEXT = "com.sap.cloud.mobile.privacy.PrivacyNoticeSettings.buttonText";
    private static final String KEY_CUSTOM_PERMISSIONS = "com.sap.cloud.mobile.privacy.PrivacyNoticeSettings.customPermissions";

    private final Type mType;
    private int mActivityIconResource;
    private CharSequence mActivityTitle;
    private CharSequence mActivityDescription;
    private CharSequence mActivityButtonText;
    private String[] mActivityCustomPermissions;

    public PrivacyNoticeSettings(Type type) {
        mType = type;
    }

    /**
     * @param intent the intent to read settings saved earlier from
     */
    public PrivacyNoticeSettings(Intent intent) {
        // The type travels as its enum name. If the type extra is missing, valueOf gets null and
        // throws NullPointerException, and an unknown name throws IllegalArgumentException, so the
        // intent must have been filled by saveToIntent.
        mType = Type.valueOf(intent.getStringExtra(KEY_TYPE));
        // A missing icon extra reads as 0, the same as never having set one.
        mActivityIconResource = intent.getIntExtra(KEY_ICON, 0);
        mActivityTitle = intent.getCharSequenceExtra(KEY_TITLE);
        mActivityDescription = intent.getCharSequenceExtra(KEY_DESCRIPTION);
        mActivityButtonText = intent.getCharSequenceExtra(KEY_BUTTON_TEXT);
        mActivityCustomPermissions = intent.getStringArrayExtra(KEY_CUSTOM_PERMISSIONS);
    }

    /**
     * Adds the settings to the intent's extras; other extras stay.
     */
    public void saveToIntent(Intent intent) {
        intent.putExtra(KEY_TYPE, mType.name());
        intent.putExtra(KEY_ICON, mActivityIconResource);
        intent.putExtra(KEY_TITLE, mActivityTitle);
        intent.putExtra(KEY_DESCRIPTION, mActivityDescription);
        intent.putExtra(KEY_BUTTON_TEXT, mActivityButtonText);
        // Null fields are still put, so saving into an intent that already held these keys
        // replaces the earlier values with null.
        intent.putExtra(KEY_CUSTOM_PERMISSIONS, mActivityCustomPermissions);
    }

    public Type getType() {
        return mType;
    }

    /**
     * @param iconResource a drawable resource; 0 keeps the type's icon
     */
    public void setActivityIconResource(int iconResource) {
        mActivityIconResource = iconResource;
    }

    public int getActivityIconResource() {
        return mActivityIconResource;
    }

    public void setActivityTitle(CharSequence title) {
        mActivityTitle = title;
    }

    public CharSequence getActivityTitle() {
        return mActivityTitle;
    }

    public void setActivityDescription(CharSequence description) {
        mActivityDescription = description;
    }

    public CharSequence getActivityDescription() {
        return mActivityDescription;
    }

    public void setActivityButtonText(CharSequence buttonText) {
        mActivityButtonText = buttonText;
    }

    public CharSequence getActivityButtonText() {
        return mActivityButtonText;
    }

    /**
     * @param customPermissions what a {@link Type#CUSTOM} screen asks for
     */
    public void setActivityCustomPermissions(String[] customPermissions) {
        mActivityCustomPermissions = customPermissions;
    }

    /**
     * Returns the stored array itself; the setter keeps the caller's array as well, so later
     * changes to that array show up here.
     */
    public String[] getActivityCustomPermissions() {
        return mActivityCustomPermissions;
    }
}
