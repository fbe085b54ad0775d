/*
 * Lists downloads and lets the user act on them from a context menu. A CursorLoader queries the
 * download table with the selection, selection arguments and sort order taken from the fragment
 * arguments, and a DownloadsCursorAdapter shows the rows. Clicking a row asks the host
 * DownloadActivityTabs to show its details, checking that row in dual-pane mode. The context menu
 * offers pause, resume, view and delete according to the row's status, and each action reaches
 * DownloadService as an intent keyed by the row's _id. Only when the "current" argument is true
 * does the fragment, while resumed, redraw the list on each DOWNLOAD_UPDATE_UI broadcast.
 */
package com.telvonia.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telvonia.db.content.ContentManager;
import com.telvonia.download.dao.DownloadDAO;
import com.telvonia.ui.Dialogs;
import com.telvonia.util.ToastUtil;

import org.galvovo.android.easybrowser.LicenseCheck;
import org.galvovo.android.easybrowser.R;

public class DownloadListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Keys of the arguments bundle, read by onCreateLoader, onResume and onPause.
	 */
	public interface IntentArgs {
		String DOWNLOAD_SORT = "sort";
		String DOWNLOAD_CURRENT = "current";
		String DOWNLOAD_WHERE = "where";
		String DOWNLOAD_WHERE_ARGS_ARRAY = "where_args";
	}

	DownloadsCursorAdapter adapter;
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.telvonia.download.ezb.DOWNLOAD_UPDATE_UI".equals(intent.getAction())) {
				System.out.println("** NOTIFYDATASET");
				// Redraws the rows from the adapter without restarting the loader.
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.msg_no_downloads));
		adapter = new DownloadsCursorAdapter(getActivity());
		setListAdapter(adapter);
		registerForContextMenu(getListView());
		// The host activity must be a DownloadActivityTabs; any other host makes this cast throw.
		if (((DownloadActivityTabs)getActivity()).isDualPane()) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		// The loader receives the fragment arguments, which onCreateLoader reads, so they must not
		// be null.
		getLoaderManager().initLoader(0, getArguments(), this);
	}
	protected ContentManager getContentManager() {
		return DownloadApplication.get().getContentManager();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri = getContentManager().getTableUri(DownloadDAO.class);
		// Covers the columns read by the list rows, the context menu ("statuscode") and the view
		// and delete actions ("localfile").
		String[] projection = new String[] {
				"_id",
				"localfile",
				"size",
				"statuscode",
				"startedtime",
				"completedtime",
				"downloadbytes",
				"errormessage",
				"downloadurl"
		};
		// A null selection returns all rows, and a null sort uses the provider's default order.
		CursorLoader loader = new CursorLoader(getActivity(), baseUri, 
				projection,
				args.getString(IntentArgs.DOWNLOAD_WHERE), 
				args.getStringArray(IntentArgs.DOWNLOAD_WHERE_ARGS_ARRAY), 
				args.getString(IntentArgs.DOWNLOAD_SORT));
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands back the old cursor without closing it; the loader owns and closes it.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}	

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (((DownloadActivityTabs)getActivity()).isDualPane()) {
			l.setItemChecked(position, true);
		}
		((DownloadActivityTabs)getActivity()).showDetails(id);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item callbacks reach each fragment in turn; one the user cannot see returns
		// false so the visible fragment handles the item.
		if (!getUserVisibleHint())
			return false;
		
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean handled = false;
        if (item.getItemId() == R.id.menu_pause) {
			onPauseDownload(info.position);
			handled = true;
		}
		else if (item.getItemId() == R.id.menu_resume) {
			onResumeDownload(info.position);
			handled = true;
		}
        else if (item.getItemId() == R.id.menu_view_download) {
			onViewDownload(info.position);
			handled = true;
		}
		else if (item.getItemId() == R.id.menu_delete_download) {
			onDeleteDownload(info.position);
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private void onDeleteDownload(final int position) {
		Cursor c = (Cursor) adapter.getItem(position);
		// The adapter's item id is the row's _id, which the service expects.
		deleteDownload(getActivity(), c.getString(c.getColumnIndex("localfile")), adapter.getItemId(position));
	}

	/**
	 * Shared with the details screen. The item's "_id" is the row id the service expects.
	 */
	static void deleteDownload(final Context context, final String file, final long _id) {
		// After OK, deletes the local file if it exists, then asks the service to remove the
		// entry. A null file skips only the file step, and if the file step throws, the removal
		// intent is not sent.
		Dialogs.confirm(context, 
				"Delete File",
				"Press OK to delete the file and remove it from the list.",
				
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (file != null) {
								DocumentFile lfile = DocumentFileFactory.getFile(file, context);

								if (lfile.exists()) {
									 lfile.delete();
								}
							}
							Intent i = new Intent(context, DownloadService.class);
							i.setAction("REMOVE_DOWNLOAD");
							i.putExtra("id", _id);
							i.putExtra("source", "user");
							context.startService(i);
						}
						catch (Throwable t) {
							Log.d("EasyBrowser", "Failed to remove download", t);
							ToastUtil.showShort(context, R.string.msg_unable_to_delete);
						}
					}				
				});		
		
	}

	/**
	 * Takes a list position and reads "localfile" from the row at that position.
	 */
	private void onViewDownload(int position) {
		Cursor c = (Cursor) adapter.getItem(position);
		try {
			DownloadDetailsFragment.viewFile(getActivity(),
					c.getString(c.getColumnIndex("localfile")));
		}
		catch (Exception e) {
			Toast.makeText(getActivity(), R.string.msg_nothing_to_handle_file, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The parameter is a list position, not a download id.
	 */
	protected void onResumeDownload(final int download) {
		if (!DownloadApplication.get().isUnlocked()) {
			LicenseCheck.message(getActivity(), "In the unlocked version, a paused download cannot be resumed.  Press OK to overwrite this download.", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onResumeDownloadInternal(download);					
				}
				
			});
		}
		else {
			onResumeDownloadInternal(download);
		}	
	}

	private void onResumeDownloadInternal(int position) {
		// Converts the position to the row's _id through the adapter.
		long _id = adapter.getItemId(position);
        Intent i = new Intent(getActivity(), DownloadService.class);
        i.setAction("RESUME_DOWNLOAD");
        i.putExtra("id", _id);
        i.putExtra("source", "user");
        getActivity().startService(i);		
	}

	protected void onPauseDownload(int position) {
		long _id = adapter.getItemId(position);
        Intent i = new Intent(getActivity(), DownloadService.class);
        i.setAction("PAUSE_DOWNLOAD");
        i.putExtra("id", _id);
        i.putExtra("source", "user");
        getActivity().startService(i);		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.dl_downloading_context_menu, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Cursor c = (Cursor) getListAdapter().getItem(info.position);
		int status = c.getInt(c.getColumnIndex("statuscode"));
		// Unlike the details menu, pause is also offered for WAITING. View and
		// delete are always offered.
		menu.findItem(R.id.menu_pause).setVisible(status == DownloadDAO.StatusCodes.DOWNLOADING || status == DownloadDAO.StatusCodes.WAITING);
		// Resume is offered only for paused or errored rows, matching the details menu.
		menu.findItem(R.id.menu_resume).setVisible(status == DownloadDAO.StatusCodes.USER_PAUSED || status == DownloadDAO.StatusCodes.SYSTEM_PAUSED || status == DownloadDAO.StatusCodes.ERROR);
		menu.findItem(R.id.menu_delete_download).setVisible(true);
		menu.findItem(R.id.menu_view_download).setVisible(true);

	}
	public DownloadApplication getApplication() {
		return DownloadApplication.get();
	}

	@Override
	public void onPause() {
		// Registration and unregistration test the same flag, so they stay paired; the arguments
		// must not be null here.
		if (getArguments().getBoolean(IntentArgs.DOWNLOAD_CURRENT, false)) {
			getActivity().unregisterReceiver(receiver);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getArguments().getBoolean(IntentArgs.DOWNLOAD_CURRENT, false)) {
			getActivity().registerReceiver(receiver, new IntentFilter("com.telvonia.download.ezb.DOWNLOAD_UPDATE_UI"));
		}
	}
}
