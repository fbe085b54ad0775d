/*
 * Callback that can bind one JSON value itself; returning true skips the default text binding.
 */
package com.telvonia.ui;

import android.view.View;

import org.json.JSONObject;

public interface IJSONViewBinder {
	boolean bindValue(int pos, View parent, View view, JSONObject data, String tag, int id, String value);
}
