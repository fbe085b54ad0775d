/*
 * Holder for one row layout's binding: a type value, the layout id, the paired from/to arrays of
 * keys and view ids, and an optional binder.
 */
package org.galvovo.android.easybrowser.util;

public class JSONBindingInfo {
    public String typeValue;
    public int viewid;
    public String[] from;
    public int[] to;
    public IJSONViewBinder binder=null;

    public JSONBindingInfo(String typeValue, int viewid, String[] from, int[] to) {
        this.typeValue = typeValue;
        this.viewid = viewid;
        this.from = from;
        this.to = to;
    }
}
