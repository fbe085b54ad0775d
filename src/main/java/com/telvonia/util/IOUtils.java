package com.telvonia.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
