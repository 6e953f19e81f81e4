package com.sap.cloud.mobile.foundation.securestore;

import androidx.annotation.NonNull;

/**
 * Told when a {@link SecureDatabaseStore} is created or opened with a newer version.
 */
public interface CreateDatabaseCallback {

	/**
	 * Called when the store is created; creates its tables.
	 *
	 * @param db the open store
	 */
	void onCreate(@NonNull SecureDatabaseStore db);

	/**
	 * Called when a store written with an older version is opened.
	 *
	 * @param db         the open store
	 * @param oldVersion the version the store was written with
	 * @param newVersion the current version
	 */
	void onUpgrade(@NonNull SecureDatabaseStore db, int oldVersion, int newVersion);
}
