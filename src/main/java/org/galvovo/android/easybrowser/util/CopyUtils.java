/*
 * Static helpers that send a stream or a string into an output without closing either end; the
 * stream copy returns how many bytes it moved.
 */
package org.galvovo.android.easybrowser.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public class CopyUtils {
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	public static void copy(String data, OutputStream out) throws IOException {
		// Always encoded as UTF-8, whatever the platform default.
		out.write(data.getBytes("UTF-8"));
	}

	public static void copy(String data, Writer out) throws IOException {
		out.write(data);
	}
}
