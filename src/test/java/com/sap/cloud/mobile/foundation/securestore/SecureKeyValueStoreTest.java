/*
 * Round-trips a passcode-keyed store. It writes a string and an int, then confirms the plaintext
 * string is absent from the file bytes. On reopening, a wrong key must fail and leave the store
 * closed, while the right key must read both values and list both keys. After changeEncryptionKey,
 * only the new key opens it.
 */
package com.sap.cloud.mobile.foundation.securestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SecureKeyValueStoreTest {

	private static final byte[] KEY = "right passcode".getBytes(StandardCharsets.UTF_8);
	private static final byte[] WRONG = "wrong passcode".getBytes(StandardCharsets.UTF_8);

	@Test
	public void storesEncryptedReadsBackAndRefusesWrongKey() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SecureKeyValueStore store = new SecureKeyValueStore(context, "test_store");
		store.open(KEY);
		store.put("greeting", "hello secret");
		store.put("count", 42);
		store.close();

		File file = context.getDatabasePath("test_store.securestore");
		// ISO-8859-1 maps each byte to one char, so the raw file bytes can be searched for the
		// plaintext.
		String onDisk = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertFalse(onDisk.contains("hello secret"));

		SecureKeyValueStore reopened = new SecureKeyValueStore(context, "test_store");
		assertThrows(OpenFailureException.class, () -> reopened.open(WRONG));
		assertFalse(reopened.isOpen());
		reopened.open(KEY);
		assertEquals("hello secret", reopened.getString("greeting"));
		assertEquals(Integer.valueOf(42), reopened.getInt("count"));
		// Key order is not relied on; the helper sorts the array before comparing.
		assertArrayEquals(new String[]{"count", "greeting"}, sorted(reopened.keys()));

		reopened.changeEncryptionKey(WRONG);
		reopened.close();
		// The old key failing after the change shows the data was re-keyed, not left as before.
		assertThrows(OpenFailureException.class, () -> reopened.open(KEY));
		reopened.open(WRONG);
		assertEquals("hello secret", reopened.getString("greeting"));
	}

	/**
	 * Sorts the given array in place and returns that same array.
	 */
	private static String[] sorted(String[] keys) {
		java.util.Arrays.sort(keys);
		return keys;
	}
}
