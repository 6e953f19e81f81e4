package com.sap.cloud.mobile.foundation.securestore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.sap.cloud.mobile.foundation.common.EncryptionError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An encrypted SQLite store. While open, the database lives in memory only; after each change its
 * tables are written, encrypted with AES-256-GCM under a key derived from the store key and a
 * fresh salt, to one file in the application's database folder. Opening with another key fails
 * the GCM check and throws {@link OpenFailureException}.
 */
public class SecureDatabaseStore {

	private static final Logger sLogger = LoggerFactory.getLogger(SecureDatabaseStore.class);
	private static final byte[] MAGIC = {'S', 'D', 'B', 'S'};
	private static final int FORMAT_VERSION = 1;
	private static final int SALT_SIZE = 16;
	private static final int IV_SIZE = 12;
	private static final int HEADER_SIZE = MAGIC.length + 4 + SALT_SIZE + IV_SIZE;
	private static final int TAG_BITS = 128;
	private static final byte TYPE_NULL = 0;
	private static final byte TYPE_LONG = 1;
	private static final byte TYPE_DOUBLE = 2;
	private static final byte TYPE_TEXT = 3;
	private static final byte TYPE_BLOB = 4;

	private final File mFile;
	private final int mVersion;
	private final CreateDatabaseCallback mCallback;
	private SQLiteDatabase mDatabase;
	private byte[] mKey;

	/**
	 * @param context  the application context
	 * @param name     the store name, also its file name
	 * @param version  the schema version; a store written with an older one goes through
	 *                 {@link CreateDatabaseCallback#onUpgrade}
	 * @param callback creates and upgrades the tables
	 */
	public SecureDatabaseStore(@NonNull Context context, @NonNull String name, int version,
							   @NonNull CreateDatabaseCallback callback) {
		mFile = context.getDatabasePath(name + ".securestore");
		mVersion = version;
		mCallback = callback;
	}

	/**
	 * Opens the store with {@code key}, creating it with that key when it does not exist.
	 *
	 * @param key the store key
	 * @throws OpenFailureException if the key is wrong or the file cannot be read
	 */
	public synchronized void open(byte[] key) throws OpenFailureException {
		if (key == null || key.length == 0) {
			throw new OpenFailureException("The store key is empty.");
		}
		close();
		SQLiteDatabase db = SQLiteDatabase.create(null);
		boolean exists = mFile.exists();
		int storedVersion = mVersion;
		try {
			if (exists) {
				storedVersion = restore(db, decrypt(Files.readAllBytes(mFile.toPath()), key));
			}
		} catch (AEADBadTagException e) {
			db.close();
			throw new OpenFailureException("The store cannot be opened with this key.", e);
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			db.close();
			throw new OpenFailureException("The store cannot be read: " + e.getMessage(), e);
		}
		mDatabase = db;
		mKey = key.clone();
		if (!exists) {
			mCallback.onCreate(this);
			persist();
		} else if (storedVersion < mVersion) {
			mCallback.onUpgrade(this, storedVersion, mVersion);
			persist();
		}
	}

	public synchronized boolean isOpen() {
		return mDatabase != null;
	}

	/**
	 * Closes the store and forgets its key. Closing a closed store does nothing.
	 */
	public synchronized void close() {
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
		if (mKey != null) {
			Arrays.fill(mKey, (byte) 0);
			mKey = null;
		}
	}

	/**
	 * @return whether the store file exists
	 */
	public boolean storeExists() {
		return mFile.exists();
	}

	/**
	 * Runs a query; the caller closes the result set.
	 */
	@NonNull
	public synchronized SecureDatabaseResultSet executeQuery(@NonNull String sql, Object... args) {
		String[] selectionArgs = null;
		if (args != null && args.length > 0) {
			selectionArgs = new String[args.length];
			for (int i = 0; i < args.length; i++) {
				selectionArgs[i] = args[i] == null ? null : String.valueOf(args[i]);
			}
		}
		return new SecureDatabaseResultSet(checkOpen().rawQuery(sql, selectionArgs));
	}

	/**
	 * Runs a statement that changes the store, and writes the store.
	 */
	public synchronized void executeUpdate(@NonNull String sql, Object... args) {
		if (args == null || args.length == 0) {
			checkOpen().execSQL(sql);
		} else {
			checkOpen().execSQL(sql, args);
		}
		persist();
	}

	/**
	 * Inserts a row, replacing a row with the same key, and writes the store.
	 */
	public synchronized void executeInsert(@NonNull String table, @NonNull ContentValues values) {
		checkOpen().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		persist();
	}

	/**
	 * Encrypts the open store with {@code newKey} from now on.
	 *
	 * @throws EncryptionError if the store is not open or cannot be written
	 */
	public synchronized void changeEncryptionKey(@NonNull byte[] newKey) throws EncryptionError {
		if (mDatabase == null) {
			throw new EncryptionError("The store is not open.");
		}
		if (newKey.length == 0) {
			throw new EncryptionError("The new key is empty.");
		}
		byte[] oldKey = mKey;
		mKey = newKey.clone();
		try {
			write();
			Arrays.fill(oldKey, (byte) 0);
		} catch (IOException | GeneralSecurityException e) {
			mKey = oldKey;
			throw new EncryptionError("The store key cannot be changed.", e);
		}
	}

	/**
	 * Closes the store and deletes its file.
	 */
	public synchronized void deleteStore(@NonNull Context context) {
		close();
		if (mFile.exists() && !mFile.delete()) {
			throw new IllegalStateException("The store file cannot be deleted.");
		}
	}

	private SQLiteDatabase checkOpen() {
		if (mDatabase == null) {
			throw new IllegalStateException("The store is not open.");
		}
		return mDatabase;
	}

	private void persist() {
		try {
			write();
		} catch (IOException | GeneralSecurityException e) {
			sLogger.error("Failed to write the store", e);
			throw new IllegalStateException("The store cannot be written.", e);
		}
	}

	private void write() throws IOException, GeneralSecurityException {
		byte[] data = encrypt(dump(checkOpen()), mKey);
		File parent = mFile.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Cannot create " + parent);
		}
		File tmp = new File(mFile.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(data);
			out.getFD().sync();
		}
		if (!tmp.renameTo(mFile)) {
			throw new IOException("Cannot replace " + mFile);
		}
	}

	private static byte[] encrypt(byte[] plain, byte[] key) throws GeneralSecurityException, IOException {
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_SIZE];
		byte[] iv = new byte[IV_SIZE];
		random.nextBytes(salt);
		random.nextBytes(iv);
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(header);
		out.write(MAGIC);
		out.writeInt(FORMAT_VERSION);
		out.write(salt);
		out.write(iv);
		byte[] head = header.toByteArray();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(TAG_BITS, iv));
		cipher.updateAAD(head);
		byte[] body = cipher.doFinal(plain);
		byte[] result = Arrays.copyOf(head, head.length + body.length);
		System.arraycopy(body, 0, result, head.length, body.length);
		return result;
	}

	private static byte[] decrypt(byte[] data, byte[] key) throws GeneralSecurityException, IOException {
		if (data.length < HEADER_SIZE || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC)) {
			throw new IOException("Not a secure store file.");
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, MAGIC.length, 4));
		if (in.readInt() != FORMAT_VERSION) {
			throw new IOException("Unknown secure store format.");
		}
		byte[] salt = Arrays.copyOfRange(data, MAGIC.length + 4, MAGIC.length + 4 + SALT_SIZE);
		byte[] iv = Arrays.copyOfRange(data, MAGIC.length + 4 + SALT_SIZE, HEADER_SIZE);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(TAG_BITS, iv));
		cipher.updateAAD(data, 0, HEADER_SIZE);
		return cipher.doFinal(data, HEADER_SIZE, data.length - HEADER_SIZE);
	}

	private static SecretKeySpec deriveKey(byte[] key, byte[] salt) throws GeneralSecurityException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(salt);
		digest.update(key);
		return new SecretKeySpec(digest.digest(), "AES");
	}

	/**
	 * Writes the schema version, then each table: its CREATE statement, its columns and rows.
	 */
	private byte[] dump(SQLiteDatabase db) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(mVersion);
		List<String[]> tables = new ArrayList<>();
		try (Cursor c = db.rawQuery("SELECT name, sql FROM sqlite_master WHERE type = 'table'"
				+ " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
			while (c.moveToNext()) {
				tables.add(new String[]{c.getString(0), c.getString(1)});
			}
		}
		out.writeInt(tables.size());
		for (String[] table : tables) {
			out.writeUTF(table[1]);
			try (Cursor c = db.rawQuery("SELECT * FROM \"" + table[0].replace("\"", "\"\"") + "\"", null)) {
				String[] columns = c.getColumnNames();
				out.writeUTF(table[0]);
				out.writeInt(columns.length);
				for (String column : columns) {
					out.writeUTF(column);
				}
				out.writeInt(c.getCount());
				while (c.moveToNext()) {
					for (int i = 0; i < columns.length; i++) {
						writeValue(out, c, i);
					}
				}
			}
		}
		out.flush();
		return bytes.toByteArray();
	}

	private static void writeValue(DataOutputStream out, Cursor c, int i) throws IOException {
		switch (c.getType(i)) {
			case Cursor.FIELD_TYPE_INTEGER:
				out.writeByte(TYPE_LONG);
				out.writeLong(c.getLong(i));
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				out.writeByte(TYPE_DOUBLE);
				out.writeDouble(c.getDouble(i));
				break;
			case Cursor.FIELD_TYPE_STRING:
				byte[] text = c.getString(i).getBytes(java.nio.charset.StandardCharsets.UTF_8);
				out.writeByte(TYPE_TEXT);
				out.writeInt(text.length);
				out.write(text);
				break;
			case Cursor.FIELD_TYPE_BLOB:
				byte[] blob = c.getBlob(i);
				out.writeByte(TYPE_BLOB);
				out.writeInt(blob.length);
				out.write(blob);
				break;
			default:
				out.writeByte(TYPE_NULL);
		}
	}

	/**
	 * Reads what {@link #dump} wrote into {@code db}; returns the schema version it was written with.
	 */
	private static int restore(SQLiteDatabase db, byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int version = in.readInt();
		int tableCount = in.readInt();
		for (int t = 0; t < tableCount; t++) {
			db.execSQL(in.readUTF());
			String table = in.readUTF();
			int columnCount = in.readInt();
			StringBuilder names = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < columnCount; i++) {
				names.append(i > 0 ? "," : "").append('"').append(in.readUTF().replace("\"", "\"\"")).append('"');
				marks.append(i > 0 ? ",?" : "?");
			}
			String insert = "INSERT INTO \"" + table.replace("\"", "\"\"") + "\" (" + names + ") VALUES (" + marks + ")";
			int rows = in.readInt();
			for (int r = 0; r < rows; r++) {
				Object[] values = new Object[columnCount];
				for (int i = 0; i < columnCount; i++) {
					values[i] = readValue(in);
				}
				db.execSQL(insert, values);
			}
		}
		return version;
	}

	private static Object readValue(DataInputStream in) throws IOException {
		byte type = in.readByte();
		switch (type) {
			case TYPE_LONG:
				return in.readLong();
			case TYPE_DOUBLE:
				return in.readDouble();
			case TYPE_TEXT:
			case TYPE_BLOB:
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				return type == TYPE_TEXT ? new String(bytes, java.nio.charset.StandardCharsets.UTF_8) : bytes;
			default:
				return null;
		}
	}
}
