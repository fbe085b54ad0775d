package com.telvonia.util;

import java.util.Locale;

public class FormatUtils {
	/**
	 * 1500 gives "1.5 kB" with si (powers of 1000) and "1.5 KiB" without (powers of 1024).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * The average rate of bytes moved between the two times, such as "2.0 MB/s".
	 */
	public static String formatDownloadRate(long bytes, long startMs, long endMs, boolean si) {
		long ms = Math.max(1, endMs - startMs);
		return humanReadableByteCount(bytes * 1000 / ms, si) + "/s";
	}
}
