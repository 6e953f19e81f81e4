// Stand-in for the passport library (no served package): writes the passport fields as bytes.
package com.sap.jdsr.passport;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A tracing passport: the fields its callers give, written in order into {@link #getNetPassport()}.
 * Integers are big-endian, texts are US-ASCII padded with blanks to their fixed width, byte
 * arrays are zero-padded to their fixed width.
 */
public class DSRPassport {

	private final byte[] mNetPassport;

	public DSRPassport(int version, int traceFlag, String componentName, int service, String userId,
					   String action, int actionType, String prevComponentName, String transactionId,
					   String clientNumber, int componentType, byte[] rootContextId, byte[] connectionId,
					   int connectionCounter) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, version, 1);
		writeInt(out, traceFlag, 2);
		writeText(out, componentName, 32);
		writeInt(out, service, 2);
		writeText(out, userId, 32);
		writeText(out, action, 40);
		writeInt(out, actionType, 2);
		writeText(out, prevComponentName, 32);
		writeText(out, transactionId, 32);
		writeText(out, clientNumber, 3);
		writeInt(out, componentType, 2);
		writeBytes(out, rootContextId, 16);
		writeBytes(out, connectionId, 16);
		writeInt(out, connectionCounter, 4);
		mNetPassport = out.toByteArray();
	}

	/**
	 * @return the passport as bytes
	 */
	public byte[] getNetPassport() {
		return mNetPassport.clone();
	}

	private static void writeInt(ByteArrayOutputStream out, int value, int width) {
		for (int i = width - 1; i >= 0; i--) {
			out.write((value >> (8 * i)) & 0xFF);
		}
	}

	private static void writeText(ByteArrayOutputStream out, String text, int width) {
		byte[] field = new byte[width];
		Arrays.fill(field, (byte) ' ');
		if (text != null) {
			byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, width));
		}
		out.write(field, 0, width);
	}

	private static void writeBytes(ByteArrayOutputStream out, byte[] bytes, int width) {
		byte[] field = new byte[width];
		if (bytes != null) {
			System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, width));
		}
		out.write(field, 0, width);
	}
}
