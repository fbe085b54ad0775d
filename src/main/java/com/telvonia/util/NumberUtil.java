/*
 * Parses numbers leniently, returning the given default when the text is null or not a valid
 * number.
 */
package com.telvonia.util;

public class NumberUtil {
	
	public static int toInt(String in, int def) {
		try {
			def = Integer.parseInt(in);
		} catch (Exception e) {
			// expected
		}
		
		return def;
	}
	
	/**
	 * The int default is widened to long; for example, toLong("abc", 5) returns 5L.
	 */
	public static long toLong(String in, int def) {
		long val = def;
		try {
			val = Long.parseLong(in);
		} catch (Exception e) {
			// expected
		}
		
		return val;
	}

}
