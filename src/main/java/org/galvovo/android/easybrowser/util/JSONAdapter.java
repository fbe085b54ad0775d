/*
 * List adapter that draws each element of a JSON array into a row layout, mapping JSON keys in
 * from to view ids in to, paired by index. Each mapped view's value goes first to an optional
 * IJSONViewBinder, then falls back to text on a TextView, and last to the bindView hook that
 * subclasses can override. The row count is cached in len and refreshed whenever the array is
 * replaced or extended, which init, add and setItems all do. Subclasses may use the protected
 * no-argument constructor and call init themselves.
 */
package org.galvovo.android.easybrowser.util;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONAdapter extends BaseAdapter implements ListAdapter {
    protected JSONArray jsonArray;
    protected Context context;
    protected LayoutInflater inflater;
    protected String[] from;
    protected int[] to;
    protected int viewid;
    /**
     * Cached element count returned by getCount; every method that changes jsonArray updates it as
     * well.
     */
    protected int len = 0;

    protected IJSONViewBinder binder;
    /**
     * Set only by the constructor that takes the list out of a containing object.
     */
    protected JSONObject jsonObject;

    /**
     * When true, a TextView whose value is empty is hidden instead of being given empty text.
     */
    protected boolean hideEmptyViews = false;

    protected JSONAdapter() {
    }

    public JSONAdapter(Context context, JSONArray array, int viewid, String[] from, int[] to) throws JSONException {
        init(context, array, viewid, from, to);
    }

    public JSONAdapter(Context context, JSONObject jo, String listField, int viewid, String[] from, int[] to) throws JSONException {
        this.jsonObject = jo;
        // getJSONArray throws if listField is absent or not an array, so construction fails
        // instead of showing an empty list.
        init(context, jo.getJSONArray(listField), viewid, from, to);
    }

    protected void init(Context context, JSONArray array, int viewid, String[] from, int[] to) throws JSONException {
        this.jsonArray = array;
        this.from = from;
        this.to = to;
        this.viewid = viewid;
        // A null array is accepted and counts as zero rows.
        len = (jsonArray == null) ? 0 : jsonArray.length();
        this.context = context;
        // getView depends on this inflater, so init must run before any row is drawn.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return len;
    }

    /*
     * Returns the raw element of the JSON array, or null if it can't be read.
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        Object item;
        try {
            // A JSONException from get is printed and turned into null, which getView treats as a
            // row with nothing to bind.
            item = jsonArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
            item=null;
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            // A recycled convertView keeps its earlier tag and view cache, and may hold views that
            // an earlier row hid.
            v = inflater.inflate(viewid, parent, false);
        } else {
            v = convertView;
        }

        // Cache of child views by id, kept in the row view's tag.
        SparseArrayCompat<View> views = (SparseArrayCompat<View>) v.getTag();
        if (views == null) {
            views = new SparseArrayCompat<View>();
            v.setTag(views);
        }

        // Elements must be JSON objects, since any other type fails this cast; a null item leaves
        // the row as it was inflated or recycled.
        JSONObject jo = (JSONObject) getItem(position);
        if (jo != null && from != null && to != null) {
            // from and to are paired by index, so to must be at least as long as from.
            for (int i = 0; i < from.length; i++) {
                // The cache saves findViewById calls on recycled rows, but an id that finds
                // nothing is looked up again each time, because a stored null reads back as a
                // miss.
                View item = views.get(to[i], null);
                if (item == null) {
                    item = v.findViewById(to[i]);
                    views.put(to[i], item);
                }
                if (item == null) {
                    Log.e("AEALIB", "No View For " + from[i] + "(" + to[i] + ") in " + viewid);
                    continue;
                }
                // Reset first, because a recycled view may have been set to GONE for an earlier
                // empty value.
                item.setVisibility(View.VISIBLE);
                boolean bound = false;
                // optString gives an empty string for an absent key, so an absent field is handled
                // as empty text.
                String data = jo.optString(from[i]);
                // A binder that returns true takes over this view entirely; false lets the default
                // handling run.
                if (binder != null) {
                    bound = binder.bindValue(position, v, item, jo, from[i], to[i], data);
                }
                if (!bound && item instanceof TextView) {
                    // When an empty value is hidden, bound stays false, so bindView is still
                    // called for that hidden view.
                    if (hideEmptyViews && StringUtil.isEmpty(data)) {
                        item.setVisibility(View.GONE);
                    } else {
                        ((TextView) item).setText(data);
                        bound = true;
                    }
                }
                if (!bound) {
                    // Reached for views that are not TextViews and for hidden empty TextViews that
                    // no binder handled.
                    bindView(position, v, item, jo, from[i], to[i], data);
                }
            }
        }
        return v;
    }

    /**
     * Does nothing here; subclasses override it to bind views that the text fallback does not
     * cover.
     */
    protected void bindView(int position, View parent, View item, JSONObject jo, String from, int to, String data) {
        /** to be overridden **/
    }

    /**
     * Appends rows: the first non-null array is taken as it is, and later ones are copied into the
     * current array one element at a time.
     */
    public void add(JSONArray moredata) {
        if (jsonArray == null) {
            jsonArray = moredata;
            len = (jsonArray == null) ? 0 : jsonArray.length();
            notifyDataSetChanged();
        } else if (moredata != null) {
            int count = moredata.length();
            for (int i = 0; i < count; i++) {
                // optJSONObject gives null for an element that is not an object, and that null is
                // still appended and counted.
                jsonArray.put(moredata.optJSONObject(i));
            }
            // Observers are notified only when something was actually appended.
            if (count > 0) {
                len = jsonArray.length();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces the data outright; unlike add, it notifies even when the new array is null or
     * empty, and it also signals invalidation.
     */
    public void setItems(JSONArray arr) {
        this.jsonArray = arr;
        len = (jsonArray == null) ? 0 : jsonArray.length();
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    /**
     * Takes effect on the next getView; rows already on screen are not bound again.
     */
    public void setViewBinder(IJSONViewBinder binder) {
        this.binder = binder;
    }

    public void setHideEmptyViews(boolean hide) {
        hideEmptyViews = hide;
    }

}
