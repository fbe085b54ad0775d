/*
 * Drives a periodic UI refresh broadcast while downloads run. A DOWNLOAD_STARTING broadcast starts
 * a Handler loop that sends DOWNLOAD_UPDATE_UI every second, unless the loop is already running,
 * and NO_MORE_DOWNLOADS stops it. The owning activity must call onResume and onPause from its own
 * lifecycle: onResume registers the receiver and sends QUERY_STATUS to DownloadService, and
 * onPause stops the loop, unregisters and clears the running flag.
 */
package com.telvonia.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

public class DownloadMontitor {
	private static final int UPDATE_INTERVAL = 1000; // 1 second
	private Intent updateUIIntent = new Intent("com.telvonia.download.ezb.DOWNLOAD_UPDATE_UI");
	/**
	 * Created without a Looper argument, so it binds to the constructing thread's Looper, and the
	 * monitor must be built on a thread that has one.
	 */
	private Handler updateHandler = new Handler();
	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			System.out.println("**UPDATEUI BROADCAST");
			activity.sendBroadcast(updateUIIntent);
			// Reposts itself, so broadcasts continue until removeCallbacks is called.
			updateHandler.postDelayed(this, UPDATE_INTERVAL);			
		}		
	};
	private boolean monitorEnabled = false;
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.telvonia.download.ezb.DOWNLOAD_STARTING".equals(intent.getAction())) {
				if (monitorEnabled) {
					logInfo("Monitor already running");
				}
				else {
					monitorEnabled = true;
					logInfo("Monitoring Downloads....");
					// Clearing any pending task first keeps at most one loop scheduled.
					updateHandler.removeCallbacks(updateTask);
					updateHandler.postDelayed(updateTask, UPDATE_INTERVAL);
				}
			}
			else if ("com.telvonia.download.ezb.NO_MORE_DOWNLOADS".equals(intent.getAction())) {
				monitorEnabled = false;
				logInfo("No longer monitoring downlaods");
				updateHandler.removeCallbacks(updateTask);
			}
		}
	};
	private Activity activity;
	
	public DownloadMontitor(Activity parent) {
		this.activity = parent;
	}


	public void onResume() {
		logInfo("Resuming....");
		activity.registerReceiver(receiver, new IntentFilter("com.telvonia.download.ezb.DOWNLOAD_STARTING"));
		activity.registerReceiver(receiver, new IntentFilter("com.telvonia.download.ezb.NO_MORE_DOWNLOADS"));		
        Intent i = new Intent(activity, DownloadService.class);
        i.setAction("QUERY_STATUS");
        i.putExtra("source", "user");
        activity.getApplication().startService(i);		
	}

	public void onPause() {
		logInfo("Pausing....");
		updateHandler.removeCallbacks(updateTask);
		activity.unregisterReceiver(receiver);
		// Cleared so that the next DOWNLOAD_STARTING after resuming restarts the loop.
		monitorEnabled = false;
	}
	private void logInfo(String msg) {
		Log.i("EasyBrowser", "DownloadMonitor[" + (activity == null ? "NoActivity" : activity.getClass().getSimpleName()) + "]: " + msg);
	}
}
