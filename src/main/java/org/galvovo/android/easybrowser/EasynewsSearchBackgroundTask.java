/*
 * Runs Easynews searches off the UI thread behind a cancelable progress dialog and delivers the
 * JSON reply to an AsyncReply. On success, both search methods store the reply in
 * AppInstance.searchData and the query URL in AppInstance.currentSearchQuery. A null reply or one
 * without a "data" array goes to onError instead. Cancelling the dialog swaps in NullAsyncReply,
 * so a result that arrives later is dropped. The methods show a dialog and start an AsyncTask, so
 * they must be called on the UI thread.
 */
package org.galvovo.android.easybrowser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class EasynewsSearchBackgroundTask implements DialogInterface.OnCancelListener {

    /**
     * Never null after construction, since a null handler is replaced with NullAsyncReply.
     */
    private AsyncReply<JSONObject> replyHandler = null;
    private Context context = null;
    private EasynewsClient client;

    public EasynewsSearchBackgroundTask(EasynewsClient client, Context ctx, AsyncReply<JSONObject> replyHandler) {
        this.replyHandler = replyHandler;
        if (this.replyHandler == null) {
            this.replyHandler = new NullAsyncReply<JSONObject>();
        }
        this.context = ctx;
        this.client = client;
    }

    public void searchUrl(final String url, String msg) {
        if (url == null || msg == null) {
            replyHandler.onError(new Throwable("Missing search handler"));
            return;
        }
        // The last argument registers this object as the cancel listener, so dismissing the dialog
        // triggers onCancel.
        final ProgressDialog progress = ProgressDialog.show(context, "Search", msg, true, true, this);
        AsyncTask<String, Integer, JSONObject> task = new AsyncTask<String, Integer, JSONObject>() {
        	private Throwable error;
            @Override
            protected JSONObject doInBackground(String... params) {
            	JSONObject jo = null;
                try {
                	jo = client.search(url);
                	// Only one retry is made. If the second call also returns null, the
                	// optJSONArray call below throws a NullPointerException, which is reported as
                	// the error.
                	if (jo == null) {
                		// The first search sometimes returns nothing, so retry once.
                		Log.d("EasyBrowser", "Sometimes Easynews Fails on First Search, trying again...");
                		jo = client.search(url);
                	}
                	if (jo.optJSONArray("data") == null) {
                		throw new Exception("1 JSON Reply doesn't have data.");
                	}
                	AppInstance.searchData = jo;
                	// optString yields an empty string when the reply has no search_url field.
                	AppInstance.currentSearchQuery = AppInstance.searchData.optString("search_url");
                } catch (Throwable t) {
                	jo = null;
                	error = t;
                }
                return jo;
            }
            @Override
            protected void onPostExecute(JSONObject result) {
                // Exceptions from dismissing the dialog or from the handler are swallowed here, so
                // they never reach the UI thread.
                try {
                    progress.dismiss();
                    if (error != null) {
                        replyHandler.onError(error);
                    } else {
                        replyHandler.onSuccess(result);
                    }
                } catch (Throwable t) {
                }
            }
        };
        task.execute((String)null);
    }
    
    public void searchPage(final String url, final int page) {
        if (url == null) {
        	replyHandler.onError(new Throwable("Missing Search URL"));
        	return;
        }
        final ProgressDialog progress = ProgressDialog.show(context, "Search", "Requesting page " + page, true, true, this);
        AsyncTask<String, Integer, JSONObject> task = new AsyncTask<String, Integer, JSONObject>() {
            private Throwable t;
            @Override
            protected JSONObject doInBackground(String... params) {
            	JSONObject jo = null;
                try {
                    // The page number is sent as a string, and the given url, not one from the
                    // reply, becomes the current query.
                    jo = client.search(url, String.valueOf(page));
                    if (jo.optJSONArray("data") == null) {
                    	throw new Exception("JSON Reply doesn't have data.");
                    }
                    AppInstance.searchData = jo;
                    AppInstance.currentSearchQuery = url;
                } catch (Throwable t) {
                	jo = null;
                	this.t = t;
                }
                return jo;
            }
            @Override
            protected void onPostExecute(JSONObject result) {
                progress.dismiss();
                if (t != null) {
                	replyHandler.onError(t);
                } else {
                    replyHandler.onSuccess(result);
                }
            }
        };
        task.execute((String)null);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
		// Replacing the handler drops the result without stopping the task; the background search
		// still runs to completion and still updates AppInstance on success.
		replyHandler = new NullAsyncReply<JSONObject>();
    }
}
