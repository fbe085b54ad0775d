package com.telvonia.widgets.fc.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {

  private Map<String, String> mMimeTypes = new HashMap<String, String>();

  public void put( String type , String extension ) {
	String l = extension.toLowerCase();
	mMimeTypes.put(l, type);
  }
  
  public String getMimeType(String filename) {
	String mime = null;
	String ext = FileUtils.getExtension(filename);
	if ( ext.length() > 0 ) {
		// MimeTypeMap gets the extension minus its first character, but the put map is searched
		// with the full lowercased string, so keys given to put must include that character.
		mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
		if (mime != null) return mime;
	}
    ext = ext.toLowerCase();
  	mime = mMimeTypes.get(ext);
  	if ( mime == null ) mime = "*/*";
  	return mime;
  }

  public String getMimeType(Uri uri) {
    return getMimeType(FileUtils.getFile(uri).getName());
  }
}
