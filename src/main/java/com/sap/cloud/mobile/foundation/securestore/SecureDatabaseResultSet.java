/*
 * Wraps an Android Cursor and reads the current row's columns by name or zero-based index, boxing
 * each value so that a SQL NULL returns null. next advances the cursor and close releases it, so
 * the set suits try-with-resources; name lookups throw IllegalArgumentException for an unknown
 * column.
 */
package com.sap.cloud.mobile.foundation.securestore;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The rows a query of a {@link SecureDatabaseStore} answered, read one at a time. The getters
 * return null for a NULL column.
 */
public class SecureDatabaseResultSet implements AutoCloseable {

	private final Cursor mCursor;

	/**
	 * The cursor starts before the first row, so next must return true before any getter is
	 * called.
	 */
	SecureDatabaseResultSet(@NonNull Cursor cursor) {
		mCursor = cursor;
	}

	/**
	 * Moves to the next row.
	 *
	 * @return false after the last row
	 */
	public boolean next() {
		return mCursor.moveToNext();
	}

	public boolean isColumnValueNull(@NonNull String column) {
		return mCursor.isNull(index(column));
	}

	@Nullable
	public Boolean getBoolean(@NonNull String column) {
		// Read as a 64-bit integer: 0 gives false, any other number such as 2 or -1 gives true,
		// NULL gives null.
		Long value = getInt64(column);
		return value == null ? null : value != 0;
	}

	@Nullable
	public String getString(@NonNull String column) {
		return getString(index(column));
	}

	@Nullable
	public String getString(int index) {
		// Checking isNull first is what makes every getter return null instead of the cursor's
		// default for NULL.
		return mCursor.isNull(index) ? null : mCursor.getString(index);
	}

	@Nullable
	public Double getDouble(@NonNull String column) {
		int index = index(column);
		return mCursor.isNull(index) ? null : mCursor.getDouble(index);
	}

	@Nullable
	public Float getFloat(@NonNull String column) {
		int index = index(column);
		return mCursor.isNull(index) ? null : mCursor.getFloat(index);
	}

	@Nullable
	public Integer getInt(@NonNull String column) {
		return getInt(index(column));
	}

	@Nullable
	public Integer getInt(int index) {
		return mCursor.isNull(index) ? null : mCursor.getInt(index);
	}

	@Nullable
	public Long getInt64(@NonNull String column) {
		int index = index(column);
		return mCursor.isNull(index) ? null : mCursor.getLong(index);
	}

	@Nullable
	public Short getInt16(@NonNull String column) {
		int index = index(column);
		return mCursor.isNull(index) ? null : mCursor.getShort(index);
	}

	@Nullable
	public byte[] getBlob(@NonNull String column) {
		int index = index(column);
		return mCursor.isNull(index) ? null : mCursor.getBlob(index);
	}

	@Override
	public void close() {
		mCursor.close();
	}

	private int index(String column) {
		return mCursor.getColumnIndexOrThrow(column);
	}
}
