/*
 * A started Android service that adds, pauses, resumes and removes downloads in response to intent
 * actions, storing each download's state through the ContentManager. Queued or running downloads
 * are held as DownloadTasks in a static map keyed by download id and run on a static fixed-size
 * thread pool, so both are shared across service instances. Tasks report back through the
 * IDownloadController callbacks, which write the new status and drop finished or failed entries
 * from the map. When the map empties, a no-more-downloads broadcast goes out and the service stops
 * itself.
 */
package com.telvonia.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.widget.Toast;

import com.telvonia.db.content.ContentManager;
import com.telvonia.db.dao.DAOManager;
import com.telvonia.download.dao.DownloadDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.galvovo.android.easybrowser.R;

public class DownloadService extends Service implements IDownloadController
{
	/**
	 * Sent after every add and when a status query finds entries in the map.
	 */
	public static final String BROADCAST_DOWNLOAD_STARTINGS = "com.telvonia.download.ezb.DOWNLOAD_STARTING";
	public static final String BROADCAST_DOWNLOAD_UPDATE_UI = "com.telvonia.download.ezb.DOWNLOAD_UPDATE_UI";
	/**
	 * Sent when the map empties, on destroy, and when a status query finds no entries.
	 */
	public static final String BROADCAST_NO_MORE_DOWNLOADS = "com.telvonia.download.ezb.NO_MORE_DOWNLOADS";
	
	/**
	 * Entries are added by addDownload and removed by cleanUpList, which the task callbacks also
	 * reach; the map's size decides whether the service stops.
	 */
	private static Map<Long, DownloadTask> currentDownloads = new HashMap<Long, DownloadTask>();
	
	private static DownloadProviderFactory downloadFactory = new DownloadProviderFactory();
	/**
	 * Null until onCreate first calls onReconfigure.
	 */
	private static ExecutorService downloadThreads = null;
	
	public DownloadService()
	{
		super();
		
		Log.i("EasyBrowser", "New Download Service");
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; callers talk to the service only through startService intents.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Log.i("EasyBrowser", "Download Service is created");
		
		// A null intent means no override, so the first pool takes its size from settings.
		onReconfigure(null);
	}
	
	/**
	 * Replaces the pool. shutdownNow interrupts running tasks; queued ones move to the new pool. The thread
	 * count comes from the intent extra if present, else from settings. It must be at least 1,
	 * because newFixedThreadPool rejects zero or less.
	 */
	public void onReconfigure(Intent args)
	{
		// Tasks still queued in the old pool move to the new one.
		List<Runnable> queued = new ArrayList<Runnable>();
		if ( downloadThreads != null )
		{
			try
			{
				queued = downloadThreads.shutdownNow();
			}
			catch ( Throwable t )
			{
				Log.d("EasyBrowser", "Problem shutting down download threads", t);
			}
		}
		
		int tasks = DownloadApplication.get().getDownloadTasks();
		
		if ( args != null )
		{
			tasks = args.getIntExtra(IntentArgs.RECONFIGURE_THREADS, tasks);
		}
		
		Log.i("EasyBrowser", "Download Service is being configured with " + tasks + " threads.");
		
		// Example: settings say 2 and the intent extra says 4, so the new pool has 4 threads, and
		// the tasks still queued in the old pool are resubmitted in their queued order.
		downloadThreads = Executors.newFixedThreadPool(tasks);
		for ( Runnable r : queued )
		{
			downloadThreads.execute(r);
		}
	}
	
	@Override
	public void onDestroy()
	{
		Log.i("EasyBrowser", "Download Service is being shutdown");
		
		// Uses the system source; a queued task is only flagged so that run returns at once, while
		// a running task's provider is told to cancel.
		for (DownloadTask task : currentDownloads.values())
		{
			task.cancel(IntentArgs.SOURCE_SYSTEM);
		}
		
		sendBroadcast(new Intent(BROADCAST_NO_MORE_DOWNLOADS));
		
		// Cancel does not remove entries, so the static map is cleared here, or the next service
		// instance would still see them.
		currentDownloads.clear();
		
		// The next onCreate builds a new pool through onReconfigure.
		downloadThreads.shutdownNow();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int start;
		// With no intent there is no action to run, so the superclass's default start mode is
		// returned instead of START_NOT_STICKY.
		if ( intent == null )
		{
			Log.e("EasyBrowser", "WTF What is calling our service?", new Exception("WTF What is calling our service??"));
			start = super.onStartCommand(intent, flags, startId);
		}
		else
		{
			Log.i("EasyBrowser", "** GOT A SERVICE CALL: " + intent.getAction() + " source: " + intent.getStringExtra(IntentArgs.SOURCE));

			String action = intent.getAction();
			String source = intent.getStringExtra(IntentArgs.SOURCE);

			// Actions are matched exactly; an unknown or null action does nothing but still
			// reaches the stop check below.
			if ( IntentArgs.ACTION_ADD.equals(action) )
			{
				addDownload(getDownloadFromIntent(intent), source);
			}
			else if ( IntentArgs.ACTION_PAUSE.equals(action) )
			{
				pauseDownload(intent, source);
			}
			else if ( IntentArgs.ACTION_RECONFIGURE.equals(action) )
			{
				onReconfigure(intent);
			}
			else if ( IntentArgs.ACTION_RESUME.equals(action) )
			{
				resumeDownload(intent, source);
			}
			else if ( IntentArgs.ACTION_REMOVE.equals(action) )
			{
				removeDownload(intent, source);
			}
			else if ( IntentArgs.ACTION_PAUSE_ALL.equals(action) )
			{
				pauseAllDownloads(source);
			}
			else if ( IntentArgs.ACTION_RESUME_ALL.equals(action) )
			{
				resumeAllDownloads(source);
			}
			else if ( IntentArgs.ACTION_CLEAR_ALL_COMPLETED.equals(action) )
			{
				removeCompletedDownloads(source);
			}
			else if ( IntentArgs.ACTION_CLEAR_ALL_ERROR.equals(action) )
			{
				removeErrorDownloads(source);
			}
			else if ( IntentArgs.ACTION_CLEAR_ALL_PAUSED.equals(action) )
			{
				removePausedDownloads(source);
			}
			else if ( IntentArgs.ACTION_QUERY_STATUS.equals(action) )
			{
				if ( currentDownloads.size() > 0 )
				{
					Log.i("EasyBrowser", "DownloadService: Sending broadcast that we have downloads: " + currentDownloads.size());
					sendBroadcast(new Intent(BROADCAST_DOWNLOAD_STARTINGS));
				}
				else
				{
					Log.i("EasyBrowser", "DownloadService: Nothing downloading: " + currentDownloads.size());
					sendBroadcast(new Intent(BROADCAST_NO_MORE_DOWNLOADS));
				}
			}
			
			// Every command ends with this check, so a reconfigure, clear or pause that leaves the
			// map empty also stops the service.
			if ( currentDownloads.size() == 0 )
			{
				stopSelf();
			}
			
			// Not sticky: if the process is killed, the system does not restart the service on its
			// own.
			start = START_NOT_STICKY;
		}
		
		return start;
	}

	/**
	 * Deletes rows only; unlike removeDownload, local files are kept and the task map is left
	 * alone.
	 */
	private void removeErrorDownloads(String source)
	{
		// ERROR is the status DownloadTask sets on an internal failure.
		getContentManager().deleteWhere(this, DownloadDAO.class, "statuscode = ?", String.valueOf(DownloadDAO.StatusCodes.ERROR));
	}
	
	private void removePausedDownloads(String source)
	{
		// USER_PAUSED and SYSTEM_PAUSED, as pauseDownload writes them.
		getContentManager().deleteWhere(this, DownloadDAO.class, "statuscode in (?,?)", String.valueOf(DownloadDAO.StatusCodes.USER_PAUSED),String.valueOf(DownloadDAO.StatusCodes.SYSTEM_PAUSED));
	}

	private void removeCompletedDownloads(String source)
	{
		Log.i("EasyBrowser", "REMOVING Completed downloads");
		// Only rows are deleted; the finished files stay on disk.
		getContentManager().deleteWhere(this, DownloadDAO.class, "statuscode = ?", String.valueOf(DownloadDAO.StatusCodes.DOWNLOADED));
	}
	
	private void resumeAllDownloads(String source)
	{
		// While locked, the request is only logged.
		if ( !DownloadApplication.get().isUnlocked() )
		{
			Log.w("EasyBrowser", "NotUnlocked: Ignoring Request for Resume All Downloads");
		}
		else
		{
			Log.i("EasyBrowser", "RESUME ALL Downloads");

			Cursor c;
			
			if ( isUserSource(source) )
			{
				// if the user chose to resume from the UI and not a Network type action, then include paused problem (shouldn't be in list) and errors 
				c = getContentManager().queryWhere(this, DownloadDAO.class, "statuscode in (?,?,?,?)", String.valueOf(DownloadDAO.StatusCodes.SYSTEM_PAUSED), String.valueOf(DownloadDAO.StatusCodes.USER_PAUSED), String.valueOf(DownloadDAO.StatusCodes.WAITING), String.valueOf(DownloadDAO.StatusCodes.ERROR));
			}
			else
			{
				// Non-user sources resume only system-paused rows. A user pause stays paused
				// until the user acts.
				c = getContentManager().queryWhere(this, DownloadDAO.class, "statuscode in (?)", String.valueOf(DownloadDAO.StatusCodes.SYSTEM_PAUSED));
			}
			
			// Each row goes through addDownload, which resets status and error and may pause it
			// again if no network is available. A row whose task is already queued keeps it.
			if ( c != null && c.moveToFirst() )
			{
				do
				{
					DownloadDAO download = getContentManager().createFromCursor(c, DownloadDAO.class);
					// The cursor copy is skipped when a task for the id is already in the map, so
					// a download is never queued twice.
					if ( !currentDownloads.containsKey(download.getId()) )
					{
						addDownload(download, source);
					}
				}
				while ( c.moveToNext() );
			}
			
			if ( c != null )
			{
				c.close();
			}
		}
	}
	
	private void pauseAllDownloads(String source)
	{
		if ( !DownloadApplication.get().isUnlocked() )
		{
			Log.w("EasyBrowser", "NotUnlocked: Ignoring Request for Pause All Downloads");
		}
		else
		{
			// Targets queued and running rows.
			Cursor c = getContentManager().queryWhere(this, DownloadDAO.class, "statuscode in (?,?)", String.valueOf(DownloadDAO.StatusCodes.WAITING), String.valueOf(DownloadDAO.StatusCodes.DOWNLOADING));
			
			if ( c != null && c.moveToFirst() )
			{
				do
				{
					// Each row is rebuilt as a fresh DAO; pauseDownload cancels its task if one is
					// in the map, or writes the paused status itself.
					pauseDownload(getContentManager().createFromCursor(c, DownloadDAO.class), source);
				}
				while ( c.moveToNext() );
			}
			
			if ( c != null )
			{
				c.close();
			}
		}
	}

	private void removeDownload(Intent intent, String source)
	{
		DownloadDAO download = getDownloadFromIntent(intent);
		
		if ( download == null )
		{
			Toast.makeText(this, R.string.msg_download_missing, Toast.LENGTH_LONG).show();
		}
		else
		{
			Log.i("EasyBrowser", "Removing Download: " + download.getDownloadUrl());
			
			// A running download is paused first, so its task is cancelled and leaves the map
			// before its file and row are removed.
			if ( download.getStatusCode() == DownloadDAO.StatusCodes.DOWNLOADING )
			{
				pauseDownload(download, source);
			}
			
			// A completed download keeps its file; only the row is removed.
			if ( download.getStatusCode() != DownloadDAO.StatusCodes.DOWNLOADED )
			{
				String locfile = download.getLocalFile();
				
				if ( locfile != null )
				{
					DocumentFile file = DocumentFileFactory.getFile(locfile, EasyBrowserApp.get());
					if ( file.exists() )
					{
						file.delete();
					}
				}
			}
			
			getContentManager().delete(this, download);
			
			// Also covers a download that was queued but not yet running, and may stop the service
			// if nothing else is left.
			cleanUpList(download.getId());
		}
	}

	private void resumeDownload(Intent intent, String source)
	{
		DownloadDAO download = getDownloadFromIntent(intent);
		
		if ( download == null )
		{
			Toast.makeText(this, R.string.msg_download_missing, Toast.LENGTH_LONG).show();
		}		
		else
		{
			// Resuming is the same as adding: the status goes back to WAITING and the old error
			// text is cleared.
			addDownload(download, source);
		}
	}
	
	/**
	 * Prefers the DAO held by a live task, since that is the copy its callbacks update; otherwise
	 * it loads the row by id, which for a missing id of -1 finds no task and queries the store
	 * with -1.
	 */
	private DownloadDAO getDownload(long id)
	{
		DownloadDAO download = null;
		
		DownloadTask task = currentDownloads.get(id);
		
		if ( task != null )
		{
			download = task.getDownload();
		}
		
		if ( download == null )
		{
			download = getContentManager().query(this, DownloadDAO.class, id);
		}
		
		return download;
	}
	
	private void pauseDownload(Intent intent, String source)
	{
		// -1 when the intent carries no id.
		long id = intent.getLongExtra(IntentArgs.ID, -1);
		
		DownloadDAO download = getDownload(id);
		
		pauseDownload(download, source);
	}
	
	private void pauseDownload(DownloadDAO download, String source)
	{
		if ( download == null )
		{
			Toast.makeText(this, R.string.msg_download_missing, Toast.LENGTH_LONG).show();
		}
		else
		{
			DownloadTask task = currentDownloads.get(download.getId());
			
			// A running task is cancelled and its provider reports the new state. Otherwise, a
			// queued task is kept from starting and the status is written here: 5 for a user
			// pause, 6 for any other source.
			if ( task != null )
			{
				task.cancel(source);
			}
			if ( task == null || task.getDownloader() == null )
			{
				if ( isUserSource(source) )
				{
					download.setStatusCode(DownloadDAO.StatusCodes.USER_PAUSED);
				}
				else 
				{
					download.setStatusCode(DownloadDAO.StatusCodes.SYSTEM_PAUSED);
				}
				
				getContentManager().update(this, download);
			}
			
			cleanUpList(download.getId());
		}
	}
	
	/**
	 * Only the exact user source counts; a null or missing source is treated as a system source.
	 */
	private boolean isUserSource(String source)
	{
		return IntentArgs.SOURCE_USER.equals(source);
	}
	
	private void addDownload(DownloadDAO download, String source)
	{
		if ( download == null )
		{
			Toast.makeText(this, R.string.msg_download_missing, Toast.LENGTH_LONG).show();
		}
		else
		{
			Log.i("EasyBrowser", "DOWNLOADSERVICE: We've been called: " + download.getLocalFile() + "; URL: " + download.getDownloadUrl() );
			
			// Reset before saving, so the error text from an earlier failed attempt does not stay
			// on a re-queued row.
			download.setStatusCode(DownloadDAO.StatusCodes.WAITING);
			download.setErrorMessage("");
			
			DownloadApplication.get().updateDownloadBasedOnLicense(download);
			
			// Saved before the network check, so the WAITING state is stored even if the else
			// branch then pauses it.
			getContentManager().save(this, download);
			
			if ( canDownload(download) )
			{
				DownloadTask task = new DownloadTask(this, download);
				
				// Put in the map before execute, so a pause that arrives before a pool thread
				// picks the task up can still find it and flag it.
				currentDownloads.put(download.getId(), task);
				
				// When all threads are busy, the task waits in the executor's queue.
				downloadThreads.execute(task);
			}
			else
			{
				// When the network rules block the download, it is stored as system-paused.
				// resume-all from a non-user source can then pick it up later.
				download.setStartedTime(System.currentTimeMillis());
				download.setStatusCode(DownloadDAO.StatusCodes.SYSTEM_PAUSED);
				download.setErrorMessage("No available networks");
				getContentManager().save(this, download);
				notifyCannotDownload(download);
			}

			// Sent on both branches, including when the download was just paused for lack of a
			// network.
			sendBroadcast(new Intent(BROADCAST_DOWNLOAD_STARTINGS));
		}
	}

	/**
	 * Worked cases: when locked, it always returns true; when unlocked with no network, false;
	 * when unlocked, WiFi-only and not forced, it returns whether WiFi is available; when not
	 * WiFi-only or when forced, true.
	 */
	private boolean canDownload(DownloadDAO download)
	{
		// network checks only apply when the app is unlocked
		if ( DownloadApplication.get().isUnlocked() )
		{
			if ( ! DownloadApplication.get().isNetworkAvailable() )
			{
				return false;
			}
			
			if ( download.getWifiOnly() && ! download.isForced() )
			{
				if ( ! download.getWifiOnly() || DownloadApplication.get().isWifiAvailable() )
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	private DownloadDAO getDownloadFromIntent(Intent intent) 
	{
		DownloadDAO download;
		// A full set of values in the extras takes priority; only without them is the id extra
		// used to look the download up.
		ContentValues values = intent.getExtras().getParcelable(IntentArgs.DOWNLOAD);
		if ( values != null )
		{
			download = DAOManager.createInstanceFromValues(values, DownloadDAO.class);
		}
		else
		{
			long id = intent.getLongExtra(IntentArgs.ID, -1);
			download = getDownload(id);
		}
		return download;
	}

	protected ContentManager getContentManager() 
	{
		return DownloadApplication.get().getContentManager();
	}
	
	/**
	 * Action names and extra keys for intents sent to this service; the SOURCE value decides user
	 * versus system handling in the pause and resume paths.
	 */
	public static final class IntentArgs
	{
		public static final String ACTION_ADD = "ADD_DOWNLOAD";
		public static final String ACTION_PAUSE = "PAUSE_DOWNLOAD";
		public static final String ACTION_RESUME = "RESUME_DOWNLOAD";
		public static final String ACTION_REMOVE = "REMOVE_DOWNLOAD";
		
		public static final String ACTION_RESUME_ALL = "RESUME_ALL";
		public static final String ACTION_PAUSE_ALL = "PAUSE_ALL";
		
		public static final String ACTION_CLEAR_ALL_COMPLETED = "CLEAR_ALL_COMPLETED";
		public static final String ACTION_CLEAR_ALL_PAUSED = "CLEAR_ALL_PAUSED";
		public static final String ACTION_CLEAR_ALL_ERROR = "CLEAR_ALL_ERROR";
		
		public static final String ACTION_RECONFIGURE = "RECONFIGURE";
		public static final String ACTION_QUERY_STATUS = "QUERY_STATUS";
		
		public static final String ID = "id";
		public static final String DOWNLOAD = "download";
		public static final String EXTRACT_ZIP = "extract_zip";
		public static final String RECONFIGURE_THREADS = "reconfigure_threads";
		public static final String SOURCE = "source";
		
		public static final String SOURCE_SYSTEM = "system";
		public static final String SOURCE_USER = "user";
	}
	
	@Override
	public void onDownloadStatus(DownloadDAO download)
	{
		// Progress updates from the provider are written to the row as they arrive.
		getContentManager().update(this, download);
	}

	@Override
	public void onDownloadError(DownloadDAO download, String errorMessage,
			boolean retry, int statusCode)
	{
		download.setStatusCode(statusCode);
		download.setErrorMessage(errorMessage);
		// Each reported error adds one to the retry count, whatever status code is passed in.
		download.setRetryCount(download.getRetryCount() + 1);
		getContentManager().update(this, download);
		// A failed task leaves the map, so the service can stop once nothing else is running.
		cleanUpList(download.getId());
	}

	@Override
	public void onDownloadAuthenticationRequest(DownloadDAO download)
	{
	}
	
	@Override
	public void onDownloadStart(DownloadDAO download)
	{
		// DOWNLOADING marks a download as running; pause-all and removeDownload check for it.
		download.setStatusCode(DownloadDAO.StatusCodes.DOWNLOADING);
		// Written at the moment the task starts, so a later pause or remove sees it as running.
		getContentManager().update(this, download);
	}

	@Override
	public void onDownloadComplete(DownloadDAO download)
	{
		download.setStatusCode(DownloadDAO.StatusCodes.DOWNLOADED);
		getContentManager().update(this, download);
		// Leaves the map, which may send the no-more-downloads broadcast and stop the service.
		cleanUpList(download.getId());
	}

	/**
	 * Removing an id that is not in the map changes nothing, but the empty check still runs, so
	 * the broadcast can be sent more than once.
	 */
	private void cleanUpList(long id)
	{
		currentDownloads.remove(id);

		if ( currentDownloads.size() == 0 )
		{
			sendBroadcast(new Intent(BROADCAST_NO_MORE_DOWNLOADS));
			
			try
			{
				stopSelf();
			}
			catch ( Throwable t )
			{
				Log.d("EasyBrowser", "Problems stopping the DownloadService", t);
			}
		}
	}
	
	public DownloadApplication getAppInstance()
	{
		return DownloadApplication.get();
	}

	public DownloadProviderFactory getDownloadFactory()
	{
		return downloadFactory;
	}

	/**
	 * Returns null when the id has no task, and also once a task has finished, because run clears
	 * its download reference.
	 */
	public static DownloadDAO getDownloadFromMap(long id)
	{
		DownloadTask t = currentDownloads.get(id);
		
		return t != null ? t.getDownload() : null;
	}

	/**
	 * Example: a 30-character file name becomes its first 10 characters, then "...", then its last
	 * 10, giving 23 characters; names of 21 characters or fewer are kept whole.
	 */
	private static String createName(String dest)
	{
		String name;
		
		if (dest == null)
		{
			name = "Unnamed";
		}
		else
		{
			DocumentFile destination = DocumentFileFactory.getFile(dest, EasyBrowserApp.get());
			name = destination.getName();
			if (name.length() > 21)
			{
				name = name.substring(0, 10) + "..." + name.substring(name.length() - 10);
			}
		}
		return name;
	}

	/**
	 * Shows a notification that the download is paused because no network
	 * is available.  Clicking it opens the download details.
	 * 
	 * @param download
	 */
	private static void notifyCannotDownload(DownloadDAO download)
	{
		try
		{
			Resources res = EasyBrowserApp.get().getResources();
			
			Intent actionIntent = new Intent(EasyBrowserApp.get().getApplicationContext(), DownloadDetailsActivity.class);
			
			actionIntent.putExtra("download_id", download.getId());
			
			// The download id, cast to int, is the request code, so each download gets its own
			// PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(EasyBrowserApp.get().getApplicationContext(), (int)download.getId(), actionIntent, 0);
			
			NotificationCompat.Builder nBuilder = new
					NotificationCompat.Builder(EasyBrowserApp.get())
						.setSmallIcon(android.R.drawable.stat_sys_warning)
						.setContentTitle(createName(download.getLocalFile()))
						.setContentText("Download paused; No available networks")
						.setContentIntent(pendingIntent)
						.setColor(res.getColor(R.color.dl_cancel));
			
			NotificationManager notifications = (NotificationManager)EasyBrowserApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
			
			// the download id keeps one notification per download
			notifications.notify((int)download.getId(), nBuilder.build());
		}
		catch (Throwable t)
		{
			// Any failure while building or posting the notification is only logged, so adding the
			// download still goes ahead.
			Log.w("EasyBrowser", "notifyDownloadProgress() error", t);
		}
	}
	
}
