/*
 * Deletes file trees recursively and sorts file names into audio, video, image or document by the
 * text after their last dot, matched without regard to case against a fixed set of extensions for
 * each kind.
 */
package org.galvovo.android.easybrowser.util;

import android.util.Log;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {
    /**
     * Each pattern must match the whole extension, because matches() is used rather than find():
     * "mp3" counts as audio while "mp3x" does not.
     */
    private static final Pattern audioPattern = Pattern.compile("mp3|flac|aac|ogg", Pattern.CASE_INSENSITIVE);
    private static final Pattern videoPattern = Pattern.compile("mp4|mkv|avi|divx|ts|flv|mpg", Pattern.CASE_INSENSITIVE);
    private static final Pattern imagePattern = Pattern.compile("jpg|png|bmp|gif", Pattern.CASE_INSENSITIVE);
    private static final Pattern documentPattern = Pattern.compile("txt|mobi|epub|doc|pdf|rtf", Pattern.CASE_INSENSITIVE);

    /**
     * Children are deleted depth-first before their directory, since File.delete fails on a
     * directory that is not empty; a null listing skips the children, and failures are only
     * logged.
     */
    public static void deleteFileOrDirectory(File f) {
        if (f != null) {
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteFileOrDirectory(child);
                    }
                }
            }
            if (!f.delete()) {
                Log.w("EasyBrowser", "Could not delete " + f);
            } else {
                Log.v("EasyBrowser", "Removed: " + f);
            }
        }
    }

	/**
	 * Returns the text after the last dot, an empty string when the name ends with a dot, or null
	 * when there is no dot or the name is null: "song.MP3" gives "MP3" and "archive.tar.gz" gives
	 * "gz".
	 */
	public static String getExt(String name) {
	    String ext = null;
	    if (name != null) {
	        try {
                int pos = name.lastIndexOf(".");
                if (pos>=0) {
                    ext = name.substring(pos+1, name.length());
                }
            } catch (Exception e) {
            }
	    }
	    return ext;
	}

    public static boolean isAudio(String name) {
        return matches(getExt(name), audioPattern);
    }

    public static boolean isVideo(String name) {
        return matches(getExt(name), videoPattern);
    }

    public static boolean isImage(String name) {
        return matches(getExt(name), imagePattern);
    }

    public static boolean isDocument(String name) {
        return matches(getExt(name), documentPattern);
    }

    /**
     * A null extension matches nothing, so names without a dot are never placed in any kind.
     */
    private static boolean matches(String name, Pattern pat) {
        boolean matches = false;
        if ((name != null) && (pat != null)) {
            Matcher m = pat.matcher(name);
            matches = m.matches();
        }
        return matches;
    }

}
