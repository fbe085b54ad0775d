/*
 * Lists the rows of the activity's record type. A CursorLoader queries the ContentManager's table
 * URI, and the two field names from the arguments are mapped onto a two-line list item. Tapping a
 * row or choosing Add asks ContentActivity to open the item editor. Delete in the context menu
 * asks for confirmation and then deletes through the ContentManager. Protected hooks for
 * projection, filter, order, layout, column mapping, view binder, menus and loader id let
 * subclasses change the query and display. The row id is always read from cursor column 0.
 */
package com.telvonia.db.forms;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telvonia.common.R;
import com.telvonia.db.content.ContentManager;
import com.telvonia.ui.Dialogs;

public class ContentListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Created in onActivityCreated with no cursor; the loader callbacks swap cursors in and out.
	 */
	protected SimpleCursorAdapter adapter;

	/**
	 * Read from the arguments in onCreateView, which must run before onActivityCreated builds the
	 * adapter from getFrom. The arguments must be set, as setListFragment does.
	 */
	protected String text1;
	protected String text2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		text1 = args.getString("text1Field");
		text2 = args.getString("text2Field");
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.setEmptyText(getNoDataMessage());
	    // Flags 0 leave out auto-requery and observer registration; refreshed data arrives through
	    // the loader instead.
	    adapter = new SimpleCursorAdapter(getActivity(), getLayoutView(), null, getFrom(), getTo(), 0);
	    if(getViewBinder() != null) {
	    	adapter.setViewBinder(getViewBinder());
	    }
	    setListAdapter(adapter);
	    
	    // A long press on a row opens the menu built in onCreateContextMenu.
	    registerForContextMenu(getListView());
		
		// initLoader reuses an existing loader with this id, for example after recreation, instead
		// of starting a new query.
		getLoaderManager().initLoader(getLoaderId(), null, this);
	}	
	
	protected int getLoaderId() {
		return 0;
	}
	
	protected ContentManager getContentManager() {
		return ((ContentActivity)getActivity()).getContentManager();
	}
	
	protected Class getType() {
		return ((ContentActivity)getActivity()).getType();
	}
	
	/**
	 * Overrides must keep the row id as the first column, because showDetails and deleteItem read
	 * column 0.
	 */
	protected String[] getProjection() {
		return new String[] { "*" };
	}
	
	protected String getNoDataMessage() {
		return "Nothing to show";		
	}
	
	protected int getLayoutView() {
		return android.R.layout.simple_list_item_2;
	}
	
	/**
	 * Paired by position with getTo. A name is null when the schema had fewer than two fields.
	 */
	protected String[] getFrom() {
		return new String[] { text1, text2 };
	}
	
	protected int[] getTo() {
		return new int[] { android.R.id.text1, android.R.id.text2 };
	}
	
	protected SimpleCursorAdapter.ViewBinder getViewBinder() {
		return null;
	}

	/**
	 * With the default null filter, arguments and order, every row of the table is loaded in the
	 * provider's default order.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle loaderArgs) {
		Uri baseUri = getContentManager().getTableUri(getType());
		return new CursorLoader(getActivity(), baseUri, getProjection(), getWhere(), getWhereArgs(), getOrder());
	}
	
	protected String getOrder() {
		return null;
	}

	protected String[] getWhereArgs() {
		return null;
	}

	protected String getWhere() {
		return null;
	}

	/**
	 * Only swaps in the new cursor; the loader keeps ownership of the cursors it delivers.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}
	
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		showDetails(position);
	}
	
    /**
     * The tapped position selects the cursor row; for example, the third row is position 2, and
     * its column-0 id is passed on.
     */
    protected void showDetails(int position) {
    	// the first column of the cursor is the row id
    	Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
    	cursor.moveToPosition(position);
    	showFragmentDetails(cursor.getLong(0));
    }
    
    protected void showFragmentDetails(long uniqueRowId) {
		((ContentActivity)getActivity()).setEditFragment(uniqueRowId);
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflateOptionsMenu(menu, inflater);
	}
    
    protected void inflateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list_menu, menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if(item.getItemId() == R.id.menu_add) {
			// -1 tells setEditFragment to open an editor for a new record.
			showFragmentDetails(-1);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this call the fragment's options-menu callbacks are not invoked.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = true;
		if(item.getItemId() == R.id.menu_delete) {
			Dialogs.confirm(getActivity(), R.string.dialog_delete_title, R.string.dialog_delete_message, // title + message
					new DialogInterface.OnClickListener() { // yes
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
							// The menu info is read inside the confirmation callback, so the row
							// is the one that was long-pressed.
							AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
							deleteItem(info.position);
				        }
					});
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * A delete count above zero counts as success and shows a short toast; zero rows deleted shows
	 * a long failure toast.
	 */
	protected void deleteItem(int position) {
		Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
		cursor.moveToPosition(position);
		long _id = cursor.getLong(0);
		if(getContentManager().delete(getActivity(), getType(), _id) > 0) {
			Toast.makeText(getActivity(), R.string.dialog_delete_item_deleted, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), R.string.dialog_delete_item_not_deleted, Toast.LENGTH_LONG).show();			
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		inflateContextMenu(menu, getActivity().getMenuInflater(), v, menuInfo);		
	}

	protected void inflateContextMenu(Menu menu, MenuInflater inflater, View v, ContextMenu.ContextMenuInfo menuInfo) {
		inflater.inflate(R.menu.list_context_menu, menu);	
    }
	
	/**
	 * Helpers for subclasses that handle their own context items. The position indexes the cursor,
	 * while the id is the adapter's row id from the cursor's _id column.
	 */
	public int getContextSelectedPosition(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();			
		return info.position;
	}
	
	public long getContextSelectedId(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();			
		return info.id;
	}

}
