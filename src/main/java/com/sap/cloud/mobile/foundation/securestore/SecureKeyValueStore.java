package com.sap.cloud.mobile.foundation.securestore;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sap.cloud.mobile.foundation.common.EncryptionError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An encrypted key: value store that stores entries in a SQLite database.  All data is encrypted
 * in the SQLite database
 * <p><b>Thread Safety</b>
 * <p>All static methods declared in this class are expected to be used in a thread-safe
 * manner.  Instance methods that must never be called outside of a synchronized block are labeled
 * as {@code synchronized} in the listing below.
 */
public final class SecureKeyValueStore implements AutoCloseable  {
	/**
	 * Every entry lives in one table with one row per key. The valueType column records which
	 * SupportedType wrote the row, and reads decode the row by that type.
	 */
	private static final Logger LOGGER =  LoggerFactory.getLogger(SecureKeyValueStore.class);

	/**
	 * This version is passed to SecureDatabaseStore. Raising it routes existing databases through
	 * onUpgrade, which does nothing, so a schema change needs its migration written there.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * DbSchema places this name unquoted into every SQL statement, so it must stay a plain SQLite
	 * identifier. Renaming it would leave existing rows behind in the old table.
	 */
	private static final String DB_TABLE_NAME = "kv_table";

	/**
	 * Supported type mapping between Java object type and representative database column type.
	 * As this class is backed by an SQLite database, supported object types are mapped to SQLite
	 * database column types.
	 */
	enum SupportedType {
		/**
		 * The ordinal of each constant is written to the valueType column, so the order of
		 * constants is part of the stored format. With BOOLEAN=0 up to SERIALIZABLE=9, STRING is
		 * stored as 7. Inserting or reordering a constant makes old rows decode as a different
		 * type, so new constants go at the end only.
		 */
		BOOLEAN(Boolean.class, new Value() {

			@Override
			public <T> T get(@NonNull SecureDatabaseResultSet set) {
				//noinspection unchecked
				return (T) Boolean.valueOf(set.getBoolean(COLUMN_VALUE));
			}

			@Override
			public void put(@NonNull ContentValues initialValues, @NonNull Object value) {
				initialValues.put(COLUMN_VALUE, (Boolean) value);
				initialValues.put(COLUMN_TYPE, BOOLEAN.databaseType);
			}
		}),
		BYTE(Byte.class, new Value() {

			// A byte is kept as its decimal text and parsed back, so (byte) -12 is stored as "-12"
			// and read as -12.
			@Override
			public <T> T get(@NonNull SecureDatabaseResultSet set) {
				//noinspection unchecked
				return (T) Byte.valueOf(set.getString(COLUMN_VALUE));
			}

			@Override
			public void put(@NonNull ContentValues initialValues, @NonNull Object value) {
				initialValues.put(COLUMN_VALUE, String.valueOf(value));
				initialValues.put(COLUMN_TYPE, BYTE.databaseType);
			}
		}),
		DOUBLE(Double.class, new Value() {

			@Override
			public <T> T get(@NonNull SecureDatabaseResultSet set) {
				//noinspection unchecked
				return (T) set.getDouble(COLUMN_VALUE);
			}

			@Override
			public void put(@NonNull ContentValues initialValues, @NonNull Object value) {
				initialValues.put(COLUMN_VALUE, (Double) value);
				initialValues.put(COLUMN_TYPE, DOUBLE.databaseType);
			}
		}),
		FLOAT(Float.class, new Value() {

			@Override
			public <T> T get(@NonNull SecureDatabaseResultSet set) {
				//noinspection unchecked
				return (T) set.getFloat(COLUMN_VALUE);
			}

			@Override
			public void put(@NonNull ContentValues initialValues, @NonNull Object value) {
				initialValues.put(COLUMN_VALUE, (Float) value);
				initialValues.put(COLUMN_TYPE, FLOAT.databaseType);
			}
		}),
		INTEGER(Integer.class, new Value() {

			@Override
			public <T> T get(@NonNull SecureDatabaseResultSet set) {
				//noinspection unchecked
				return (T) set.getInt(COLUMN_VALUE);
			}

			@Override
			public void put(@NonNull ContentValues initialValues, @NonNull Object value) {
				initialValues.put(COLUMN_VALUE, (Integer) value);
				initialValues.put(COLUMN_TYPE, INTEGER.databaseType);
			}
		}),
		LONG(Long.class, new Value() {

			@Override
			public <T> T get(@NonNull SecureDatabaseResultSet set) {
				//noinspection unchecked
				return (T) set.getInt64(COLUMN_VALUE);
			}

			@Override
			public void put(@NonNull ContentValues initialValues, @NonNull Object value) {
				initialValues.put(COLUMN_VALUE, (Long) value);
				initialValues.put(COLUMN_TYPE, LONG.databaseType);
			}
		}),
		SHORT(Short.class, new Value() {

			@Override
			public <T> T get(@NonNull SecureDatabaseResultSet set) {
				//noinspection unchecked
				return (T) set.getInt16(COLUMN_VALUE);
			}

			@Override
			public void put(@NonNull ContentValues initialValues, @NonNull Object value) {
				initialValues.put(COLUMN_VALUE, (Short) value);
				initialValues.put(COLUMN_TYPE, SHORT.databaseType);
			}
		}),
		STRING(String.class, new Value() {

			@Override
			public <T> T get(@NonNull SecureDatabaseResultSet set) {
				//noinspection unchecked
				return (T) set.getString(COLUMN_VALUE);
			}

			@Override
			public void put(@NonNull ContentValues initialValues, @NonNull Object value) {
				initialValues.put(COLUMN_VALUE, (String) value);
				initialValues.put(COLUMN_TYPE, STRING.databaseType);
			}
		}),
		/**
		 * Listing byte[] here lets the exact class lookup catch it before the Serializable
		 * fallback, which arrays would otherwise hit. That stores the raw bytes instead of Java
		 * serialized form.
		 */
		BYTE_ARRAY(byte[].class, new Value() {

			@Override
			public <T> T get(@NonNull SecureDatabaseResultSet set) {
				//noinspection unchecked
				return (T) set.getBlob(COLUMN_VALUE);
			}

			@Override
			public void put(@NonNull ContentValues initialValues, @NonNull Object value) {
				initialValues.put(COLUMN_VALUE, (byte[]) value);
				initialValues.put(COLUMN_TYPE, BYTE_ARRAY.databaseType);
			}
		}),
		/**
		 * Only the fallback in getType(Class) selects this constant, because getClass() never
		 * returns an interface. Reading the value back needs the same class on the classpath in a
		 * compatible form.
		 */
		SERIALIZABLE(Serializable.class, new Value() {

			@Override
			public <T> T get(@NonNull SecureDatabaseResultSet set) {
				// A NULL blob gives null here, because deserialize requires a non-null array.
				byte[] value = set.getBlob(COLUMN_VALUE);
				return value != null ? deserialize(value) : null;
			}

			@Override
			public void put(@NonNull ContentValues initialValues, @NonNull Object value) {
				serialize(initialValues, value);
			}
		});

		// Database column name used for inserting or retrieving column types
		private static final String COLUMN_TYPE = "valueType";

		// Database column name used for inserting of retrieving values
		private static final String COLUMN_VALUE = "value";

		// Mapping database column value to enum using enum ordinal
		private static HashMap<Integer, SupportedType> dbTypeMap = new HashMap<>();
		// Mapping value class to  enum item
		@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
		private static HashMap<Class<?>, SupportedType> classMap = new HashMap<>();

		static {
			// Ordinals are unique, so dbTypeMap maps each stored type number to exactly one
			// constant. classMap keys are exact classes, not supertypes.
			for (SupportedType type : SupportedType.values()) {
				dbTypeMap.put(type.ordinal(), type);
				classMap.put(type.classObject, type);
			}
		}

		// The internal class object for deserializing object value from database result set
		private Class<?> classObject;
		// The value operation handler
		@NonNull
		private Value value;
		// Internal database type - the ordinal value of the enum item
		private int databaseType;

		SupportedType(@NonNull Class<?> classObject, @NonNull Value value) {
			this.classObject = classObject;
			this.value = value;
			// The database type and the ordinal are the same number, so persisted rows depend on
			// declaration order.
			this.databaseType = this.ordinal();
		}

		/**
		 * Returns null for a number that matches no constant, such as 10 or a negative value.
		 */
		static SupportedType getType(int dbType) {
			return dbTypeMap.get(dbType);
		}

		/**
		 * The exact match is tried first, so String, Integer, byte[] and the other listed types
		 * keep their own type even though they are Serializable. Other Serializable classes, such
		 * as int[] or ArrayList, become SERIALIZABLE. A class that is not Serializable gives null.
		 */
		static SupportedType getType(@NonNull Class<?> valueClass) {
			SupportedType item = classMap.get(valueClass);
			if (item == null && Serializable.class.isAssignableFrom(valueClass)) {
				item = SERIALIZABLE;
			}
			return item;
		}
	}

	/**
	 * put must set both the value and the valueType column, because readers choose the decoder
	 * from valueType. get reads the value column of the current row.
	 */
	private interface Value {
		/**
		 * Gets value of type specifies from database result set
		 *
		 * @param set {@link SecureDatabaseResultSet} where the value will be retrieved
		 */
		@Nullable
		<T> T get(@NonNull SecureDatabaseResultSet set);

		/**
		 * Stores value of type specifies
		 *
		 * @param initialValues {@link ContentValues} where the value and its type
		 *                      will be stored
		 * @param value         to put in the database
		 */
		void put(@NonNull ContentValues initialValues, @NonNull Object value);
	}

	/**
	 * Instance of the {@link SecureDatabaseStore} that manages encryption key and
	 * data encryption
	 */
	@NonNull
	private final SecureDatabaseStore store;

	/**
	 * The DB schema for this KV store
	 */
	@NonNull
	private final DbSchema schema = new DbSchema(DB_TABLE_NAME);

	/**
	 * Default constructor that uses {@code name} as the store name.
	 *
	 * @param context The application context
	 * @param name    The name of the store
	 */
	public SecureKeyValueStore(@NonNull Context context, @NonNull String name) {
		// Field initializers run before the constructor body, so schema is assigned before this
		// callback is created.
		this.store = new SecureDatabaseStore(context, name, DATABASE_VERSION,
				new CreateDatabaseCallback() {
					@Override
					public void onCreate(@NonNull SecureDatabaseStore db) {
						// IF NOT EXISTS makes a repeated create on an existing table a no-op.
						db.executeUpdate(schema.createKeyValueTable);
					}

					@Override
					public void onUpgrade(@NonNull SecureDatabaseStore db, int oldVersion,
										  int newVersion) {
						// Nothing to do as only one version.
					}
				});
	}

	/**
	 * Opens a secure store using {@code key}. If the store does not exist at the location this store manages, it will be
	 * created using {@code key} as the initial encryption key.
	 * <p>Concurrency
	 * <p>This method must be synchronized with all methods declared in this class. Failure to do so will have unpredictable
	 * results.
	 *
	 * @param key The secret key to use to encrypt the store. If the store does not exist, it will be initialized
	 *                with this value and the same will need to be provided in subsequent open operations
	 *                to retrieve the same data.
	 * @throws OpenFailureException Thrown if the store cannot be opened with and {@code key}.
	 */
	public synchronized void open(byte[] key) throws OpenFailureException {
		LOGGER.debug("Opening SecureKeyValueStore");
		store.open(key);
	}

	/**
	 * Returns a boolean indicating whether or not the store managed by this instance is open,
	 * meaning that it is now ready to receive reads and writes.
	 * <p>Concurrency
	 * <p>This method must be synchronized with all methods declared in this class. Failure to do so will have unpredictable
	 * results.
	 *
	 * @return true if the store is open. False if it is not.
	 */
	public synchronized boolean isOpen() {
		return store.isOpen();
	}

	/**
	 * Closes the store. All private information held by the store will be released (i.e. Bundle etc.).  Attempting to
	 * operate on a store that is not open (i.e. has not been opened or is closed) will result in an
	 * {@link IllegalStateException}. Calling close on an unopened store will silently succeed, however.
	 * <p>Concurrency
	 * <p>This method must be synchronized with all methods declared in this class. Failure to do so will have unpredictable
	 * results.
	 */
	@Override
	public synchronized void close() {
		LOGGER.debug("Close SecureKeyValueStore");
		store.close();
	}

	/**
	 * Returns the number of {@code Entry} instances present in the store.
	 *
	 * @return The number of entries in the store
	 */
	public synchronized int count() {
		int count = 0;
		// COUNT(*) returns exactly one row. Rows written with a null value are counted too.
		try (SecureDatabaseResultSet resultSet = store.executeQuery(schema.countEntriesKeyValueTable)) {
			if (resultSet.next()) {
				count = resultSet.getInt(0);
			}
		}
		LOGGER.debug("Current store entry count = {}", count);
		return count;
	}

	/**
	 * Puts an object value into the store. The object value needs to be of a supported type or implement
	 * {@link Serializable}. A {@code null} value stores an entry without value.
	 * If a previous entry has the same key, the previous entry will be overwritten. {@code key}
	 * can be an empty string.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key   The key used to also store the object. This cannot be null but can be an empty string
	 * @param value The object to store
	 * @throws TypeConversionException   Thrown if {@code value} contains an invalid type.
	 * @throws IllegalStateException     Thrown if the underlying store is not open.
	 * @throws UnknownResourceException  Thrown if the underlying store resource cannot be found.
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions.
	 */
	public synchronized <T> void put(@NonNull String key, @Nullable T value) {
		// When you need to insert a row with higher performance, you should group multiple insert operations inside a transaction. i.e. between beginTransaction and setTransactionSuccessful.
		ContentValues initialValues = new ContentValues();
		// In both branches only the key is put first. For a non-null value, the type handler then
		// adds the value and valueType columns. A null value leaves both columns NULL, so get
		// returns null while hasKey still returns true.
		if (value != null) {
			initialValues.put(DbSchema.COLUMN_NAME_KEY, key);
			// The lookup uses the runtime class of the value, not T.
			SupportedType item = SupportedType.getType(value.getClass());
			if (item != null) {
				item.value.put(initialValues, value);
				// Whether an existing row for the key is replaced depends on executeInsert, since
				// key is the table's primary key.
				store.executeInsert(schema.tableName, initialValues);
				logDebug(key, "Added entry: key[{}], supported type = {}.", item);
			} else {
				// This is thrown before any insert, so the store is left unchanged.
				throw new TypeConversionException("Unsupported column value type.");
			}
		} else {
			initialValues.put(DbSchema.COLUMN_NAME_KEY, key);
			store.executeInsert(schema.tableName, initialValues);
			logDebug(key, "Added null entry: key[{}].");
		}
	}

	/**
	 * Gets the supported type value associated with {@code key} . If no value is associated with {@code key} or
	 * if {@code key} is {@code null}, {@code null} is returned.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key for which to obtain the associated object value
	 * @return The object associated with {@code key} or {@code null}
	 * @throws IllegalStateException Thrown if the underlying store is not open
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	public synchronized <T> T get(@NonNull String key) {
		Object value = null;
		try (SecureDatabaseResultSet resultSet = getResultSet(key)) {
			if (resultSet.next()) {
				// A NULL value column returns null without reading the type. This covers rows
				// written by put with a null value.
				if (!resultSet.isColumnValueNull(DbSchema.COLUMN_NAME_VALUE)) {
					// Stored types are small ordinals (0 to 9), so they fit in a Short.
					Short type = resultSet.getInt16(DbSchema.COLUMN_NAME_TYPE);
					if (type != null) {
						SupportedType item = SupportedType.getType(type);
						logDebug(key, "Getting value with key[{}], type {}", item);
						// Decoding follows the stored type, not T. The cast to T is unchecked, so
						// a wrong T fails with ClassCastException at the caller.
						value = item.value.get(resultSet);
					}
				}
			} else {
				logDebug(key, "key[{}] is not found");
			}
			//noinspection unchecked
			return (T) value;
		}
	}

	/**
	 * Gets the String value associated with {@code key} . If no value is associated with {@code key} or
	 * if {@code key} is {@code null}, {@code null} is returned.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key for which to obtain the associated object value
	 * @return The String value associated with {@code key} or {@code null}
	 * @throws IllegalStateException Thrown if the underlying store is not open
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	@Nullable
	public synchronized String getString(@NonNull String key) {
		return (String) getValueByKey(SupportedType.STRING, key);
	}

	/**
	 * Gets the Byte value associated with {@code key} . If no value is associated with {@code key} or
	 * if {@code key} is {@code null}, {@code null} is returned.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key for which to obtain the associated object value
	 * @return The Byte value associated with {@code key} or {@code null}
	 * @throws IllegalStateException Thrown if the underlying store is not open
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	@Nullable
	public synchronized Byte getByte(@NonNull String key) {
		return (Byte) getValueByKey(SupportedType.BYTE, key);
	}

	/**
	 * Gets the Int value associated with {@code key} . If no value is associated with {@code key} or
	 * if {@code key} is {@code null}, {@code null} is returned.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key for which to obtain the associated object value
	 * @return The Int value associated with {@code key} or {@code null}
	 * @throws IllegalStateException Thrown if the underlying store is not open
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	@Nullable
	public synchronized Integer getInt(@NonNull String key) {
		return (Integer) getValueByKey(SupportedType.INTEGER, key);
	}

	/**
	 * Gets the Double value associated with {@code key} . If no value is associated with {@code key} or
	 * if {@code key} is {@code null}, {@code null} is returned.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key for which to obtain the associated object value
	 * @return The Double value associated with {@code key} or {@code null}
	 * @throws IllegalStateException Thrown if the underlying store is not open
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	@Nullable
	public synchronized Double getDouble(@NonNull String key) {
		return (Double) getValueByKey(SupportedType.DOUBLE, key);
	}

	/**
	 * Gets the Short value associated with {@code key} . If no value is associated with {@code key} or
	 * if {@code key} is {@code null}, {@code null} is returned.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key for which to obtain the associated object value
	 * @return The Short value associated with {@code key} or {@code null}
	 * @throws IllegalStateException Thrown if the underlying store is not open
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	@Nullable
	public synchronized Short getInt16(@NonNull String key) {
		return (Short) getValueByKey(SupportedType.SHORT, key);
	}

	/**
	 * Gets the Long value associated with {@code key} . If no value is associated with {@code key} or
	 * if {@code key} is {@code null}, {@code null} is returned.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key for which to obtain the associated object value
	 * @return The Long value associated with {@code key} or {@code null}
	 * @throws IllegalStateException Thrown if the underlying store is not open
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	@Nullable
	public synchronized Long getInt64(@NonNull String key) {
		// The stored type must match exactly. An Integer 5 put under a key makes this throw
		// TypeConversionException instead of returning 5L.
		return (Long) getValueByKey(SupportedType.LONG, key);
	}

	/**
	 * Gets the Float value associated with {@code key} . If no value is associated with {@code key} or
	 * if {@code key} is {@code null}, {@code null} is returned.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key for which to obtain the associated object value
	 * @return The Float value associated with {@code key} or {@code null}
	 * @throws IllegalStateException Thrown if the underlying store is not open
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	@Nullable
	public synchronized Float getFloat(@NonNull String key) {
		return (Float) getValueByKey(SupportedType.FLOAT, key);
	}

	/**
	 * Gets the Blob value associated with {@code key} . If no value is associated with {@code key} or
	 * if {@code key} is {@code null}, {@code null} is returned.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key for which to obtain the associated object value
	 * @return The Blob value associated with {@code key} or {@code null}
	 * @throws IllegalStateException Thrown if the underlying store is not open
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	@Nullable
	public synchronized byte[] getBlob(@NonNull String key) {
		return (byte[]) getValueByKey(SupportedType.BYTE_ARRAY, key);
	}

	/**
	 * Gets the Boolean value associated with {@code key} . If no value is associated with {@code key} or
	 * if {@code key} is {@code null}, {@code null} is returned.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key for which to obtain the associated object value
	 * @return The Boolean value associated with {@code key} or {@code null}
	 * @throws IllegalStateException Thrown if the underlying store is not open
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	@Nullable
	public synchronized Boolean getBoolean(@NonNull String key) {
		return (Boolean) getValueByKey(SupportedType.BOOLEAN, key);
	}

	/**
	 * Gets the Serializable value associated with {@code key} . If no value is associated with {@code key} or
	 * if {@code key} is {@code null}, {@code null} is returned.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key for which to obtain the associated object value
	 * @return The Serializable value associated with {@code key} or {@code null}
	 * @throws IllegalStateException Thrown if the underlying store is not open
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	@Nullable
	public synchronized <T extends Serializable> T getSerializable(@NonNull String key) {
		//noinspection unchecked
		return (T) getValueByKey(SupportedType.SERIALIZABLE, key);
	}

	/**
	 * Indicates whether or not the store contains a value for {@code key}. If {@code key} is
	 * {@code null}, {@code false} will be returned.
	 *
	 * <p>Thread-Safety
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key to test for containment.
	 * @return {@code true} if {@code key} exists. {@code false} if it does not.
	 * @throws IllegalStateException Thrown if the underlying store is not open.
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	public synchronized boolean hasKey(@NonNull String key) {
		// Only the presence of a row matters, so this is true also for keys stored with a null
		// value.
		try (SecureDatabaseResultSet resultSet = store.executeQuery(schema.selectKeyValueTable, key)) {
			return resultSet.next();
		}
	}

	/**
	 * Returns all the keys stored within this key-value store.
	 *
	 * <p>Concurrency
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @return An array of keys in the same order as the rows obtained from SQLite.
	 * @throws IllegalStateException Thrown if the underlying store is not open.
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	public synchronized String[] keys() {
		List<String> list = new ArrayList<>();
		// The query has no ORDER BY, so key order is whatever SQLite returns.
		try (SecureDatabaseResultSet resultSet = store.executeQuery(schema.selectAllKeysKeyValueTable)) {
			while (resultSet.next()) {
				list.add(resultSet.getString(0));
			}
		}
		// An empty store gives an empty array, not null.
		return list.toArray(new String[0]);
	}

	/**
	 * Removes a key-value pair from the key-value store.
	 * <p><b>Thread-Safety</b>
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @param key The key in the store to remove.
	 * @throws IllegalStateException Thrown if the underlying store is not open.
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	public synchronized void remove(@NonNull String key) {
		// Deleting a key that is absent changes nothing, and the debug line is logged anyway.
		store.executeUpdate(schema.deleteKeyKeyValueTable, key);
		logDebug(key, "Removed existing entry: key[{}]");
	}

	/**
	 * Removes all key-value pairs from the key-value store.
	 * <p><b>Thread-Safety</b>
	 * <p>Read and write operations are guaranteed to be atomic provided all interactions are
	 * synchronized.
	 *
	 * @throws IllegalStateException Thrown if the underlying store is not open.
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 */
	public synchronized void removeAll() {
		store.executeUpdate(schema.deleteAllEntriesKeyValuesTable);
		LOGGER.debug("Removed all store entries.");
	}

	/**
	 * Delete the store, releasing all the resources allocated by this instance also. This {@link SecureKeyValueStore} instance is
	 * reset to a state. In other words, if the store is deleted successfully, this instance of {@link SecureKeyValueStore} can be use
	 * just like just after its creation - all non data related meta data is retained, i.e. location etc.
	 * <p>Concurrency
	 * <p>This method must be synchronized with all methods declared in this class.
	 *
	 * @param context of the application
	 * @throws IllegalStateException Thrown if the underlying store is not closed.
	 * @throws UnknownResourceException Thrown if the underlying store resource cannot be found
	 * @throws UnauthorizedAccessException Thrown if the underlying store resource cannot be accessed due to permissions
	 * @throws DeleteFailureException Thrown if the SecureKeyValueStore cannot be deleted. Detail information in the error message.
	 * @throws IllegalArgumentException if {@code context} is null.
	 */
	public synchronized void deleteStore(@NonNull Context context) {
		store.deleteStore(context);
	}

	/**
	 * Changes the store encryption key. This key is what is used internally to change the
	 * data into an unreadable format.
	 * <p>Concurrency
	 * <p>This method must be synchronized with all methods declared in this class. Failure to do so will have unpredictable
	 * results.
	 *
	 * @param newKey the new key
	 * @throws EncryptionError Thrown if there is an error changing the encryption key
	 */
	public synchronized void changeEncryptionKey(@NonNull byte[] newKey) throws EncryptionError {
		store.changeEncryptionKey(newKey);
	}

	/**
	 * Store entries stored in a database.
	 */
	private static class DbSchema {
		// Entry key: Primary key of the entries in database
		static final String COLUMN_NAME_KEY = "key";

		// Entry Value: Generic BLOB value of the entries in database
		static final String COLUMN_NAME_VALUE = "value";

		// Entry Type: Integer value indicating value type
		static final String COLUMN_NAME_TYPE = "valueType";

		private static final String DEFAULT_TABLE_NAME = "KeyValue";

		// The name of the table used by this store
		String tableName;

		// SQL statement to create key-value table.
		String createKeyValueTable;

		// SQL statement to insert or replace key-value pair into table.
		String insertOrReplaceKeyValueTable;

		// SQL statement to select all columns from the table where key matches.
		String selectKeyValueTable;

		// SQL statement to delete key-value pairs from the table.
		String deleteKeyKeyValueTable;

		// SQL statement to delete all key-value pairs from the table.
		String deleteAllEntriesKeyValuesTable;

		// SQL statement to select all keys.
		String selectAllKeysKeyValueTable;

		// SQL statement to count the number of entries in the table.
		String countEntriesKeyValueTable;

		/**
		 * Default Constructor
		 *
		 * @param tableName The base table name that will be used. If none is provided, a default will be used.
		 */
		DbSchema(final String tableName) {
			// A null or empty name falls back to DEFAULT_TABLE_NAME. The constructor here always
			// passes kv_table.
			String validTableName;
			if (tableName == null || tableName.isEmpty()) {
				validTableName = DEFAULT_TABLE_NAME;
			} else {
				validTableName = tableName;
			}
			this.tableName = validTableName;
			// The key column is the primary key, so the table holds at most one row per key,
			// including the empty-string key.
			createKeyValueTable = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT PRIMARY KEY, %s BLOB, %s INTEGER)",
					validTableName, COLUMN_NAME_KEY, COLUMN_NAME_VALUE, COLUMN_NAME_TYPE);
			insertOrReplaceKeyValueTable = String.format("INSERT OR REPLACE INTO %s (%s, %s) VALUES(?,?)",
					this.tableName, COLUMN_NAME_KEY, COLUMN_NAME_VALUE);
			// Callers read value and valueType by column name, so these names must match
			// SupportedType.COLUMN_VALUE and COLUMN_TYPE.
			selectKeyValueTable = String.format("SELECT %s,%s FROM %s WHERE %s = ?",
					COLUMN_NAME_VALUE, COLUMN_NAME_TYPE, this.tableName, COLUMN_NAME_KEY);
			deleteKeyKeyValueTable = String.format("DELETE FROM %s WHERE %s = ?",
					this.tableName, COLUMN_NAME_KEY);
			deleteAllEntriesKeyValuesTable = "DELETE FROM " + tableName;
			selectAllKeysKeyValueTable = "SELECT key FROM " + this.tableName;
			countEntriesKeyValueTable = "SELECT COUNT(*) AS count FROM " + this.tableName;
		}
	}

	/**
	 * Get Serializable Object from serialized data stored in database.
	 *
	 * @param bytes byte array of data
	 * @return Serializable object
	 */
	@Nullable
	@SuppressWarnings("unchecked")
	private static <T> T deserialize(@NonNull final byte[] bytes) {
		// Both failure kinds are rethrown as TypeConversionException, so the getters expose only
		// that exception for bad serialized data.
		try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			 ObjectInputStream ois = new ObjectInputStream(bis)) {
			return (T) ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new TypeConversionException("Unable to retrieve Serializable object", e);
		}
	}

	/**
	 * Put Serializable Object to {@link ContentValues}
	 *
	 * @param initialValues {@link ContentValues} to put serialized Object
	 * @param value         Serializable Object
	 */
	private static <T> void serialize(@NonNull final ContentValues initialValues, @NonNull final T value) {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
			 ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(value);
			// ObjectOutputStream buffers its output, and bos is read before the streams close.
			// Without this flush the byte array could miss trailing data.
			oos.flush();
			initialValues.put(DbSchema.COLUMN_NAME_VALUE, bos.toByteArray());
			// The type is always SERIALIZABLE here. That is why getSerializable refuses a String
			// or Integer stored under their own types.
			initialValues.put(DbSchema.COLUMN_NAME_TYPE, SupportedType.SERIALIZABLE.databaseType);
		} catch (IOException e) {
			throw new TypeConversionException("Error serializing column value", e);
		}
	}

	/**
	 * Returns the {@link SecureDatabaseResultSet} of the given key.
	 * <p><b>NOTE:</b> After getting any values from the result set, the caller of this method must close the result set.
	 *
	 * @param key The key for which to obtain the associated object value
	 * @return The {@link SecureDatabaseResultSet} right before the first record.
	 */
	@NonNull
	private SecureDatabaseResultSet getResultSet(@NonNull final String key) {
		// The returned set is open and must be closed by the caller. Every caller here uses
		// try-with-resources.
		return store.executeQuery(schema.selectKeyValueTable, key);
	}

	/**
	 * Returns the type of a value from the given result set.
	 *
	 * @param resultSet The result set from the query
	 * @return The type of data that is stored for the specified key.
	 */
	private SupportedType getType(@NonNull final SecureDatabaseResultSet resultSet) {
		// Unlike get(), a NULL type here throws instead of giving null.
		Short type = resultSet.getInt16(DbSchema.COLUMN_NAME_TYPE);
		if (type != null) {
			return SupportedType.getType(type);
		} else {
			throw new TypeConversionException("Failed to retrieve type.");
		}
	}

	/**
	 * Gets the value for {@code key} after verifying the type of the stored data.
	 *
	 * @param type The expected type of the stored data.
	 * @param key  The key for which to obtain the associated object value
	 * @return The value associated with the {@code key} or {@code null}
	 */
	@Nullable
	private Object getValueByKey(SupportedType type, @NonNull String key) {
		Object value = null;
		try (SecureDatabaseResultSet resultSet = getResultSet(key)) {
			// The null check runs only when a row exists. A missing key or a NULL value returns
			// null without any type check, so typed getters never throw for such entries.
			if (resultSet.next() && !resultSet.isColumnValueNull(DbSchema.COLUMN_NAME_VALUE)) {
				SupportedType storedType = getType(resultSet);
				// The match must be exact. A String stored as STRING makes getSerializable throw,
				// even though String is Serializable.
				if (type == storedType) {
					value = storedType.value.get(resultSet);
				} else {
					throw new TypeConversionException("The type of value added does not match the expected type during #get().");
				}
			}
		}
		return value;
	}

	/**
	 * Print the hash value of the key (debug purpose only). This prevents any sensitive data from being printed out.
	 *
	 * @param key     String
	 * @param message Actual message string to print out.
	 * @param objects Additional parameters, if any.
	 */
	private void logDebug(@NonNull final String key, @NonNull final String message, Object... objects) {
		Logger logger = LOGGER;
		// Checking the level first skips the hashing and the array copy when debug logging is off.
		if (logger.isDebugEnabled()) {
			// The key's hash is logged instead of its text, so key contents do not appear in logs.
			int hash = key.hashCode();
			if (objects != null) {
				// The hash goes at index 0 to fill the first {} placeholder (key[{}]). The
				// caller's arguments shift one place right, so put logs (hash, type).
				Object[] objectsTmp = new Object[objects.length + 1];
				System.arraycopy(objects, 0, objectsTmp, 1, objects.length);
				objectsTmp[0] = hash;
				logger.debug(message, objectsTmp);
			} else {
				// Reached only when an explicit null array is passed. A call with no extra
				// arguments passes an empty array and takes the branch above.
				logger.debug(message, hash);
			}
		}
	}

	/**
	 * Returns {@link SecureDatabaseStore}
	 */
	@NonNull
	SecureDatabaseStore getStore() {
		return store;
	}

	/**
	 * Returns table name
	 */
	@NonNull
	String getTableName() {
		return schema.tableName;
	}

	/**
	 * Does the store exist?
	 */
	public boolean storeExists() {
		// Not synchronized, unlike the other public methods; store is final, so it is never
		// reassigned.
		return store != null && store.storeExists();
	}

    /**
     * Provides access to the underlying database store.
     *
     * @return SecureDB
     */
    SecureDatabaseStore getDatabase() {
		return store;
    }
}
