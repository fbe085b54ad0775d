package com.telvonia.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches connectivity changes between start and stop, and reports each as connected or
 * disconnected. The sticky broadcast that registration replays is not a change and is skipped.
 */
public abstract class NetworkStateConnectionListener extends BroadcastReceiver {

	public void startMonitoringConnection(Context ctx) {
		ctx.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void stopMonitoringConnection(Context ctx) {
		try {
			ctx.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			// was not registered
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isInitialStickyBroadcast()) {
			return;
		}
		NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if (info == null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = cm.getActiveNetworkInfo();
		}
		if (info == null || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) || !info.isConnected()) {
			onNetworkDisconnected(info);
		} else {
			onNetworkConnected(info);
		}
	}

	protected abstract void onNetworkConnected(NetworkInfo info);

	protected abstract void onNetworkDisconnected(NetworkInfo info);
}
