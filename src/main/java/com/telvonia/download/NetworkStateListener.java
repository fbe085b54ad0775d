/*
 * Turns connectivity changes into commands for DownloadService. Both callbacks test wifi
 * availability, not the network passed in. A connect resumes downloads only when wifi is
 * available, and a disconnect pauses them only when wifi is not.
 */
package com.telvonia.download;

import android.content.Intent;
import android.net.NetworkInfo;
import android.util.Log;

import com.telvonia.net.NetworkStateConnectionListener;

import org.galvovo.android.easybrowser.EasyBrowserApp;

/**
 * Sends PAUSE_ALL or RESUME_ALL to DownloadService with source "system", so those pauses are
 * recorded as SYSTEM_PAUSED.
 */
public class NetworkStateListener extends NetworkStateConnectionListener {
    @Override
    protected void onNetworkConnected(NetworkInfo aNetworkInfo) {
        if ( DownloadApplication.get().isWifiAvailable())
        {
            Log.w("EasyBrowser", "We have regained network, resuming downloads.  network type: "+aNetworkInfo.getTypeName());
            // The action string is the command, and setClass sends the intent to DownloadService
            // only.
            Intent i = new Intent("RESUME_ALL");
            i.setClass(EasyBrowserApp.get(), DownloadService.class);
            i.putExtra("source", "system");
            DownloadApplication.get().startService(i);
        }
    }

    @Override
    protected void onNetworkDisconnected(NetworkInfo aNetworkInfo) {
        // Losing a network while wifi is still available sends nothing, so downloads keep running.
        if (! DownloadApplication.get().isWifiAvailable())
        {
            Log.w("EasyBrowser", "We lost network, pausing all downloads.  network type: "+aNetworkInfo.getTypeName());
            Intent i = new Intent("PAUSE_ALL");
            i.setClass(EasyBrowserApp.get(), DownloadService.class);
            i.putExtra("source", "system");
            DownloadApplication.get().startService(i);
        }
    }
}
