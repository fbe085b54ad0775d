/*
 * Describes one download entry: source URL, size, local and thumbnail files, flags for
 * overwriting, Wi-Fi-only and forcing, retry count, start and completion times, status, bytes
 * downloaded, error text and rate. Columns holds the matching column names and StatusCodes the
 * values for the status field. The id is read-only, with a getter and no setter.
 */
package com.telvonia.download.dao;

public interface DownloadDAO {

    long getId();

    String getDownloadUrl();

    void setDownloadUrl(String value);

    long getSize();

    void setSize(long size);

    String getLocalFile();

    void setLocalFile(String file);

    String getThumbnailFile();

    void setThumbnailFile(String file);

    boolean getOverwriteIfExists();

    void setOverwriteIfExists(boolean value);

    boolean getWifiOnly();

    void setWifiOnly(boolean value);

    int getRetryCount();

    void setRetryCount(int value);

    long getStartedTime();

    void setStartedTime(long startedTime);

    int getStatusCode();

    void setStatusCode(int statusCode);

    long getCompletedTime();

    void setCompletedTime(long completedTime);

    long getDownloadBytes();

    void setDownloadBytes(long bytes);

    String getErrorMessage();

    void setErrorMessage(String errorMessage);

    boolean isForced();

    void setForced(boolean forced);

    int getDownloadRate();

    void setDownloadRate(int rate);

    /**
     * Column names, one for each accessor pair plus _id.
     */
    interface Columns {
        String _ID = "_id";
        String DOWNLOAD_URL = "downloadurl";
        String SIZE = "size";
        String LOCAL_FILE = "localfile";
        String THUMBNAIL_FILE = "thumbnailfile";
        String OVERWRITE = "overwriteifexists";
        String WIFI_ONLY = "wifionly";
        String RETRY_COUNT = "retrycount";
        String STARTED_TIME = "startedtime";
        String STATUS_CODE = "statuscode";
        String COMPLETED_TIME = "completedtime";
        String DOWNLOAD_BYTES = "downloadbytes";
        String ERROR_MESSAGE = "errormessage";
        String FORCED = "forced";
        String DOWNLOAD_RATE = "downloadRate";

        /**
         * Lists all 15 columns in the order they are declared above, starting with _id.
         */
        String[] ALL_COLUMNS = new String[]{_ID, DOWNLOAD_URL, SIZE, LOCAL_FILE, THUMBNAIL_FILE, OVERWRITE,
                WIFI_ONLY, RETRY_COUNT, STARTED_TIME, STATUS_CODE, COMPLETED_TIME, DOWNLOAD_BYTES,
                ERROR_MESSAGE, FORCED, DOWNLOAD_RATE};
    }

    /**
     * Status values are neither consecutive nor in declaration order: the paused states 5 and 6
     * sit below DOWNLOADING at 10, and ERROR at 49 sits just below DOWNLOADED at 50.
     */
    final class StatusCodes {
        public static final int WAITING = 0;
        public static final int DOWNLOADING = 10;
        public static final int USER_PAUSED = 5;
        public static final int SYSTEM_PAUSED = 6;
        public static final int ERROR = 49;
        public static final int DOWNLOADED = 50;
    }
}
