package org.galvovo.android.easybrowser.fav;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorTreeAdapter;

import com.telvonia.json.JsonCursor;

/**
 * Two-level list over a JsonCursor: each parent row's array under childKey becomes the children,
 * with childColumns as their columns.
 */
public class JsonCursorTreeAdapter extends SimpleCursorTreeAdapter {
	private final String childKey;
	private final String[] childColumns;

	public JsonCursorTreeAdapter(Context context, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo,
			int childLayout, String[] childFrom, int[] childTo, String childKey, String[] childColumns) {
		super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		this.childKey = childKey;
		this.childColumns = childColumns;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		return new JsonCursor(JsonCursor.getJSONObject(groupCursor).optJSONArray(childKey), childColumns);
	}
}
