package com.telvonia.util;

/**
 * Standard Base64 (RFC 4648) without line breaks, as an HTTP Basic header wants it.
 */
public class Base64 {
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int b = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				b |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				b |= data[i + 2] & 0xff;
			}
			sb.append(ALPHABET[(b >> 18) & 63]).append(ALPHABET[(b >> 12) & 63]);
			sb.append(i + 1 < data.length ? ALPHABET[(b >> 6) & 63] : '=');
			sb.append(i + 2 < data.length ? ALPHABET[b & 63] : '=');
		}
		return sb.toString();
	}
}
