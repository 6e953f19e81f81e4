// Stand-in for the passport library's converter (no served package): hex encoding of bytes.
package com.sap.jdsr.util;

/**
 * Converts bytes to text.
 */
public final class ConvertHelper {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private ConvertHelper() {
	}

	/**
	 * @param bytes the bytes
	 * @return two upper-case hex digits per byte
	 */
	public static String byteArrayToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return sb.toString();
	}
}
