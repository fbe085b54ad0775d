/*
 * Static helpers for recursive deletion, classifying a file by its extension, and writing a string
 * to a file in a given encoding. Each is* check takes the text after the last dot via getExt. It
 * then tests that text against one of four case-insensitive patterns, which must match the whole
 * extension.
 */
package com.telvonia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {
	
	/**
	 * Because the match is whole and case-insensitive, "MP3" counts as audio but "mp3x" does not.
	 */
	private final static Pattern audioPattern = Pattern.compile("mp3|flac|aac|ogg", Pattern.CASE_INSENSITIVE);
	private final static Pattern videoPattern = Pattern.compile("mp4|mkv|avi|divx", Pattern.CASE_INSENSITIVE);
	private final static Pattern imagePattern = Pattern.compile("jpg|png|bmp|gif", Pattern.CASE_INSENSITIVE);
	private final static Pattern documentPattern = Pattern.compile("txt|mobi|epub|doc|pdf|rtf", Pattern.CASE_INSENSITIVE);

	
	/**
	 * Children are deleted depth-first before the directory itself, since only an empty directory
	 * can be deleted. A null result from listFiles is skipped, and the boolean from delete is not
	 * acted on.
	 */
	public static void deleteFileOrDirectory(File f)
	{		
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for(File child : children)
					deleteFileOrDirectory(child);
			}
		}
		
		if (!f.delete()) {
		}
	}
	
	
	/**
	 * Returns the text after the last dot, or null when name is null or has no dot.
	 * "archive.tar.gz" gives "gz", and "name." gives an empty string.
	 */
	public static String getExt(String name)
	{
		String s = null;
		
		if (name != null) {
			try {
				int pos = name.lastIndexOf(".");
				if (pos >=0)
					s = name.substring(pos + 1, name.length());
			} catch (Exception e) {
			}
		}
		return s;
	}
	
	public static boolean isAudio(String name)
	{
		return matches(FileUtils.getExt(name), FileUtils.audioPattern);
	}
	
	public static boolean isVideo(String name)
	{
		return matches(FileUtils.getExt(name), FileUtils.videoPattern);
	}
	
	public static boolean isImage(String name)
	{
		return matches(FileUtils.getExt(name), FileUtils.imagePattern);
	}
	
	public static boolean isDocument(String name)
	{
		return matches(FileUtils.getExt(name), FileUtils.documentPattern);
	}
	
	/**
	 * A null extension returns false, so names without a dot are never classified.
	 */
	private static boolean matches(String name, Pattern pat)
	{
		boolean matches = false;
		if ( name != null && pat != null) {
			Matcher m = pat.matcher(name);
			matches = m.matches();
		}
		
		return matches;
	}
	
	/**
	 * Overwrites the file. The stream is closed in finally even when the encoding is unsupported
	 * or the write throws, and that exception still reaches the caller.
	 */
	public static void writeStringToFile(File file, String data, String encoding) throws IOException
	{
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data.getBytes(encoding));
		} finally {
			IOUtils.closeQuietly(out);
		}
	}
}
