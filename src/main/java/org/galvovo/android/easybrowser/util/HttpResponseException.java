/*
 * IOException that keeps the HTTP status code and uses "code: msg" as its message, so 404 with
 * "Not Found" gives "404: Not Found".
 */
package org.galvovo.android.easybrowser.util;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private final int code;

    public HttpResponseException(int code, String msg) {
        super(code + ": " + msg);
        this.code = code;
    }

    public int getStatusCode() {
        return code;
    }
}
