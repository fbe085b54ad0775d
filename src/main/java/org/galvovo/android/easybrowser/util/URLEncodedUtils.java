package org.galvovo.android.easybrowser.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class URLEncodedUtils {
	/**
	 * Builds "a=1&b=2" with names and values form-encoded; a null value is sent as an empty one.
	 */
	public static String format(List<NameValuePair> params, String charset) {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair p : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(p.getName(), charset)).append('=').append(encode(p.getValue(), charset));
		}
		return sb.toString();
	}

	private static String encode(String s, String charset) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
