/*
 * Builds DocumentFile objects from path or URI strings and prepares local destinations for
 * writing. Strings starting with "file:" or lacking "://" become file-backed DocumentFiles; other
 * URIs become single-document DocumentFiles. The import and preparation helpers act only when the
 * URI string starts with "file" and do nothing for other schemes.
 */
package com.telvonia.download;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.telvonia.util.MediaUtils;

import java.io.File;

public class DocumentFileFactory {
    public static DocumentFile getFile(String uri, Context ctx) {
        if (uri == null)
            return null;

        if (uri.startsWith("file:")) {
            return DocumentFile.fromFile(new File(Uri.parse(uri).getPath()));
        } else if (uri.contains("://")) {
            return DocumentFile.fromSingleUri(ctx, Uri.parse(uri));
        } else {
            File f = new File(uri);
            return DocumentFile.fromFile(f);
        }
    }

    public static void importFile(DocumentFile dest, Context ctx) {
        String uri = dest.getUri().toString();
        if (uri.startsWith("file")) {
            File f = new File(dest.getUri().getPath());
            // Passes the local file to MediaUtils.scanAndImportFiles; other URI schemes are
            // skipped.
            MediaUtils.scanAndImportFiles(ctx, null, f);
        }
    }

    public static void prepareOutputFile(DocumentFile destFile, Context ctx) {
        String uri = destFile.getUri().toString();
        if (uri.startsWith("file")) {
            File dest = new File(destFile.getUri().getPath());

            // A regular file sitting where the parent directory belongs is deleted first, so
            // mkdirs can create the directory in its place.
            if (dest.getParentFile() != null && dest.getParentFile().isFile()) {
                dest.getParentFile().delete();
            }
            if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
                Log.i("EasyBrowser", "Creating Directories " + dest.getParentFile());
                dest.getParentFile().mkdirs();
            }
        }
    }

    public static void mkdirs(DocumentFile destDir, Context ctx) {
        String uri = destDir.getUri().toString();
        if (uri.startsWith("file")) {
            File dest = new File(destDir.getUri().getPath());

            // Same rule for the directory itself: a file of that name is removed before the
            // directories are created.
            if (dest.isFile()) {
                dest.delete();
            }
            if (!dest.exists()) {
                Log.i("EasyBrowser", "Creating Directories " + dest);
                dest.mkdirs();
            }
        }
    }

    public static DocumentFile createNewFile(DocumentFile destinationDir, DocumentFile destination, Context ctx) {
        // Only the type and name of destination are used; the new file is created inside
        // destinationDir.
        return destinationDir.createFile(destination.getType(), destination.getName());
    }

    public static DocumentFile createNewFile(DocumentFile dir, String name) {
        return dir.createFile("*/*", name);
    }
}
