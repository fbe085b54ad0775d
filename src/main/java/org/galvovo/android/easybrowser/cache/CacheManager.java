/*
 * Maps a string key, such as a URL, to a fixed file inside the app's cache directory, and writes
 * text data into that file. The directory is chosen once in the constructor. getCachedFile derives
 * the path from the key, and cacheData uses that path to store a string.
 */
package org.galvovo.android.easybrowser.cache;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.galvovo.android.easybrowser.util.CopyUtils;
import org.galvovo.android.easybrowser.util.IOUtils;

public class CacheManager {
	File cacheLocation=null;
	public CacheManager(Context ctx) {
		this.cacheLocation = StorageUtils.getCacheDirectory(ctx);
	}

	
	public File getCachedFile(String file) {
		File result=null;
		if ( cacheLocation==null ) {
			Log.w("EasyBrowser", "No Cache: " + cacheLocation);
		} else if ( !cacheLocation.exists() && !cacheLocation.mkdirs() ) {
			Log.w("EasyBrowser", "Can't create cache: " + cacheLocation);
		} else if ( cacheLocation.exists() && cacheLocation.canWrite() ) {
			// A name-based UUID of the key's default-charset bytes, so the same key always gives
			// the same file name. Characters 0, 1 and 3 of its text form the subdirectories; e.g.
			// uid "3f2a9c10-…" goes under "3/f/a/".
			UUID id = UUID.nameUUIDFromBytes(file.getBytes());
			String uid = id.toString();
			String dirpath = ""+uid.charAt(0)+"/"+uid.charAt(1)+"/"+uid.charAt(3);
			File dir = new File(cacheLocation, dirpath);
			// A failed mkdirs is only logged, and the File is still returned, so the write that
			// follows may fail.
			if ( !dir.exists() && !dir.mkdirs() ) {
				Log.w("EasyBrowser", "Failed to make cache directory " + dir);
			}
			result = new File(dir, uid);
		} else {
			Log.w("EasyBrowser", "Cache Read Only: " + cacheLocation);
		}
		return result;
	}
	
	public void cacheData(String url, String data) throws IOException {
		File f = getCachedFile(url);
		// Null means the cache was missing, could not be created or was read-only; the data is
		// dropped with a warning instead of an exception.
		if ( f==null ) {
			Log.w("EasyBrowser", "No Cache");
		} else {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				CopyUtils.copy( data, fos );
			} finally {
				if ( fos!=null ) {
					fos.flush();
					IOUtils.closeQuietly(fos);
				}
			}
		}
	}


	public File getCacheDir() {
		return cacheLocation;
	}
}
