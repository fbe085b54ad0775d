/*
 * Copies string values from a JSON object into child views of a given view, pairing each key in
 * from with the view id at the same index in to. When dataKey is set, values come from the nested
 * object under that key, and binding is skipped if that object is absent. An optional
 * IJSONViewBinder gets first chance at each pair. Only TextViews it did not handle receive the
 * text, and with hideEmptyViews an empty value hides the view instead.
 */
package org.galvovo.android.easybrowser.util;

import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;

public class JSONViewBinder {
  public String[] from;
  public int[]    to;
  public String   dataKey;
  public IJSONViewBinder binder;
  public boolean hideEmptyViews = false;

  public JSONViewBinder(String[] from, int[] to) {
    this.from = from;
    this.to   = to;
  }

  public JSONViewBinder(String dataKey, String[] from, int[] to) {
    this.from = from;
    this.to   = to;
    this.dataKey = dataKey;
  }

  /**
   * from and to are filled in the map's iteration order, so each key stays at the same index as
   * its view id.
   */
  public JSONViewBinder(Map<String,Integer> map) {
    from = new String[map.size()];
    to   = new int[map.size()];
    int idx = 0;
    for(Map.Entry<String,Integer> e : map.entrySet()) {
      from[idx] = e.getKey();
      to[idx] = e.getValue();
      idx++;
    }
  }

  public void setViewBinder(IJSONViewBinder viewBinder){
    this.binder = viewBinder;
  }

  public void bindView(View v, JSONObject json) {
    JSONObject jo = json;

    if(dataKey != null) {
      jo = jo.optJSONObject(dataKey);
      if(jo == null) return;
    }

    // to is read at the same index as from, so it must be at least as long as from.
    for(int i=0; i<from.length;i++) {
      View view = v.findViewById(to[i]);

      boolean handled = false;
      // For a missing key optString gives an empty string, which hideEmptyViews treats as empty.
      String value = jo.optString(from[i]);
      if(binder != null) {
        // A true return means the callback bound the view itself, and the default text binding
        // below is skipped.
        handled = binder.bindValue(0, v, view, jo, from[i], to[i], value);
      }
      if(!handled && view instanceof TextView) {
        if(value == null) {
          value = "Missing: " + from[i];
        }
        if (hideEmptyViews && StringUtil.isEmpty(value)) {
          view.setVisibility(View.GONE);
        } else {
          ((TextView) view).setText(value);
          view.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  public void setHideEmptyViews(boolean hide) {
    this.hideEmptyViews = hide;
  }
}
