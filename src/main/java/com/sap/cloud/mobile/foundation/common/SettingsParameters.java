/*
 * Holds the backend URL, application ID, device ID, application version and API key that the SDK
 * reads when building requests. The five-argument constructor validates the URL and the
 * API-key/device-ID pairing, and the shorter constructors delegate to it with nulls. The Context
 * constructor fills the device ID and version from the platform. Backend URL and application ID
 * are fixed after construction, the API key stays settable, and equality and hashing cover all
 * five values.
 */
package com.sap.cloud.mobile.foundation.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.URLUtil;

import com.sap.cloud.mobile.foundation.model.AppConfig;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings parameters store necessary parameters like service url, device id, app id for client and multiplatform usage.
 */
public class SettingsParameters {
	private final String mBackendUrl;
	private final String mApplicationId;
	private String mDeviceId;
	private String mApplicationVersion;
	private String mApiKey;

	public SettingsParameters(String backendUrl, String applicationId) throws IllegalArgumentException {
		this(backendUrl, applicationId, null, null, null);
	}

	public SettingsParameters(String backendUrl, String applicationId, String deviceId) throws IllegalArgumentException {
		this(backendUrl, applicationId, deviceId, null, null);
	}

	public SettingsParameters(String backendUrl, String applicationId, String deviceId, String applicationVersion) throws IllegalArgumentException {
		this(backendUrl, applicationId, deviceId, applicationVersion, null);
	}

	public SettingsParameters(String backendUrl, String applicationId, String deviceId, String applicationVersion, String apiKey) throws IllegalArgumentException {
		if (!URLUtil.isValidUrl(backendUrl))
			throw new IllegalArgumentException("Backend URL is invalid.");

		// An API key requires a device ID; applicationId is not checked here and may be null.
		if (apiKey != null) {
			if (deviceId == null)
				throw new IllegalArgumentException("Device ID can not be null if API key is present.");
		}

		mBackendUrl = backendUrl.replaceAll("/$", "");
		mApplicationId = applicationId;
		mDeviceId = deviceId;
		mApplicationVersion = applicationVersion;
		mApiKey = apiKey;
	}

	public SettingsParameters(Context context, AppConfig appConfig) throws IllegalArgumentException {
		this(appConfig.getServiceUrl(), appConfig.getAppID());
		ContentResolver cr = context.getContentResolver();
		// The device ID comes from the secure ANDROID_ID setting, and the API key stays null from
		// the two-argument delegation.
		mDeviceId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
		mApplicationVersion = appConfig.getApplicationVersion();

		// try to get application version from package manager
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			final String tmp = info.versionName;
			// The package versionName wins over the AppConfig value; if it is null or the lookup
			// throws, the AppConfig version is kept and only a warning is logged.
			if (tmp != null) {
				mApplicationVersion = tmp;
			}
		} catch (Exception e) {
			Logger logger = LoggerFactory.getLogger(SettingsParameters.class);
			logger.warn("failed to get mobile app version: " + e.getMessage());
		}

	}

	@Override
	public int hashCode() {
		return Objects.hash(getBackendUrl(), getApplicationId(), getDeviceId(), getApplicationVersion(), getApiKey());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Exact class comparison keeps equals symmetric with subclasses and consistent with
		// hashCode over the same five getters.
		if (this.getClass() != obj.getClass()) {
			return false;
		}

		SettingsParameters param = (SettingsParameters) obj;
		return Objects.equals(this.getBackendUrl(), param.getBackendUrl())
			   && Objects.equals(this.getApplicationId(), param.getApplicationId())
			   && Objects.equals(this.getDeviceId(), param.getDeviceId())
			   && Objects.equals(this.getApplicationVersion(), param.getApplicationVersion())
			   && Objects.equals(this.getApiKey(), param.getApiKey());
	}

	public String getBackendUrl() {
		return mBackendUrl;
	}

	public String getApplicationVersion() {
		return mApplicationVersion;
	}

	public String getApplicationId() {
		return mApplicationId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getApiKey() {
		return mApiKey;
	}

	/**
	 * Changing the key changes hashCode and equals, so do not change it while the object is a key
	 * in a hash-based collection; the constructor's device-ID requirement is not rechecked here.
	 */
	public void setApiKey(String apiKey) {
		this.mApiKey = apiKey;
	}

	/**
	 * @return SDK version
	 */
	public String getSdkVersion() {
		return "SAPCPSDKFORAND-5.1.2";
	}
}
