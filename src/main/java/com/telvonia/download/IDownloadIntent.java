/*
 * Holds the intent action for adding a download and the extra keys for URL, file name, MIME type,
 * username, password and default directory.
 */
package com.telvonia.download;

public interface IDownloadIntent {

    public static final String INTENT_NAME = "com.telvonia.download.AddDownload";

    public static final String URL = "url";
    public static final String FILENAME = "filename";
    public static final String MIMETYPE = "mimetype";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String DEFAULT_DIRECTORY = "directory";


}
