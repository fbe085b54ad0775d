/*
 * Loads the user's favorites in the background from the client's user info. It turns them into a
 * cursor with one row per category, and each row carries that category's groups as a nested array.
 */
package org.galvovo.android.easybrowser.fav;

import android.content.Context;
import android.database.Cursor;

import com.telvonia.json.JsonCursor;
import com.telvonia.json.JsonCursorLoader;

import java.util.Iterator;

import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesCursorLoader extends JsonCursorLoader {

	public FavoritesCursorLoader(Context context) {
		super(context);
	}

	/**
	 * Builds the rows from the "favs" object; e.g. {"tv":["a.b"]} becomes
	 * [{"cat":"tv","groups":[{"group":"a.b"}]}]. Missing user info, a missing "favs" object or any
	 * exception yields an empty array, so the loader never returns null.
	 */
	private JSONArray loadData() {
		JSONArray arr=null;
		try {
			JSONObject jo = EasyBrowserApp.get().getEasynewsClient().getUserInfo();
			if ( jo==null ) {
				arr = new JSONArray();
			} else {
				JSONObject favs = jo.optJSONObject("favs");
				if ( favs == null ) {
					arr = new JSONArray();
				} else {
					arr = new JSONArray();
					Iterator<String> keys = favs.keys();
					while ( keys.hasNext() ) {
						String cat = keys.next();
						JSONObject row = new JSONObject();
						row.put("cat", cat);
						arr.put(row);

						// A category whose value is not an array still gets a row, with an empty
						// groups list.
						JSONArray groups = favs.optJSONArray(cat);
						JSONArray groupsRows = new JSONArray();
						if ( groups!=null ) {
							for ( int i=0; i < groups.length(); i++ ) {
								JSONObject groupRow = new JSONObject();
								groupRow.put("group",groups.getString(i));
								groupsRows.put( groupRow);
							}
						}
						
						row.put("groups", groupsRows);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			arr = new JSONArray();
		}
		return arr;
	}
	
	@Override
	public Cursor loadInBackground() {
		JSONArray arr = loadData();
		return new JsonCursor(arr, new String[] {"_id", "cat"});
	}

}
