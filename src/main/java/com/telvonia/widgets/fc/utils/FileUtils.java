package com.telvonia.widgets.fc.utils;

import android.net.Uri;

import java.io.File;

public class FileUtils {
	/**
	 * The extension with its dot, "movie.mkv" gives ".mkv"; "" when the name has none.
	 */
	public static String getExtension(String filename) {
		if (filename == null)
			return "";
		int dot = filename.lastIndexOf('.');
		int slash = filename.lastIndexOf('/');
		return dot > slash && dot >= 0 ? filename.substring(dot) : "";
	}

	public static File getFile(Uri uri) {
		return uri != null && uri.getPath() != null ? new File(uri.getPath()) : null;
	}
}
