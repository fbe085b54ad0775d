/*
 * Holds app-wide download state for an Application: a ContentManager for the download schema, a
 * network listener, preference reads, and a Handler that forwards messages to whatever callback
 * the UI registered. onCreate stores the instance that the static get() returns and onTerminate
 * clears it, so get() is null before onCreate and after onTerminate. License state comes from the
 * Application implementing HasUnlockCheck. It sets the wifi-only, overwrite and size-limit values
 * applied before requests go to DownloadService.
 */
package com.telvonia.download;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.telvonia.db.content.ContentManager;
import com.telvonia.db.dao.DAOManager;
import com.telvonia.db.dao.DAOSchema;
import com.telvonia.download.dao.DownloadDAO;
import com.telvonia.download.dao.DownloadDAOSchema;
import com.telvonia.net.NetUtils;

import org.galvovo.android.easybrowser.util.NumberUtil;

public class DownloadApplication {
    /**
     * Preference keys read by the getters below.
     */
    public interface Prefs {
        public static final String download_threads = "download_threads";
        public static final String download_over_wifi = "download_over_wifi";
        public static final String download_non_wifi_max_size_mb = "download_non_wifi_max_size_mb";
    }

    private ContentManager contentManager;
    private static DownloadApplication instance = null;
    private Handler.Callback realCallback = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates it. Messages reach
     * realCallback when one is set and are dropped otherwise, so senders need not know whether a
     * screen is listening.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (realCallback != null) {
                realCallback.handleMessage(m);
            }
        }
    };

    private Application app = null;
    private NetworkStateListener networkState = null;

    public DownloadApplication(Application app) {
        this.app = app;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(app.getBaseContext());
    }

    public void onCreate() {
        instance = this;
        contentManager = new ContentManager("com.telvonia.download.provider.easynews", DownloadDAOSchema.SCHEMA);
        networkState = new NetworkStateListener();
        networkState.startMonitoringConnection(app);
    }

    public boolean isNetworkAvailable() { return NetUtils.isNetworkAvailable(app); }
    public boolean isWifiAvailable() { return NetUtils.isWIFINetworkAvailable(app); }

    public void onTerminate() {
        if (networkState != null) {
            networkState.stopMonitoringConnection(app);
        }
        this.contentManager = null;
        app = null;
        instance = null;
    }

    public ContentManager getContentManager() { return contentManager; }
    public DAOSchema getSchema() { return contentManager.getSchema(); }

    public void setHandlerCallback(Handler.Callback handlerCallback) {
        realCallback = handlerCallback;

    }

    public boolean hasUI() { return realCallback != null; }

    public Handler getHandler() { return handler; }

    public void callDownloadService(String action, DownloadDAO download, Bundle extras) {
        // License rules are applied before the download becomes ContentValues, so the service sees
        // the adjusted flags.
        updateDownloadBasedOnLicense(download);

        ContentValues values = DAOManager.getContentValues(download);

        Intent i = new Intent(app, DownloadService.class);
        i.putExtra("source", "user");

        if (extras != null) {
            // Extras are copied before the action and "download" are set, so an extras entry named
            // "download" is replaced by the values.
            i.putExtras(extras);
        }
        i.setAction(action);
        i.putExtra("download", values);

        app.startService(i);
    }

    public void updateDownloadBasedOnLicense(DownloadDAO download) {
        if (isUnlocked() == false) {
            // Locked: never wifi-only, always overwrite. Unlocked: wifi-only follows the
            // preference and existing files are kept.
            download.setWifiOnly(false);
            download.setOverwriteIfExists(true);
        } else {
            download.setWifiOnly(isDownloadOverWifiOnlyEnabled());
            download.setOverwriteIfExists(false);
        }
    }

    public static DownloadApplication get() {
        return instance;
    }
    public void startService(Intent i) {
        app.startService(i);
    }

    public boolean isDownloadOverWifiOnlyEnabled() {
        if (!isUnlocked())
            return false;
        return getPreferences().getBoolean(Prefs.download_over_wifi, false);
    }

    public int getDownloadTasks() {
        // The thread count is stored as a string preference, default "1", and converted by
        // NumberUtil.toInt with 1 as its fallback argument.
        return NumberUtil.toInt(getPreferences().getString(Prefs.download_threads, "1"), 1);
    }

    public int getDownloadMaxFileSize() {
        if (!isUnlocked()) {
            // Locked builds get Integer.MAX_VALUE megabytes; unlocked builds read the preference,
            // default "0".
            return Integer.MAX_VALUE;
        }
        return NumberUtil.toInt(getPreferences().getString(Prefs.download_non_wifi_max_size_mb, "0"), 0);
    }

    public boolean isUnlocked() {
        // The Application passed to the constructor must implement HasUnlockCheck, or this cast
        // throws ClassCastException.
        return ((HasUnlockCheck)app).isUnlocked();
    }
}
