/*
 * Runs an AsyncTask while a horizontal progress dialog is shown on the given Activity. The
 * subclass supplies the title and message, which are read when the dialog is built in
 * onPreExecute. Each progress update advances the bar by one, and the dialog is dismissed whether
 * the task finishes or is cancelled. If cancelable, dismissing the dialog cancels the task and
 * sets cancelled.
 */
package com.telvonia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

public abstract class ProgressAsyncTask<PARAMS, PROGRESS, RESULT> extends AsyncTask<PARAMS, PROGRESS, RESULT> {

	protected boolean cancelled = false;
	protected boolean cancelable;
	protected ProgressDialog progressDialog = null;
	protected Activity context = null;
	
	public ProgressAsyncTask(Activity act, boolean cancelable) {
		context = act;
		this.cancelable = cancelable;
	}
	

    protected abstract CharSequence getDialogMessasge();
    protected abstract CharSequence getDialogTitle();
    
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		if (cancelable) {
			progressDialog.setCancelable(true);
			// Backing out of the dialog cancels the task with interruption allowed, which leads to
			// onCancelled rather than onPostExecute.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ProgressAsyncTask.this.cancel(true);
					cancelled = true;
				}});
		}
        progressDialog.setTitle(getDialogTitle());
        progressDialog.setMessage(getDialogMessasge());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
	}
	
	@Override
	protected void onProgressUpdate(PROGRESS... values) {
		super.onProgressUpdate(values);
		// Advances one step per publishProgress call, whatever the values hold.
		progressDialog.incrementProgressBy(1);
	}

	@Override
	protected void onPostExecute(RESULT result) {
		super.onPostExecute(result);
		try {
			// Dismiss can throw if the Activity's window is already gone; the failure is only
			// logged.
			progressDialog.dismiss();
		} catch (Exception e) {
			Log.w("AEALIB", "Dialog appears to have gone away");
		}
	}
	
	@Override
	protected void onCancelled(RESULT result) {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			Log.w("AEALIB", "Dialog appears to have gone away");
		}
	}

}
