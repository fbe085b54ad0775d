/*
 * Reply handler that ignores results: success only writes a debug log line, and errors are
 * dropped.
 */
package org.galvovo.android.easybrowser;

import android.util.Log;

public class NullAsyncReply<T> implements AsyncReply<T> {
	@Override
	public void onSuccess(T reply) {
		Log.d("EasyBrowser", "Nothing to handle reply... search was cancelled.");
	}

	@Override
	public void onError(Throwable t) {
	}
}
