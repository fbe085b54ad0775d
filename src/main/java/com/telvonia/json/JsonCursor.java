package com.telvonia.json;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A read-only Cursor over a JSONArray of objects. Each column is read from the current row's
 * object when asked for, so changes to the objects show at once. A row without "_id" gets its
 * index as the id. A null array gives an empty cursor.
 */
public class JsonCursor extends AbstractCursor {

	/**
	 * Carries the current row's object through getExtras() under "json".
	 */
	public static class JsonHolder implements Serializable {
		private static final long serialVersionUID = 1L;
		public final transient JSONObject obj;

		public JsonHolder(JSONObject obj) {
			this.obj = obj;
		}
	}

	private final JSONArray data;
	private final String[] columns;

	public JsonCursor(JSONArray data, String[] columns) {
		this.data = data != null ? data : new JSONArray();
		this.columns = columns;
	}

	/**
	 * The whole object of the cursor's current row, or null when the cursor is not a JsonCursor
	 * on a row.
	 */
	public static JSONObject getJSONObject(Cursor c) {
		if (c instanceof JsonCursor) {
			return ((JsonCursor) c).current();
		}
		return null;
	}

	private JSONObject current() {
		int pos = getPosition();
		if (pos < 0 || pos >= data.length()) {
			return null;
		}
		return data.optJSONObject(pos);
	}

	private Object value(int column) {
		String name = columns[column];
		JSONObject row = current();
		Object v = row != null ? row.opt(name) : null;
		if (v == null && "_id".equals(name)) {
			return getPosition();
		}
		return v == JSONObject.NULL ? null : v;
	}

	@Override
	public Bundle getExtras() {
		Bundle b = new Bundle();
		b.putSerializable("json", new JsonHolder(current()));
		return b;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public String[] getColumnNames() {
		return columns;
	}

	@Override
	public String getString(int column) {
		Object v = value(column);
		return v != null ? v.toString() : null;
	}

	@Override
	public short getShort(int column) {
		return (short) getLong(column);
	}

	@Override
	public int getInt(int column) {
		return (int) getLong(column);
	}

	@Override
	public long getLong(int column) {
		Object v = value(column);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			return v != null ? Long.parseLong(v.toString()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public float getFloat(int column) {
		return (float) getDouble(column);
	}

	@Override
	public double getDouble(int column) {
		Object v = value(column);
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		try {
			return v != null ? Double.parseDouble(v.toString()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public boolean isNull(int column) {
		return value(column) == null;
	}
}
