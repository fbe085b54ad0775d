/*
 * Lists rows of the host activity's type. A CursorLoader reads the type's table URI, and a
 * SimpleCursorAdapter shows the two fields named in the arguments. Clicking a row or the add menu
 * item asks the host to open the edit fragment, passing -1 for a new item. The delete context item
 * asks for confirmation and then deletes by row id. The protected getters for layout, columns,
 * projection, selection, order and view binder are hooks that subclasses override. Row ids are
 * read from column 0 of the cursor, so the first projected column has to hold the row id.
 */
package com.telvonia.compat.db.forms;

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

public class AppCompatContentListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	 
	 protected String text1;
	 protected String text2;
	 protected SimpleCursorAdapter adapter;
	 
	 @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		Bundle args = getArguments();
		// setListFragment supplies both keys. This line calls getString on the result of
		// getArguments without a null check, so the fragment needs an arguments Bundle.
		text1 = args.getString("text1Field");
		text2 = args.getString("text2Field");
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		
		protected String getNoDataMessage() {
			return "Nothing to show";
		}
		
		protected int getLayoutView() {
			return android.R.layout.simple_list_item_2;
		}
		
		protected String[] getFrom() {
			return new String[] {text1,text2};
		}
		
		protected int[] getTo() {
			return new int[] {android.R.id.text1, android.R.id.text2};
		}
		
		protected SimpleCursorAdapter.ViewBinder getViewBinder() {
			return null;
		}
		
		 @Override
		    public void onActivityCreated(Bundle savedInstanceState) {
		        super.onActivityCreated(savedInstanceState);

		        setEmptyText(getNoDataMessage());

		        // Create an empty adapter we will use to display the loaded data.
		        adapter = new SimpleCursorAdapter(getActivity(),
		                getLayoutView(), null,
		                getFrom(),
		                getTo(), 0);

		        // A subclass can return a binder to format columns. The default null keeps the
		        // adapter's plain text binding.
		        if (getViewBinder() != null) {
		    		adapter.setViewBinder(getViewBinder());
		    	}
		        setListAdapter(adapter);
		        // Registers the list for long-press context menus, which onCreateContextMenu fills
		        // from list_context_menu.
		        registerForContextMenu(getListView());

		        // Prepare the loader.  Either re-connect with an existing one,
		        // or start a new one.
		        getLoaderManager().initLoader(getLoaderId(), null, this);
		    }
		 
		 /**
		  * Override this when several loaders share one LoaderManager, so their ids stay distinct.
		  */
		 protected int getLoaderId() {
			 return 0;
		 }
		 
		 protected ContentManager getContentManager() {
				return ((AppCompatContentActivity)getActivity()).getContentManager();
		 }
			
		protected Class getType() {
			return ((AppCompatContentActivity)getActivity()).getType();
		}
		
		/**
		 * Override if needed
		 */
		protected String [] getProjection() {
			// Selects all columns. A CursorAdapter needs an _id column, and showDetails and
			// deleteItem read column 0.
			return new String[] { "*" };
		}
		
		 @Override
		    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		        // This is called when a new Loader needs to be created.
		        // The ID is not used; the base URI is the table URI of the type.
				
		        Uri baseUri = getContentManager().getTableUri(getType());

		        // Now create and return a CursorLoader that will take care of
		        // creating a Cursor for the data being displayed.
		        return new CursorLoader(getActivity(), baseUri,
		        		getProjection(), getWhere(), getWhereArgs(),
		        		getOrder());
		    }
		 
		 /**
		  * A null selection and a null order load every row in the provider's default order.
		  */
		 protected String getOrder() { return null; }
		 protected String [] getWhereArgs() { return null; }
		 protected String getWhere() { return null; }
		 
		 @Override
		    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		        // Swap the new cursor in.  (The framework will take care of closing the
		        // old cursor once we return.)
		        adapter.swapCursor(data);
		 }
		 
		 @Override
		    public void onLoaderReset(Loader<Cursor> loader) {
		        // This is called when the last Cursor provided to onLoadFinished()
		        // above is about to be closed.  We need to make sure we are no
		        // longer using it.
		        adapter.swapCursor(null);
		}
		 
		 @Override
			public void onListItemClick(ListView l, View v, int position, long id) {
				showDetails(position);
			}

			protected void showDetails(int position) {
				// The cursor position matches the list position because the adapter shows the
				// cursor rows in order. For example, clicking the third row moves to position 2
				// and reads that row's id.
				Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
				// Row id of the clicked item is in the first column
				cursor.moveToPosition(position);
				long id = cursor.getLong(0);
				showFragmentDetails(id);	
			}
			
			protected void showFragmentDetails(long uniqueRowId) {
				((AppCompatContentActivity)getActivity()).setEditFragment(uniqueRowId);
			}
			
			@Override
			public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
				super.onCreateOptionsMenu(menu, inflater);
				inflateOptionsMenu(menu,inflater);
			}
			
			protected void inflateOptionsMenu(Menu menu, MenuInflater inflater) {
				inflater.inflate(R.menu.list_menu, menu);
			}
			
			@Override
			public boolean onOptionsItemSelected(MenuItem item) {
				boolean processed = false;
				
				if (item.getItemId() == R.id.menu_add) {
					// -1 tells the activity to open an empty item fragment for a new object.
					showFragmentDetails(-1);
					processed = true;
				}
				else {
					processed = super.onOptionsItemSelected(item);
				}
				
				return processed;
				
			}

		 @Override
			public void onCreate(Bundle savedInstanceState) {
				// Turns on this fragment's options menu, so onCreateOptionsMenu adds the list menu
				// items.
				setHasOptionsMenu(true);
				super.onCreate(savedInstanceState);
			}

			@Override
			public void onResume() {
				super.onResume();
			}
			
			@Override
			public boolean onContextItemSelected(final MenuItem item) {
				boolean processed = false;
				
				if (item.getItemId() == R.id.menu_delete) {
					// The deletion runs only inside the dialog's click listener, after the user
					// confirms.
					Dialogs.confirm(getActivity(), 
							R.string.dialog_delete_title, 
							R.string.dialog_delete_message, 
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							 // item is final so that the listener can read its context info after
							 // the dialog closes. The position, not the id, goes to deleteItem.
							 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
							 deleteItem(info.position);
							
						}
					});
					processed = true;
				}
				else {
					processed = super.onContextItemSelected(item);
				}
				
				return processed;
			}
			
			/**
			 * Helpers for subclasses' own context items. info.id is the adapter's id for the
			 * pressed row.
			 */
			public int getContextSelectedPosition(MenuItem item) {
				 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				 return info.position;
			}
			
			public long getContextSelectedId(MenuItem item) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				 return info.id;
			}
			
			protected void deleteItem(int position) {
				Cursor cursor = ((SimpleCursorAdapter)getListAdapter()).getCursor();
				cursor.moveToPosition(position);
				long _id = cursor.getLong(0);

				// A delete count above zero counts as success. Zero shows the not-deleted message
				// instead.
				if (getContentManager().delete(getActivity(),getType(), _id) > 0) {
					Toast.makeText(getActivity(), R.string.dialog_delete_item_deleted, Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(getActivity(), R.string.dialog_delete_item_not_deleted, Toast.LENGTH_LONG).show();
				}
			}	
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				super.onCreateContextMenu(menu, v, menuInfo);
				inflateContextMenu(menu, getActivity().getMenuInflater(), v, menuInfo);
			}
			
			protected void inflateContextMenu(Menu menu, MenuInflater inflater, View v, ContextMenu.ContextMenuInfo menuInfo) {
				inflater.inflate(R.menu.list_context_menu, menu);
			}
}
