/*
 * Asks the Android media scanner to index files. forceMediaRescan covers the whole external
 * storage directory. scanAndImportFiles instead creates a SingleMediaScanner that connects to the
 * scanner. Once connected, it queues each given file with one MIME type, then disconnects after
 * the completion callback for the last file.
 */
package com.telvonia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class MediaUtils {
	

	/**
	 * Wildcard MIME types meant to be passed as mimeType to scanAndImportFiles.
	 */
	public static final String MIMETYPE_AUDIO = "audio/*";
	public static final String MIMETYPE_VIDEO = "video/*";

	public static void forceMediaRescan(Activity activityContext) {
		// Since KitKat only the system may send ACTION_MEDIA_MOUNTED, so the scanner is asked.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			activityContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		} else {
			MediaScannerConnection.scanFile(activityContext, new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null, null);
		}
	}

	/**
	 * Returns at once; the scan runs asynchronously through the callbacks of the object created
	 * here, and no reference to it is kept.
	 */
	public static void scanAndImportFiles(Context context, final String mimeType, final File... files) {
		new SingleMediaScanner(context, mimeType, files);
	}

	/**
	 * pending starts at the number of files and drops by one on each onScanCompleted, so
	 * disconnect waits for the last file.
	 */
	static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection scanner;
		private File[] files;
		private String mimeType;
		private int pending;
		/**
		 * The fields are set before connect, since the connection callback reads files and
		 * mimeType.
		 */
		public SingleMediaScanner(Context context, String mimeType, File... filesToScan) {
			this.files = filesToScan;
			this.pending = filesToScan.length;
			this.mimeType = mimeType;
			this.scanner = new MediaScannerConnection(context, this);
			this.scanner.connect();
		}
		/**
		 * Scans can only be requested once the connection is up, so the files are queued here
		 * rather than in the constructor.
		 */
		@Override
		public void onMediaScannerConnected() {
			for(File f : files)
				this.scanner.scanFile(f.getAbsolutePath(), mimeType);
		}
		@Override
		public void onScanCompleted(String path, Uri uri) {
			// Disconnects once every file has been scanned.
			if (--pending == 0)
				this.scanner.disconnect();
		}
	}

}
