/*
 * Fetches the general preferences page in the background and reads the safe-mode radio state out
 * of its HTML. The result is a JSONObject with one boolean key, safemode, handed to the subclass's
 * onResult on the main thread. The supplied HasProgress shows a dialog from onPreExecute until
 * onPostExecute.
 */
package org.galvovo.android.easybrowser.account;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.galvovo.android.easybrowser.EasynewsClient;
import org.galvovo.android.easybrowser.net.RequestBuilder;
import org.galvovo.android.easybrowser.ui.HasProgress;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public abstract class LoadUserPrefsAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private final HasProgress context;

    /**
     * The url of the general user preferences page.
     */
    private static final String URL = EasynewsClient.url("/2.0/user/prefs?c=general");

    public LoadUserPrefsAsyncTask(HasProgress ctx) {
    this.context = ctx;
}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        context.showProgress("Loading User Preferences...");
    }

    @Override
    protected void onPostExecute(JSONObject o) {
        context.hideProgress();
        onResult(o);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        String url = EasyBrowserApp.get().getEasynewsClient().prepareProtocol(URL);
        RequestBuilder req = new RequestBuilder(url);
        EasynewsClient.prepareRequest(req);

        try {
            // Any failure is logged and becomes a null result for onResult. closeQuietly runs on
            // every path.
            return parseReply(req.getInputStream());
        } catch (Exception e) {
            Log.d("EasyBrowser", "Failed to parse user preferences", e);
        } finally {
            req.closeQuietly();
        }

        return null;
    }

    protected JSONObject parseReply(InputStream inputStream) throws Exception {
        JSONObject items = new JSONObject();
        Document doc = Jsoup.parse(inputStream, null, URL);
        // Jsoup's attr returns an empty string when no element matches, so a missing element falls
        // through to the else branch.
        String tmp = doc.select("#zendSafe1").attr("checked");
        // safemode becomes false only when the matched checked attribute contains "checked",
        // ignoring case. Any other value, including no match at all, gives true.
        if (tmp != null && tmp.toLowerCase().contains("checked")) {
            items.put("safemode", false);
        } else {
            items.put("safemode", true);
        }

        return items;
    }

    protected abstract void onResult(JSONObject result);
}
