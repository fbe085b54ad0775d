/*
 * Copies values from a JSONObject into child views, pairing each key in from with the view id at
 * the same index in to. An optional IJSONViewBinder is offered every pair first, and when it
 * declines, TextView targets get the string value. When hideEmptyViews is set, empty values hide
 * their view instead.
 */
package com.telvonia.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;

public class JSONViewBinder {
	public String[] from;
	public int[] to;
	public IJSONViewBinder binder;
	public String dataKey;
	public boolean hideEmptyViews = false;
	
	public JSONViewBinder(String dataKey, String[] from,int[] to) {
		this.from = from;
		this.to = to;
		this.dataKey = dataKey;
	}

	/**
	 * Pairs follow the map's iteration order, and dataKey stays null, so the top-level object is
	 * read.
	 */
	public JSONViewBinder(Map<String, Integer> map) {
		int s =  map.size();
		from = new String[s];
		to = new int[s];
		int i =0;
		for (Map.Entry<String, Integer> e : map.entrySet()) {
			from[i] = e.getKey();
			to[i] = e.getValue();
			i++;
		}
	}

	public JSONViewBinder(String[] from,int[] to) {
		this.from = from;
		this.to = to;
	}

	public void setViewBinder(IJSONViewBinder binder) {
		this.binder = binder;
	}

	public void bindView(View view, JSONObject data) {
		if (dataKey != null) {
			// With a dataKey the fields come from that nested object; if it is absent, nothing is
			// bound.
			data = data.optJSONObject(dataKey);
			if (data == null) {
				return;
			}
		}
		for (int i = 0; i < from.length; i++) {
			View tag = view.findViewById(to[i]);
			boolean viewBound = false;
			String value = data.optString(from[i]);
			if (binder != null) {
				// The position argument is always 0 here.
				viewBound = binder.bindValue(0, view, tag, data, from[i], to[i], value);
			}
			if (!viewBound) {
				// Non-TextView targets are left untouched unless the custom binder handled them.
				if(tag instanceof TextView) {
					if (value == null) {
						value = "Missing: " + from[i];
					}
					// A view hidden for an empty value is shown again once it has a value.
					if (hideEmptyViews && TextUtils.isEmpty(value)) {
						tag.setVisibility(View.GONE);
					} else {
						((TextView)tag).setText(value);
						tag.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	public void setHideEmptyViews(boolean hideEmptyViews) {
		this.hideEmptyViews = hideEmptyViews;
	}
}
