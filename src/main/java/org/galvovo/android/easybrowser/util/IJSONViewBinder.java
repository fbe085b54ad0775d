package org.galvovo.android.easybrowser.util;

import android.view.View;

import org.json.JSONObject;

/**
 * Custom binding for one mapped field; returning true skips the adapter's default binding.
 */
public interface IJSONViewBinder {
    /**
     * @param parent - root view parent
     * @param item - view for binding
     */
	boolean bindValue(int position, View parent, View item, JSONObject jo, String from, int to, String data);
}
