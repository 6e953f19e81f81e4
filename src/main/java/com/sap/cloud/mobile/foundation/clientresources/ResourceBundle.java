package com.sap.cloud.mobile.foundation.clientresources;

/**
 * A client resource bundle the server holds: name, version, file extension, and whether it is the
 * application's default bundle.
 */
public class ResourceBundle {

	private final String mName;
	private final String mVersion;
	private final String mExtension;
	private final boolean mIsDefault;

	public ResourceBundle(String name, String version, String extension, boolean isDefault) {
		mName = name;
		mVersion = version;
		mExtension = extension;
		mIsDefault = isDefault;
	}

	public String getName() {
		return mName;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getExtension() {
		return mExtension;
	}

	public boolean isDefault() {
		return mIsDefault;
	}
}
