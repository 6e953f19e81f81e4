package com.sap;

/**
 * Build constants of the app, as the Android build would generate them.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.sap.content2go";
    public static final boolean DEBUG = false;
    /** The locales that the app's resources provide. */
    public static final String[] LOCALES = {"en"};

    private BuildConfig() {
    }
}
