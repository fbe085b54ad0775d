/*
 * Shows favorites as an expandable list, with categories as parents and their groups as children.
 * onCreateView inflates the list, shows a progress indicator and starts loader 0. onLoadFinished
 * then builds the tree adapter from the cursor, attaches it and hides the progress. Tapping a
 * child opens the search screen for that group.
 */
package org.galvovo.android.easybrowser.fav;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import org.galvovo.android.easybrowser.R;
import org.galvovo.android.easybrowser.SearchActivity;
import org.galvovo.android.easybrowser.ui.HasProgressAdapter;
import org.json.JSONArray;

public class FavoritesListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private ExpandableListView listView;
	/**
	 * Null until the first load finishes; the child click listener reads it, which works because
	 * children only appear once an adapter is set.
	 */
	private JsonCursorTreeAdapter adapter;
    private HasProgressAdapter progress = null;
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void updateUI(JSONArray result) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (ExpandableListView)inflater.inflate(R.layout.fav_list, container, false);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				Intent i = new Intent(getActivity(), SearchActivity.class);
				i.setAction("org.galvovo.android.easybrowser.SEARCH");
				// Child rows come from the parent row's "groups" array and are exposed as a cursor
				// with "_id" and "group" columns.
				Cursor c = adapter.getChild(groupPosition, childPosition);
				String group = c.getString(c.getColumnIndex("group")); 
				// The group name is passed to the search screen as the "ns" extra under the search
				// action.
				i.putExtra("ns", group);
				startActivity(i);
				return true;
			}
		});
		progress = new HasProgressAdapter(getActivity());
		progress.showProgress("Loading Favorites");
		// The progress object must exist before this call, because onLoadFinished hides it and can
		// run right away if the loader already holds data.
		getLoaderManager().initLoader(0, null, this);
		return listView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new FavoritesCursorLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each load builds a fresh adapter. Parent rows bind "cat" and child rows bind "group" to
		// text1 of the same platform layout, and "groups" names the column holding each row's
		// child array.
		adapter = new JsonCursorTreeAdapter(
				getActivity(), 
				cursor, 
				android.R.layout.simple_expandable_list_item_1, 
				new String[] { "cat" }, 
				new int[] { android.R.id.text1 }, 
				android.R.layout.simple_expandable_list_item_1, 
				new String[] { "group" }, 
				new int[] { android.R.id.text1 }, 
				"groups", new String[] { "_id", "group" });
		listView.setAdapter(adapter);
		progress.hideProgress();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
}
