/*
 * Holds the nine settings of the notification channel that push messages are posted on, each fixed
 * once in the constructor and handed back unchanged by its getter, with no logic of its own.
 */
package com.sap.cloud.mobile.foundation.remotenotification;

/**
 * The notification channel that push messages are posted on.
 */
public class NotificationChannelConfig {

    private final String mChannelID;
    private final String mChannelName;
    private final String mDescription;
    private final int mImportance;
    private final boolean mEnableLights;
    private final int mLightColor;
    private final boolean mEnableVibration;
    /**
     * The array is kept as passed, not copied, so later changes the caller makes to it show
     * through getVibrationPattern.
     */
    private final long[] mVibrationPattern;
    private final boolean mEnableBadge;

    /**
     * Stores every argument without checks: null strings or array and any int for importance or
     * light colour are kept as given.
     */
    public NotificationChannelConfig(String channelID, String channelName, String description, int importance,
                                     boolean enableLights, int lightColor, boolean enableVibration,
                                     long[] vibrationPattern, boolean enableBadge) {
        mChannelID = channelID;
        mChannelName = channelName;
        mDescription = description;
        mImportance = importance;
        mEnableLights = enableLights;
        mLightColor = lightColor;
        mEnableVibration = enableVibration;
        mVibrationPattern = vibrationPattern;
        mEnableBadge = enableBadge;
    }

    /**
     * @return the channel ID, so that {@code val (id) = config} reads it
     */
    public String component1() {
        // Returns the same value as getChannelID.
        return mChannelID;
    }

    public String getChannelID() {
        return mChannelID;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getImportance() {
        return mImportance;
    }

    public boolean getEnableLights() {
        return mEnableLights;
    }

    public int getLightColor() {
        return mLightColor;
    }

    public boolean getEnableVibration() {
        return mEnableVibration;
    }

    public long[] getVibrationPattern() {
        return mVibrationPattern;
    }

    public boolean getEnableBadge() {
        return mEnableBadge;
    }
}
