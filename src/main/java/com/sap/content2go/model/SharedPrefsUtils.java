/*
 * Persists app settings and flags in the app's default Android shared preferences, with one typed
 * getter and setter per key. init must run before any other method, since every accessor goes
 * through the single static SharedPreferences that init sets. Setters commit with apply, which
 * updates the in-memory values at once and writes to disk in the background. Getters return a
 * fixed default for keys never written, null for most strings.
 */
package com.sap.content2go.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefsUtils {
    /**
     * These strings are the keys stored on the device. Renaming one leaves earlier saved values
     * unreadable, and its getter falls back to the default.
     */
    private static final String SHARED_PREFS_CLIENT_ID    = "SHARED_PREFS_CLIENT_ID";
    private static final String SHARED_PREFS_SERVER_URL   = "SHARED_PREFS_SERVER_URL";
    private static final String SHARED_PREFS_OAUTH_ENDPOINT = "SHARED_PREFS_OAUTH_ENDPOINT";
    private static final String SHARED_PREFS_REDIRECT_URL = "SHARED_PREFS_REDIRECT_URL";
    private static final String SHARED_PREFS_ETAG         = "SHARED_PREFS_ETAG";
    private static final String SHARED_PREFS_ODATA_PUBLIC_KEY = "SHARED_PREFS_ODATA_PUBLIC_KEY";
    private static final String SHARED_PREFS_APP_ID       = "SHARED_PREFS_APP_ID";
    private static final String SHARED_PREFS_ONBOARDED    = "SHARED_PREFS_ONBOARDED";
    private static final String SHARED_PREFS_FIRST_DOWNLOAD = "SHARED_PREFS_FIRST_DOWNLOAD";
    private static final String SHARED_PREFS_OPEN_GL_MAX_TEXTURE_SIZE = "SHARED_PREFS_OPEN_GL_MAX_TEXTURE_SIZE";
    private static final String SHARED_PREFS_SCREEN_WIDTH_SIZE = "SHARED_PREFS_SCREEN_WIDTH_SIZE";
    private static final String SHARED_PREFS_SHOULD_CHANGE_PASSCODE = "SHARED_PREFS_SHOULD_CHANGE_PASSCODE";
    private static final String SHARED_PREFS_APP_WIPE_PERIOD = "SHARED_PREFS_APP_WIPE_PERIOD";
    private static final String SHARED_PREFS_APP_LOCK_PERIOD = "SHARED_PREFS_APP_LOCK_PERIOD";
    private static final String SHARED_PREFS_LAST_CONNECTED_TIMESTAMP = "SHARED_PREFS_LAST_CONNECTED_TIMESTAMP";
    private static final String SHARED_PREFS_DEMO_MODE    = "SHARED_PREFS_DEMO_MODE";
    private static final String SHARED_PREFS_REGISTERED   = "SHARED_PREFS_REGISTERED";
    private static final String SHARED_PREFS_FEATURE_VECTOR_POLICIES = "SHARED_PREFS_FEATURE_VECTOR_POLICIES";
    private static final String SHARED_PREFS_HAS_FINGERPRINT_SENSOR = "SHARED_PREFS_HAS_FINGERPRINT_SENSOR";

    /**
     * Assigned by init and shared by every method; it is null until then.
     */
    private static SharedPreferences sSharedPrefs;

    /**
     * Only the first call takes effect, and later calls keep the preferences obtained from the
     * first context.
     */
    public static void init(Context ctx) {
        if (sSharedPrefs == null) {
            sSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
    }

    /**
     * Clears every key through the static instance, then deletes the default preferences file.
     * sSharedPrefs is not set back to null, so a later init keeps the same instance.
     */
    public static void reset(Context context) {
        sSharedPrefs.edit().clear().apply();
        context.deleteSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(context));
    }

    /**
     * Returns null until saveServerUrl has stored a value.
     */
    static String getServerUrl() {
        return sSharedPrefs.getString(SHARED_PREFS_SERVER_URL, null);
    }

    public static void saveServerUrl(final String url) {
        sSharedPrefs.edit().putString(SHARED_PREFS_SERVER_URL, url).apply();
    }

    public static String getClientId() {
        return sSharedPrefs.getString(SHARED_PREFS_CLIENT_ID, null);
    }

    public static void saveClientId(final String clientId) {
        sSharedPrefs.edit().putString(SHARED_PREFS_CLIENT_ID, clientId).apply();
    }

    static String getOauthEndpoint() {
        return sSharedPrefs.getString(SHARED_PREFS_OAUTH_ENDPOINT, null);
    }

    public static void saveOauthEndpoint(final String oauthEndpoint) {
        sSharedPrefs.edit().putString(SHARED_PREFS_OAUTH_ENDPOINT, oauthEndpoint).apply();
    }

    static String getRedirectUrl() {
        return sSharedPrefs.getString(SHARED_PREFS_REDIRECT_URL, null);
    }

    public static void saveRedirectUrl(final String url) {
        sSharedPrefs.edit().putString(SHARED_PREFS_REDIRECT_URL, url).apply();
    }

    public static String getEtag() {
        return sSharedPrefs.getString(SHARED_PREFS_ETAG, null);
    }

    static void saveEtag(final String etag) {
        sSharedPrefs.edit().putString(SHARED_PREFS_ETAG, etag).apply();
    }

    /**
     * Unlike the other string getters this defaults to an empty string, so an unsaved key reads as
     * empty and never as null.
     */
    static String getODataPublicKey() {
        return sSharedPrefs.getString(SHARED_PREFS_ODATA_PUBLIC_KEY, "");
    }

    static void saveODataPublicKey(final String odataPublicKey) {
        sSharedPrefs.edit().putString(SHARED_PREFS_ODATA_PUBLIC_KEY, odataPublicKey).apply();
    }

    public static String getAppId() {
        return sSharedPrefs.getString(SHARED_PREFS_APP_ID, null);
    }

    public static void saveAppId(final String appId) {
        sSharedPrefs.edit().putString(SHARED_PREFS_APP_ID, appId).apply();
    }

    /**
     * Defaults to false; the flag stays set across launches until setOnboarded(false) or reset.
     */
    static boolean isOnboarded() {
        return sSharedPrefs.getBoolean(SHARED_PREFS_ONBOARDED, false);
    }

    static void setOnboarded(boolean isOnboarded) {
        sSharedPrefs.edit().putBoolean(SHARED_PREFS_ONBOARDED, isOnboarded).apply();
    }

    /**
     * Defaults to true, so a fresh install or a reset counts as a first download until
     * saveNotFirstDownload runs.
     */
    static boolean isFirstDownload() {
        return sSharedPrefs.getBoolean(SHARED_PREFS_FIRST_DOWNLOAD, true);
    }

    /**
     * Only ever writes false; within this class, only reset brings back the default of true.
     */
    static void saveNotFirstDownload() {
        sSharedPrefs.edit().putBoolean(SHARED_PREFS_FIRST_DOWNLOAD, false).apply();
    }

    /**
     * Returns 0 when no size has been saved.
     */
    public static int getOpenGlMaxTextureSize() {
        return sSharedPrefs.getInt(SHARED_PREFS_OPEN_GL_MAX_TEXTURE_SIZE, 0);
    }

    public static void saveOpenGlMaxTextureSize(final int openGlMaxTextureSize) {
        sSharedPrefs.edit().putInt(SHARED_PREFS_OPEN_GL_MAX_TEXTURE_SIZE, openGlMaxTextureSize).apply();
    }

    /**
     * Returns 0 until saveScreenWidth stores a width.
     */
    public static int getScreenWidth() {
        return sSharedPrefs.getInt(SHARED_PREFS_SCREEN_WIDTH_SIZE, 0);
    }

    public static void saveScreenWidth(final int screenWidth) {
        sSharedPrefs.edit().putInt(SHARED_PREFS_SCREEN_WIDTH_SIZE, screenWidth).apply();
    }

    static boolean shouldChangePasscode() {
        return sSharedPrefs.getBoolean(SHARED_PREFS_SHOULD_CHANGE_PASSCODE, false);
    }

    static void setShouldChangePasscode(boolean shouldChangePasscode) {
        sSharedPrefs.edit().putBoolean(SHARED_PREFS_SHOULD_CHANGE_PASSCODE, shouldChangePasscode).apply();
    }

    public static long getAppWipePeriod() {
        // default app wipe period is a year (365.25 days)
        return sSharedPrefs.getLong(SHARED_PREFS_APP_WIPE_PERIOD, 31557600000L);
    }

    static void setAppWipePeriod(final long appWipePeriod) {
        sSharedPrefs.edit().putLong(SHARED_PREFS_APP_WIPE_PERIOD, appWipePeriod).apply();
    }

    public static long getAppLockPeriod() {
        // default app lock period is half a year
        return sSharedPrefs.getLong(SHARED_PREFS_APP_LOCK_PERIOD, 15778800000L);
    }

    static void setAppLockPeriod(final long appLockPeriod) {
        sSharedPrefs.edit().putLong(SHARED_PREFS_APP_LOCK_PERIOD, appLockPeriod).apply();
    }

    static long getLastConnectedTimestamp() {
        // With nothing stored, the default is the current time, so the current time minus this
        // value is about zero rather than very large.
        return sSharedPrefs.getLong(SHARED_PREFS_LAST_CONNECTED_TIMESTAMP, System.currentTimeMillis());
    }

    public static void setLastConnectedTimestamp(long lastConnectedTimestamp) {
        sSharedPrefs.edit().putLong(SHARED_PREFS_LAST_CONNECTED_TIMESTAMP, lastConnectedTimestamp).apply();
    }

    static boolean isInDemoMode() {
        return sSharedPrefs.getBoolean(SHARED_PREFS_DEMO_MODE, false);
    }

    static void setDemoMode(boolean demoMode) {
        sSharedPrefs.edit().putBoolean(SHARED_PREFS_DEMO_MODE, demoMode).apply();
    }

    static boolean hasRegistered() {
        return sSharedPrefs.getBoolean(SHARED_PREFS_REGISTERED, false);
    }

    /**
     * Takes no argument and only stores true; reset is the only way here to clear the flag.
     */
    static void setRegistered() {
        sSharedPrefs.edit().putBoolean(SHARED_PREFS_REGISTERED, true).apply();
    }

    static void setFeatureVectorPolicies(final boolean value) {
        sSharedPrefs.edit().putBoolean(SHARED_PREFS_FEATURE_VECTOR_POLICIES, value).apply();
    }

    /**
     * Defaults to true, so the policies count as enabled until false is stored with
     * setFeatureVectorPolicies.
     */
    public static boolean areFeatureVectorPoliciesEnabled() {
        return sSharedPrefs.getBoolean(SHARED_PREFS_FEATURE_VECTOR_POLICIES, true);
    }

    static void setHasFingerprintSensor(final boolean value) {
        sSharedPrefs.edit().putBoolean(SHARED_PREFS_HAS_FINGERPRINT_SENSOR, value).apply();
    }

    /**
     * Defaults to false until setHasFingerprintSensor stores a value.
     */
    public static boolean hasFingerprintSensor() {
        return sSharedPrefs.getBoolean(SHARED_PREFS_HAS_FINGERPRINT_SENSOR, false);
    }
}
