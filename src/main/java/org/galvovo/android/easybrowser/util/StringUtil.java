/*
 * Small string helpers; unescape decodes HTML character references in one left-to-right regex
 * pass.
 */
package org.galvovo.android.easybrowser.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * Decimal and hex numeric references plus six names; other names such as &copy; stay in the
	 * text untouched.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");

	/**
	 * True for null, "" and text of only white space.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String nonNull(String s, String def) {
		return s != null ? s : def;
	}

	/**
	 * Turns HTML character references back into characters: "Tom &amp; Jerry" gives "Tom & Jerry".
	 */
	public static String unescape(String s) {
		if (s == null) {
			return null;
		}
		Matcher m = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x") || e.startsWith("#X")) {
				// "&#x41;" yields group "#x41"; "41" in base 16 is 65, giving 'A'. Code points
				// past 0xFFFF come out as surrogate pairs.
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			} else if (e.startsWith("#")) {
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			} else if (e.equals("amp")) {
				r = "&";
			} else if (e.equals("lt")) {
				r = "<";
			} else if (e.equals("gt")) {
				r = ">";
			} else if (e.equals("quot")) {
				r = "\"";
			} else if (e.equals("apos")) {
				r = "'";
			} else {
				// Only nbsp reaches this branch, and it becomes an ordinary space.
				r = " ";
			}
			// Quoting keeps a decoded '$' or '\' from being read as a group reference in the
			// replacement.
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
