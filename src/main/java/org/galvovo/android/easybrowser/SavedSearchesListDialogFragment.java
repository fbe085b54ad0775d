/*
 * Shows the saved searches in a list with a cancel button, a refresh button and a long-press menu.
 * Rows first come from the local table. Refresh fetches rows through the application, adds them to
 * that table, saves it and rebinds the list. Delete and the auto search toggle edit the table row
 * at the pressed list position, save the table and rebind, so list positions and table row order
 * must stay the same. setData is the one place that builds the adapter, showing each row's label
 * and, for flagged rows, an auto search note.
 */
package org.galvovo.android.easybrowser;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.galvovo.android.easybrowser.util.IJSONViewBinder;
import org.galvovo.android.easybrowser.util.JSONAdapter;
import org.galvovo.android.easybrowser.util.JSONTable;
import org.galvovo.android.easybrowser.util.ToastUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the saved searches from the local table. Picking one passes its URL and auto_search flag
 * to the selector and closes the dialog. Only the one-argument constructor sets the selector; the
 * no-argument one, which the system uses to recreate the dialog, leaves it null, and such a dialog
 * closes itself.
 */
@SuppressLint("ValidFragment")
public class SavedSearchesListDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
		
	private OnSearchSelected selector;
	private ListView listview = null;
	private View emptyView = null;
	private JSONArray data;
	/**
	 * Created in onActivityCreated; refresh and the context menu actions use it, so they rely on
	 * that method having run first.
	 */
	private JSONTable db;
	
	public SavedSearchesListDialogFragment() { }
	
	@SuppressLint("ValidFragment")
	public SavedSearchesListDialogFragment(OnSearchSelected selector) { 
		this.selector = selector;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.saved_searches_listview, container, false);
		listview = (ListView) view.findViewById(android.R.id.list);
		// Attached below the list here. It becomes the list's empty view in onActivityCreated.
		emptyView = inflater.inflate(R.layout.empty_saved_searches_view, container, false);
		((ViewGroup) view).addView(emptyView, 1);
		Button b = (Button)view.findViewById(R.id.cancel);
		b.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				SavedSearchesListDialogFragment.this.dismiss();
			}
		});
		b = (Button)view.findViewById(R.id.refresh);
		b.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				refreshSavedSearches();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
		if (selector == null) {
			dismiss();
			return;
		}
		getDialog().setTitle(R.string.title_saved_searches);
		listview.setOnItemClickListener(this);
		registerForContextMenu(listview);
		listview.setOnCreateContextMenuListener(this);
		listview.setEmptyView(emptyView);
		// Same table name and key that the save dialog writes, so searches saved there appear
		// here.
		db = new JSONTable("saved_searches", "label");
		getSavedSearches();
	}
	
	private void getSavedSearches() { 
		setData(db.load());
	}

	protected void setData(JSONArray reply) {
		data = reply;
		try { 
			JSONAdapter ja = new JSONAdapter(getActivity(), data, android.R.layout.simple_list_item_2, 
					new String[] { "label", "auto_search" }, new int[] { android.R.id.text1, android.R.id.text2 });
			ja.setViewBinder(new IJSONViewBinder() { 
				@Override
				public boolean bindValue(int position, View parent, View item, JSONObject jo, String fromField, int toField, String fieldValue) {
					boolean handled = false;
					// Only auto_search gets custom text: true shows the auto search note, while
					// false or missing shows nothing. Every other field returns false.
					if("auto_search".equals(fromField)) {
						TextView tv = (TextView)item;
						boolean b = jo.optBoolean(fromField, false);
						if(b) tv.setText(getString(R.string.msg_auto_search));
						else tv.setText("");
						handled = true;
					}
					return handled;
				}
			});
			listview.setAdapter(ja);
		} catch (Throwable e) {
			// Reached when building the adapter fails; the previous adapter stays on the list.
			ToastUtil.longMmessage(getActivity(), R.string.msg_failed_to_show_saved_searches);
		}
	}

	private void refreshSavedSearches() {
		((EasyBrowserApp)getActivity().getApplication()).getSavedSearches(getActivity(), new AsyncReply<JSONArray>() {
			@Override
			public void onError(Throwable t) {
				Log.w("EasyBrowser", "get saved searches failed", t);
				ToastUtil.longMmessage(getActivity(), R.string.msg_failed_to_get_saved_searches);
			}

			@Override
			public void onSuccess(JSONArray reply) {
				// A null reply is reported like a failed request, and an empty array leaves both
				// the list and the table untouched.
				if(reply == null) { 
					onError(new Exception("No reply"));
				} else { 
					if(reply.length() == 0) {
						ToastUtil.longMmessage(getActivity(), R.string.msg_no_saved_searches);
					} else {
						db.addRows(reply);
						db.save();
						// The rebind is posted to the list view so the adapter is replaced on the
						// UI thread, whichever thread delivers the reply.
						listview.post(new Runnable() {
							@Override
							public void run() {
								setData(db.getRows());
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> list, View v, int position, long id) {
		JSONObject jo = (JSONObject) list.getAdapter().getItem(position);
		// A row without a url yields an empty string, and the flag defaults to false.
		String url = jo.optString("url");
		this.selector.onSearchSelected(url, jo.optBoolean("auto_search", false));
		dismiss();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.menu_savedsearches_options);
		// Delete is added to every menu, and its click goes straight to onContextItemSelected.
		MenuItem mi = menu.add(0, R.id.menu_delete, 0, R.string.menu_delete_search).setIcon(android.R.drawable.ic_menu_delete);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onContextItemSelected(item);
			}
		});
		
		// only offer the auto search toggle for list item menus
		AdapterView.AdapterContextMenuInfo info;
		try {
			// A null menuInfo casts without error, so only a menuInfo of another type skips the
			// toggle item.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
							
		} catch (ClassCastException e) {
			Log.e("EasyBrowser","bad menuInfo", e);
			return;
		}
		
		try { 
			mi = menu.add(0, R.id.menu_toggle_auto_search, 1, R.string.menu_toggle_auto_search);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onContextItemSelected(item);
				}
			});
		} catch (Throwable t) { 
			t.printStackTrace();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("EasyBrowser","bad menuInfo", e);
			return false;
		}

		boolean handled = true;
		if(item.getItemId() == R.id.menu_delete) { 
			Log.i("EasyBrowser", "Deleting Search: " + info.position);
			// The list position is used as the table row index. This holds because the adapter is
			// always built from the table's rows, in the same order.
			db.deleteRow(info.position);
			db.save();
			setData(db.getRows());
		} else if(item.getItemId() == R.id.menu_toggle_auto_search) { 
			try {
				Log.i("EasyBrowser", "Toggle Auto Search: " + info.position);
				JSONObject o = db.getRows().optJSONObject(info.position);
				if(o != null) { 
					// Flips the flag, with a missing value counting as false, then saves and
					// rebinds.
					o.put("auto_search", !o.optBoolean("auto_search", false));
					db.save();
					setData(db.getRows());
				}
			} catch (Throwable t) { 
				t.printStackTrace();
			}
		} else { 
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	public static interface OnSearchSelected { 
		/**
		 * value is the saved row's url and automate is its auto_search flag, as passed by
		 * onItemClick.
		 */
		void onSearchSelected(String value, boolean automate);
	}
}
