/*
 * Shows the details of one download and keeps them current while the screen is visible. A
 * CursorLoader fetches the row whose _id comes from the fragment arguments or the host activity's
 * intent extras, and bindView then prefers the live DownloadDAO held in DownloadService's map over
 * one built from the cursor. While resumed, a receiver re-reads that map on each
 * DOWNLOAD_UPDATE_UI broadcast and rebinds the view. The cached download and lastStatus drive the
 * options menu: a status change invalidates the menu, and onPrepareOptionsMenu shows pause,
 * resume, view and delete according to that status. Menu actions send intents to DownloadService,
 * open the file through a chooser, or go through the list screen's shared delete dialog.
 */
package com.telvonia.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.telvonia.db.content.ContentManager;
import com.telvonia.download.dao.DownloadDAO;
import com.telvonia.util.FileUtils;
import com.telvonia.util.FormatUtils;
import com.telvonia.util.ToastUtil;

import java.text.DateFormat;
import java.util.Date;

import org.galvovo.android.easybrowser.LicenseCheck;
import org.galvovo.android.easybrowser.R;

public class DownloadDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private View view;
    /**
     * Long date and long time style in the default locale, used by getFormattedDate.
     */
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
	private DownloadDAO download;
	/**
	 * Stays 0 until a row is bound; updateUI looks up the service map with this id.
	 */
	private long id =0;
	/**
	 * Starts at -1, so the first bind with any other status invalidates the options menu.
	 */
	private long lastStatus = -1;
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.telvonia.download.ezb.DOWNLOAD_UPDATE_UI".equals(intent.getAction())) {
				updateUI();
			}
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader arguments must carry "download_id"; the same value is bound as the selection
		// argument below.
		Log.i("EasyBrowser", "Loading Download Details For " + args.getLong("download_id"));
		Uri baseUri = getContentManager().getTableUri(DownloadDAO.class);
		// Selects the single row whose _id matches, with the id passed as a string argument.
		return new CursorLoader(getActivity(), baseUri, DownloadDAO.Columns.ALL_COLUMNS, "_id = ?",
			new String[] { String.valueOf(args.getLong("download_id")) }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		bindView(data);		
	}
	private void bindView(Cursor data) {
		// A null or empty cursor, including the null passed by onLoaderReset, leaves the view as
		// it was and only logs.
		if (data != null && data.getCount() != 0) {
			data.moveToFirst();
			this.id = data.getLong(data.getColumnIndex("_id"));
		    // The service's in-memory object wins over the cursor snapshot; the cursor is used
		    // only when the service has no entry for this id.
		    download = DownloadService.getDownloadFromMap(id);
            if (download == null) {
                download = DownloadApplication.get().getContentManager().createFromCursor(data, DownloadDAO.class);
            }
			bindView(download);
		}
		else {
			Log.w("EasyBrowser", "Nothing Loaded??");
		}
	}


	/**
	 * A null download leaves every field unchanged.
	 */
	private void bindView(DownloadDAO download) {
		if (download != null) {
			TextView url = (TextView)view.findViewById(R.id.download_url);
			url.setText(download.getDownloadUrl());
			TextView loc = (TextView)view.findViewById(R.id.download_location);
			loc.setText(download.getLocalFile());
			TextView dt = (TextView)view.findViewById(R.id.download_date);
			dt.setText(getFormattedDate(download.getStartedTime()));
			TextView msg = (TextView)view.findViewById(R.id.download_message);
			msg.setText(download.getErrorMessage());
			
			TextView rate = (TextView)view.findViewById(R.id.download_rate);
			rate.setText(getFormattedRate(download));
			TextView size = (TextView)view.findViewById(R.id.download_size);
			size.setText(getFormattedSize(download.getSize()));			
			TextView downloaded = (TextView)view.findViewById(R.id.download_downloaded);
			downloaded.setText(getFormattedSize(download.getDownloadBytes()));
			TextView retries = (TextView)view.findViewById(R.id.download_retry_attempts);
			retries.setText(download.getRetryCount()+"");
			TextView statusCode = (TextView)view.findViewById(R.id.download_status);
			statusCode.setText(getFormattedStatusCode(download.getStatusCode()));
			TextView resume = (TextView)view.findViewById(R.id.download_resumeable);
			// Shown as the inverse of the overwrite flag: an overwrite flag of true displays "No".
			resume.setText(getFormattedBoolean(!download.getOverwriteIfExists()));
			TextView wifiOnly = (TextView)view.findViewById(R.id.download_wifi_only);
			wifiOnly.setText(getFormattedBoolean(download.getWifiOnly()));
			TextView forced = (TextView)view.findViewById(R.id.download_forced);
			forced.setText(getFormattedBoolean(download.isForced()));
			// Only a change of status rebuilds the menu, so the frequent progress rebinds from
			// updateUI do not invalidate it each time.
			if (this.lastStatus != download.getStatusCode()) {
				lastStatus = download.getStatusCode();
				this.getActivity().supportInvalidateOptionsMenu();
			}
		}
	}


	private CharSequence getFormattedRate(DownloadDAO download) {
		int rate = download.getDownloadRate();
		// Rates of zero or below show "n/a" instead of a formatted rate.
		return rate > 0 ? FormatUtils.formatDownloadRate(rate, 1, 1001, true) : "n/a";
	}
    private CharSequence getFormattedSize(long bytes) {
		return FormatUtils.humanReadableByteCount(bytes, true);     		
	}
	private CharSequence getFormattedBoolean(boolean b) {
		return b ? "Yes" : "No";
	}


    private CharSequence getFormattedDate(long date) {
    	// A start time of 0 yields an empty string rather than the 1970 epoch date.
    	if (date == 0) 
    		return "";
    	return dateFormat.format(new Date(date));
	}

	/**
	 * Known status codes map to fixed text; any other code is shown with its number, for example
	 * 42 gives "Unknown Status: 42".
	 */
	private String getFormattedStatusCode(int sc) {
    	return 
    		sc == DownloadDAO.StatusCodes.DOWNLOADED ? "Download is Complete" :
			sc == DownloadDAO.StatusCodes.DOWNLOADING ? "Download in Progress" :
			sc == DownloadDAO.StatusCodes.ERROR ? "Download Encountered an Error (See Error Message)" :
			sc == DownloadDAO.StatusCodes.USER_PAUSED ? "Download is Paused by User" :
			sc == DownloadDAO.StatusCodes.SYSTEM_PAUSED ? "Download is Paused by System" :
			sc == DownloadDAO.StatusCodes.WAITING ? "Download hasn't Started yet" :
			("Unknown Status: " + sc);
	}

	/**
	 * Reads the live object from the service map; when the id is no longer there, the last bound
	 * data stays on screen.
	 */
	protected void updateUI() {
		DownloadDAO download = DownloadService.getDownloadFromMap(this.id);
		if (download != null) {
			// Kept, so the menu follows the live status too.
			this.download = download;
			this.bindView(download);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The cast picks the Cursor overload, which treats null as nothing loaded.
		bindView((Cursor)null);		
	}
	protected ContentManager getContentManager() {
		return DownloadApplication.get().getContentManager();
	} 

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dl_download_details, container, false);
        // Loader id 0; whichever bundle is used here must hold "download_id" for onCreateLoader.
        getLoaderManager().initLoader(0, getArguments() != null ? getArguments() : getActivity().getIntent().getExtras(), this);
        this.setHasOptionsMenu(true);
        return view;
    }
	
	@Override
	public void onPause() {
		// Paired with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listens only while resumed, so broadcasts do not rebind the view while the fragment is
		// paused.
		getActivity().registerReceiver(receiver, new IntentFilter("com.telvonia.download.ezb.DOWNLOAD_UPDATE_UI"));
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Pause only while downloading. Resume for paused or errored downloads.
		setMenuVisibility(menu, R.id.menu_pause, download != null && download.getStatusCode() == DownloadDAO.StatusCodes.DOWNLOADING);
		setMenuVisibility(menu, R.id.menu_resume, download != null && (download.getStatusCode() == DownloadDAO.StatusCodes.USER_PAUSED || 
				download.getStatusCode() == DownloadDAO.StatusCodes.SYSTEM_PAUSED || download.getStatusCode() == DownloadDAO.StatusCodes.ERROR));
		setMenuVisibility(menu, R.id.menu_delete, download != null);
		// Because && binds tighter than ||, this is visible for a video file at any status or for
		// any completed download.
		setMenuVisibility(menu, R.id.menu_view_download, download != null && FileUtils.isVideo(download.getLocalFile()) || (download != null && download.getStatusCode() == DownloadDAO.StatusCodes.DOWNLOADED));
	
		super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Items missing from the inflated menu are skipped instead of causing a NullPointerException.
	 */
	private void setMenuVisibility(Menu menu, int menuID, boolean b) {
		MenuItem mi = menu.findItem(menuID);
		if (mi != null)
			mi.setVisible(b);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.dl_details_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * A null download does nothing.
	 */
	public static void onViewDownload(Activity context, final DownloadDAO download)
	{
		if (download != null) { 
			viewFile(context, download.getLocalFile());		
		}
	}

    /**
     * Resolves the path to a DocumentFile, picks a MIME type and offers a chooser; a null path
     * does nothing, and any exception, such as no app to handle the intent, shows a toast instead.
     */
    public static void viewFile(Activity context, String locFile)
    {
        if (locFile != null) {
            try {
                DocumentFile file = DocumentFileFactory.getFile(locFile, context);
                String ext = org.galvovo.android.easybrowser.util.FileUtils.getExt(file.getName());
                // This first lookup only feeds the log line below; the type actually used is
                // chosen after it.
                String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                Log.d("EasyBrowser", "MimeType: " + mt + " for " + ext + "; " + locFile);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // new task plus read, write and persistable uri grants
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The checks run on the full path in the order video, image, audio, so the first
                // match sets a wildcard type; other files fall back to the extension lookup.
                if (org.galvovo.android.easybrowser.util.FileUtils.isVideo(locFile)) {
                    mt = "video/*";
                }
                else if (org.galvovo.android.easybrowser.util.FileUtils.isImage(locFile)) {
                    mt = "image/*";
                }
                else if (org.galvovo.android.easybrowser.util.FileUtils.isAudio(locFile)) {
                    mt = "audio/*";
                }
                else {
                    mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                }
                Log.d("EasyBrowser", "MimeType: " + mt + " for " + ext + "; " + locFile);
                intent.setDataAndType(file.getUri(), mt);
                context.startActivity(Intent.createChooser(intent, "Select Player"));
            } catch (Exception e) {
                ToastUtil.toast(context, R.string.msg_nothing_to_handle_file, Toast.LENGTH_LONG);
            }
        }
    }
	/**
	 * Without the unlock, resuming only happens after the user confirms in the LicenseCheck
	 * dialog; otherwise it is sent at once.
	 */
	protected void onResumeDownload(final DownloadDAO download) {
		if (!DownloadApplication.get().isUnlocked()) {
			LicenseCheck.message(getActivity(), "In the unlocked version, a paused download cannot be resumed.  Press OK to overwrite this download.", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					_onResumeDownload(download);					
				}
				
			});
		}
		else {
			_onResumeDownload(download);
		}
	}

	/**
	 * Sends RESUME_DOWNLOAD with the row id and source "user"; the service performs the resume.
	 */
	private void _onResumeDownload(DownloadDAO download) {
		long _id = download.getId();
        Intent i = new Intent(getActivity(), DownloadService.class);
        i.setAction("RESUME_DOWNLOAD");
        i.putExtra("id", _id);
        i.putExtra("source", "user");
        getActivity().startService(i);		
	}

	/**
	 * Same intent shape as resume, with PAUSE_DOWNLOAD as the action.
	 */
	protected void onPauseDownload(final DownloadDAO download) {
		long _id = download.getId();
        Intent i = new Intent(getActivity(), DownloadService.class);
        i.setAction("PAUSE_DOWNLOAD");
        i.putExtra("id", _id);
        i.putExtra("source", "user");
        getActivity().startService(i);		
	}
	/**
	 * Handled items return true; anything else is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.menu_pause) {
			onPauseDownload(download);
		}
		else if (item.getItemId() == R.id.menu_resume) {
			onResumeDownload(download);
		}
		else if (item.getItemId() == R.id.menu_view_download)
		{
			onViewDownload(getActivity(), download);
		}
		else if (item.getItemId() == R.id.menu_delete)
		{
			// Deletion goes through the list screen's shared confirm dialog, which removes both
			// the file and the entry.
			DownloadListFragment.deleteDownload(getActivity(), download.getLocalFile(), download.getId());
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
