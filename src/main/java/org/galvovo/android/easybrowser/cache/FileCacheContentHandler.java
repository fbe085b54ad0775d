package org.galvovo.android.easybrowser.cache;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import org.galvovo.android.easybrowser.EasynewsClient;
import org.galvovo.android.easybrowser.util.CopyUtils;

/**
 * Resolves a connection to a local File. file: URLs map straight to their path, and other URLs are
 * downloaded once and then reused from the cache.
 */
public class FileCacheContentHandler extends ContentHandler {
	private File cacheDir=null;

	public FileCacheContentHandler(File cacheDir) {
		this.cacheDir = cacheDir;
	}
	@Override
	public File getContent(URLConnection uConn) throws IOException {
		File cacheFile=null;
		if ( cacheDir==null ) {
			System.out.println("No External Cache??");
		} else {
			URL u = uConn.getURL();
			// local files are used directly; anything else is downloaded into the cache
			if ( "file".equals(u.getProtocol()) ) {
				try {
					// cacheFile stays null if the URL cannot be turned into a URI.
					cacheFile = new File(u.toURI());
				} catch (URISyntaxException e) {
					Log.e("EasyBrowser", "Failed to convert url to file: " + u);				
				}
			} else {
				cacheFile = getCachedFile(u.toExternalForm());
				// Only missing entries are fetched. An existing file is returned without a
				// request, so this method never refreshes a cached file.
				// Null when the cache can't be written; nothing is fetched then.
				if ( cacheFile != null && !cacheFile.exists() ) {
					InputStream is = null;
					// Non-file URLs must come with an HttpURLConnection. It is prepared before
					// getInputStream, which opens the connection.
					EasynewsClient.prepareConnection((HttpURLConnection) uConn);
					is = uConn.getInputStream();
					OutputStream os;
					try {
						os = new BufferedOutputStream(new FileOutputStream(cacheFile));
					} catch (IOException e) {
						is.close();
						throw e;
					}
					try {
						CopyUtils.copy(is, os);
					} catch (IOException e) {
						// A copy cut short leaves no partial file to be returned as complete later.
						cacheFile.delete();
						throw e;
					} finally {
						is.close();
						os.flush();
						os.close();
					}
				}
			}
		}
		return cacheFile;
	}
	
	public File getCachedFile(String file) {
		File result=null;
		if ( !cacheDir.exists() && !cacheDir.mkdirs() ) {
			Log.w("EasyBrowser", "Can't create cache: " + cacheDir);
		} else if ( cacheDir.exists() && cacheDir.canWrite() ) {
			// Uses the same naming as CacheManager.getCachedFile, so a key maps to the same
			// relative path in either.
			UUID id = UUID.nameUUIDFromBytes(file.getBytes());
			String uid = id.toString();
			String dirpath = ""+uid.charAt(0)+"/"+uid.charAt(1)+"/"+uid.charAt(3);
			File dir = new File(cacheDir, dirpath);
			if ( !dir.exists() && !dir.mkdirs() ) {
				Log.w("EasyBrowser", "Failed to make cache directory " + dir);
			}
			result = new File(dir, uid);
		} else {
			Log.w("EasyBrowser", "Cache Read Only: " + cacheDir + "; Ensure WRITE_SD_CARD permission");
		}
		return result;
	}

}
