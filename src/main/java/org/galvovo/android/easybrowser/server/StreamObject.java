package org.galvovo.android.easybrowser.server;

import java.io.Serializable;

public class StreamObject implements Serializable {
    public int id;
    public String url;
    public String data; // JSON encoded data
    public long range; // fixed maximum range to read
}
