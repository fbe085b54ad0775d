package com.telvonia.widgets.fc.utils;

import android.net.Uri;

import java.io.File;

public class FileUtils {
	/**
	 * The extension with its dot, "movie.mkv" gives ".mkv"; "" when the name has none.
	 */
	public static String getExtension(String filename) {
		String ext = com.telvonia.util.FileUtils.getExt(filename);
		return ext == null ? "" : "." + ext;
	}

	public static File getFile(Uri uri) {
		return uri != null && uri.getPath() != null ? new File(uri.getPath()) : null;
	}
}
