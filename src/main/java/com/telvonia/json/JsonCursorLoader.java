package com.telvonia.json;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a Cursor off the UI thread; subclasses say how in loadInBackground. The load starts when
 * the loader is started and the last result is handed again on a later start.
 */
public abstract class JsonCursorLoader extends AsyncTaskLoader<Cursor> {
	private Cursor cursor;

	public JsonCursorLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(Cursor data) {
		cursor = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			deliverResult(cursor);
		}
		if (cursor == null || takeContentChanged()) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		cursor = null;
	}
}
