package com.sap.cloud.mobile.privacy;

import android.Manifest;

/**
 * What a privacy notice screen is about (a {@link Type} of permission) and its texts.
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
        CUSTOM(null);

        private final String mPermission;

        Type(String permission) {
            mPermission = permission;
        }

        public String getPermission() {
            return mPermission;
        }
    }

    private final Type mType;
    private int mActivityIconResource;
    private CharSequence mActivityTitle;
    private CharSequence mActivityDescription;
    private CharSequence mActivityButtonText;
    private String[] mActivityCustomPermissions;

    public PrivacyNoticeSettings(Type type) {
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    public int getActivityIconResource() {
        return mActivityIconResource;
    }

    public CharSequence getActivityTitle() {
        return mActivityTitle;
    }

    public CharSequence getActivityDescription() {
        return mActivityDescription;
    }

    public CharSequence getActivityButtonText() {
        return mActivityButtonText;
    }

    public String[] getActivityCustomPermissions() {
        return mActivityCustomPermissions;
    }
}
