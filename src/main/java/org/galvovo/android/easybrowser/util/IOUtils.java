/*
 * Reads a whole stream or file into memory as a String, buffering every byte before decoding so
 * characters split across reads are not broken.
 */
package org.galvovo.android.easybrowser.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	public static String toString(InputStream is, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CopyUtils.copy(is, out);
		return out.toString(charset);
	}

	public static String toString(File f) throws IOException {
		InputStream is = new FileInputStream(f);
		try {
			return toString(is, "UTF-8");
		} finally {
			// A failure on close is swallowed, so it cannot replace the result or a read error.
			closeQuietly(is);
		}
	}

	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
