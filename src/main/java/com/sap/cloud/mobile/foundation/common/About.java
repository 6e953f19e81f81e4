package com.sap.cloud.mobile.foundation.common;

import android.os.Build;

/**
 * Utility class to get about information.
 */
public class About {

	private About() {
    }

    /**
     * Returns operating system version.
     * @return operating system version in string
     */
	public static String getOsVersion() {
		// e.g. "8.0.0" or "8.0"
		String version = Build.VERSION.RELEASE;
		// e.g. "REL" or "O" etc.
		String codeName = Build.VERSION.CODENAME;

		// For example, "8.0.0 REL".
		return version + " " + codeName;
	}

    /**
     * Returns device information.
     * @return device manufacture info in string
     */
    public static String getDeviceInfo() {
    	// e.g. "samsung", "motorola", "google"
    	String brand = Build.BRAND;

    	// e.g. "samsung", "motorola", "google" as well
    	String manufacturer = Build.MANUFACTURER;
    	// e.g. "SM-G945F", "moto g(6) plus", "Pixel 2"
    	String model = Build.MODEL;

    	// Brand and manufacturer often match, so the result can repeat a word, e.g. "google Google
    	// Pixel 2".
    	return brand + " " + manufacturer + " " + model;
	}

    /**
     * Returns SDK version.
     * @return SDK build version
     */
	public static String getSdkVersion() {
		// Fixed string; keep it in step with SettingsParameters.getSdkVersion.
		return "5.1.2 release";
	}
}
