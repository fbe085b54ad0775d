/*
 * Counts any status from 200 to 399 inclusive, the success and redirect ranges, as OK.
 */
package org.galvovo.android.easybrowser.util;

public class HttpUtils {
    public static boolean isOK(int statusCode) {
        return (statusCode >= 200 && statusCode <= 399);
    }
  
}
