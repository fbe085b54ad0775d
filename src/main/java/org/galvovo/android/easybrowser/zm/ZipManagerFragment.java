/*
 * Lists the zip manager's queues and lets the user open a queue, clear it, auto-queue files into
 * it or download its contents. Rows reach one shared SimpleCursorAdapter by two routes:
 * ZipManagerCursorLoader supplies them on first display and on notifyListChanged, and ZipAsyncTask
 * results replace them after a queue-changing request. Each row's JSON object travels with the
 * cursor and decides its label, what the details pane shows and which context-menu entries appear.
 * The host must be a ZipManagerActivity that also handles download URLs, because progress, details
 * and downloads are all passed to it.
 */
package org.galvovo.android.easybrowser.zm;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvonia.json.JsonCursor;
import com.telvonia.ui.Dialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.galvovo.android.easybrowser.C;
import org.galvovo.android.easybrowser.DownloadDelegate;
import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.galvovo.android.easybrowser.EasynewsClient;
import org.galvovo.android.easybrowser.R;
import org.galvovo.android.easybrowser.util.ToastUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZipManagerFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{

	
	/**
	 * Single loader id, used by both initLoader and restartLoader, so a restart replaces the same
	 * loader rather than adding another.
	 */
	public static final int LOADER_CORE_ITEMS = 1;
	
	/**
	 * Created in onCreateView before the loader starts, so it exists by the time onLoadFinished or
	 * onLoaderReset touches it.
	 */
	SimpleCursorAdapter adapter = null;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		
		// The first load passes a null bundle and shows the progress message, while
		// notifyListChanged passes "quiet" = true and reloads without it.
		if (bundle== null || !bundle.getBoolean("quiet")) {
			getZipActivity().showProgress("Loading Queues...");
		}
		
		return new ZipManagerCursorLoader(getActivity());
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// swapCursor does not close the previous cursor, so closing stays with the loader that
		// produced it.
		adapter.swapCursor(c);
		// Progress is hidden on every load, including quiet reloads that never showed it.
		getZipActivity().hideProgress();
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(adapter);
		// Single-choice mode only in dual pane, so the row whose details are shown next to the
		// list stays highlighted.
		if (getZipActivity().isDualPane()) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		registerForContextMenu(getListView());
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	     View v = super.onCreateView(inflater, container, savedInstanceState);
		int layout = R.layout.zipmanager_item;
		// Binds the "filename" and "desc" columns to the two text views of zipmanager_item. Both
		// bindings are overridden by the ViewBinder below.
		adapter = new SimpleCursorAdapter(getActivity(), layout, null, new String[]{"filename", "desc"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

				// The label is built from the row's JSON, not the column value. For example, name
				// "Q1" with filename "a.zip" shows "Q1: a.zip", and an empty filename shows just
				// "Q1".
				if ("filename".equals(cursor.getColumnName(columnIndex))) {
					((TextView)view).setSingleLine(true);
					((TextView)view).setEllipsize(TextUtils.TruncateAt.END);

					// The cursor is expected to carry its current row's JSON object in its extras
					// under "json".
					JsonCursor.JsonHolder jh = (JsonCursor.JsonHolder) cursor.getExtras().get("json");
					JSONObject jo = jh.obj;
					String filename = jo.optString("filename");
					String q = jo.optString("name");
					if (!TextUtils.isEmpty(filename)) {
						q += ": "+filename;
					}
					((TextView)view).setText(q);
					return true;
				}
				else if ("desc".equals(cursor.getColumnName(columnIndex))) {

					// A non-null expiry is appended to the description. For example, "3 files"
					// with expires "2 days" shows "3 files - expires in 2 days".
					String expires = cursor.getString(cursor.getColumnIndex("expires"));

					if (expires == null) {
						((TextView) view).setText(cursor.getString(columnIndex));
					} else {
						((TextView) view).setText(cursor.getString(columnIndex) + " - expires in " + expires);
					}
					return true;
				}
				// Returning false lets SimpleCursorAdapter bind any other column in its default
				// way.
				return false;

			}
		});
	
	setHasOptionsMenu(true);

       // The loader starts here, after the adapter exists, so loader callbacks always have an
       // adapter to fill.
       getLoaderManager().initLoader(LOADER_CORE_ITEMS, null, this);
	   
	   return v;
    }

	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		if (getZipActivity().isDualPane()) {
            l.setItemChecked(position, true);
        }
		
		Cursor c = (Cursor) adapter.getItem(position);
		JSONObject jo = JsonCursor.getJSONObject(c);
		// A queue flagged "isempty" clears the details pane by passing null instead of opening the
		// row.
		if (!jo.optBoolean("isempty")) {
			getZipActivity().showDetails(jo);
		} else {
			getZipActivity().showDetails(null);
		}
	}
	
	public ZipManagerActivity getZipActivity() {
		return (ZipManagerActivity) getActivity();
	}
	
	
	/**
	 * Each branch reads the long-pressed row from the adapter through the context menu's position,
	 * then passes on the column that action needs.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean handled = true; 
		if (item.getItemId() == R.id.menu_clear_q) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Cursor c = (Cursor) adapter.getItem(info.position);
			clearQ(c.getString(c.getColumnIndex("qname")));
		}
		else if (item.getItemId() == R.id.menu_auto_q) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Cursor c = (Cursor) adapter.getItem(info.position);
			autoQ(c.getString(c.getColumnIndex("qname")));
		}
		
		else if (item.getItemId() == R.id.menu_download) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Cursor c = (Cursor) adapter.getItem(info.position);
			downloadItem(c, false);
		}
		
		else if (item.getItemId() == R.id.menu_download_and_unzip) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Cursor c = (Cursor) adapter.getItem(info.position);
			downloadItem(c, true);
		}
		else if (item.getItemId() == R.id.menu_download_m3u) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Cursor c = (Cursor) adapter.getItem(info.position);
			downloadM3U(c);
		}
		else if (item.getItemId() == R.id.menu_download_nzb) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Cursor c = (Cursor) adapter.getItem(info.position);
			downloadNZB(c);
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	private void downloadNZB(Cursor c) {

		String qname = c.getString(c.getColumnIndex("qname"));
		String filename = c.getString(c.getColumnIndex("filename"));

		EasynewsClient cli = EasyBrowserApp.get().getEasynewsClient();
		// The queue name goes into the GenNZB query parameter. The file is saved as
		// qname_filename.nzb, so qname "A" with filename "x" gives "A_x.nzb".
		String url = cli.prepareProtocol(EasynewsClient.url("/2.0/tools/zip-manager?GenNZB="+qname));
		String destName = qname + "_" + filename + ".nzb";
		((DownloadDelegate.HandleDownloadUrl)getActivity()).downloadSingleUrl(url, destName, false);
	}

	private void downloadM3U(Cursor c) {

		String qname = c.getString(c.getColumnIndex("qname"));
		String filename = c.getString(c.getColumnIndex("filename"));

		EasynewsClient cli = EasyBrowserApp.get().getEasynewsClient();
		// Same request path as the NZB download, but with GenText and tType=5. The file is saved
		// as qname_filename.m3u.
		String url = cli.prepareProtocol(EasynewsClient.url("/2.0/tools/zip-manager?GenText="+qname+"&tType=5"));
		String destName = qname + "_" + filename + ".m3u";
		((DownloadDelegate.HandleDownloadUrl)getActivity()).downloadSingleUrl(url, destName, false);
	}

	private void downloadItem(Cursor c, boolean unzip) {
		
		String url = c.getString(c.getColumnIndex("download_http"));
		// File.getName keeps only the text after the last '/', so a URL ending in "/files/a.zip"
		// is saved as "a.zip".
		String destName = new File(url).getName();
		((DownloadDelegate.HandleDownloadUrl)getActivity()).downloadSingleUrl(url, destName, unzip);
	}

	private void setDefaultQ(final String name) {
		
		// The task's result, the queue list the controller returns, replaces the adapter's rows
		// when it finishes.
		ZipAsyncTask task = new ZipAsyncTask(getString(R.string.msg_zm_setting_default_q)) {
			@Override
			protected JSONArray runInBackground() throws IOException {
				return ZipManagerController.setDefaultQueue(name);
			}
		};
		task.execute((Void)null);
		
	}
	
	private void clearQ(final String name) {
		
		ZipAsyncTask task = new ZipAsyncTask(getString(R.string.msg_zm_clearing_q)) {
			@Override
			protected JSONArray runInBackground() throws IOException {
				return ZipManagerController.clearQueue(name);
			}
		};
		task.execute((Void)null);
	}
	
	private void autoQ(final String q) {
		
		ZipAsyncTask task = new ZipAsyncTask(getString(R.string.msg_zm_autoq_files)) {
			@Override
			protected JSONArray runInBackground() throws IOException {
				return ZipManagerController.autoQueue(q);
			}
		};
		task.execute((Void)null);
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.zipmanager_q_context_menu, menu);
	
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Cursor c = (Cursor) adapter.getItem(info.position);
		JSONObject jo = JsonCursor.getJSONObject(c);
		
		// Clear, M3U and NZB entries appear only for non-empty queues. Download also requires a
		// qname other than "Z", auto-queue appears only for qname "Z", and download-and-unzip is
		// always hidden.
		boolean visible = !jo.optBoolean("isempty");
		
		MenuItem mi = menu.findItem(R.id.menu_clear_q);
		mi.setVisible(visible);
		
		mi = menu.findItem(R.id.menu_download);
		mi.setVisible(visible&&!"Z".equals(jo.optString("qname")));
		
		mi = menu.findItem(R.id.menu_download_and_unzip);
		mi.setVisible(false);
		
		mi = menu.findItem(R.id.menu_download_m3u);
		mi.setVisible(visible);

		mi = menu.findItem(R.id.menu_download_nzb);
		mi.setVisible(visible);

		mi = menu.findItem(R.id.menu_auto_q);
		mi.setVisible("Z".equals(jo.optString("qname")));

	}

	/**
	 * Reloads from the loader without the progress message. restartLoader drops the current
	 * loader's data and runs a new load.
	 */
	public void notifyListChanged() {
		Bundle b = new Bundle();
		b.putBoolean("quiet", true);
		getLoaderManager().restartLoader(LOADER_CORE_ITEMS, b, this);
	}

	/**
	 * An inner, non-static class, so each task reaches the fragment's adapter and activity.
	 * Subclasses supply only the blocking request in runInBackground.
	 */
	public abstract class ZipAsyncTask extends AsyncTask<Void, Void, JSONArray> {
		
		protected String message = null;
		
		public ZipAsyncTask(String message) {
			this.message = message;
		}

		/**
		 * An IOException is logged and turned into a null result, which onPostExecute reports as a
		 * connection error.
		 */
		protected JSONArray doInBackground(Void... params) {
			JSONArray array = null;
			try {
				array = runInBackground();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			return array;
		}
		
		protected abstract JSONArray runInBackground() throws IOException;
		
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
			// The user left the screen while the task ran.
			if (getActivity() == null) {
				return;
			}
			getZipActivity().hideProgress();
			// A failed request says so and leaves the list as it was.
			if (result == null) {
				ToastUtil.longMmessage(getActivity(), R.string.msg_connection_error);
				return;
			}
			// The returned array is wrapped and swapped straight into the adapter, bypassing the
			// loader. The list then shows what the server returned after the change.
			JsonCursor c = new JsonCursor(result, C.ez_zipmanager.ALL_COLUMNS);
			adapter.swapCursor(c);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request starts. Each task shows its own message,
			// which onPostExecute hides.
			getZipActivity().showProgress(message);
		}
		
	}

	

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.zipmanager_q_options_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == R.id.menu_q_clear_all) {
			// Nothing is cleared unless the user confirms. The queue names are gathered when OK is
			// pressed, not when the menu item is chosen.
			Dialogs.confirm(getZipActivity(), "Clear all Queues?", "Press OK to clear all queues",  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final List<String> qs = new ArrayList<String>();
					// Only the rows shown in the adapter are collected, here on the UI thread, and
					// empty queues or rows without JSON are skipped, so clearQueues receives
					// non-empty queue names only.
					int s = adapter.getCount();
					for (int i=0; i<s; i++) {
						Cursor c = (Cursor) adapter.getItem(i);
						JSONObject jo = JsonCursor.getJSONObject(c);
						if (jo != null) {
							if (!jo.optBoolean("isempty")) {
								qs.add(jo.optString("qname"));
							}
						}
					}
					ZipAsyncTask task = new ZipAsyncTask(getString(R.string.msg_zm_clearing_q)) {
						@Override
						protected JSONArray runInBackground() throws IOException {
							// All collected names go out in one controller call, and the single
							// result array then replaces the whole list.
							return ZipManagerController.clearQueues(qs);
						}
					};
					task.execute((Void)null);
				}
			});
		}
		
		else {
			// Items other than clear-all go to the default handling.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
}
