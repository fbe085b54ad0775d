/*
 * Fetches the account usage page over HTTPS, scrapes seven labelled values from a nested HTML
 * table into a JSONObject, and binds them to text views. Loading runs once, the first time the
 * page is both visible and attached, through LoadInfoTask. The task shows the host activity's
 * progress dialog, runs loadAccountInfo and parseAccountInfo on a background thread, then calls
 * updateUI on the main thread. A null or empty result shows a toast and closes the whole activity.
 */
package org.galvovo.android.easybrowser.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telvonia.util.ToastUtil;

import java.io.InputStream;

import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.galvovo.android.easybrowser.R;
import org.galvovo.android.easybrowser.net.Request;
import org.galvovo.android.easybrowser.ui.HasProgress;
import org.galvovo.android.easybrowser.util.JSONViewBinder;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AccountInfoFragment extends Fragment {
    /**
     * The easybrowser.account.host system property replaces the default host. The same string is
     * also the base URL Jsoup uses to resolve relative links.
     */
    public static final String USAGE_URL = "https://" + System.getProperty("easybrowser.account.host", "account.easynews.com") + "/usageview.php?pg=4";

    JSONObject data;
    View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.account_info_fragment, container, false);

        return view;
    }

    /**
     * Throws if the request fails. The stream is closed in finally whether or not parsing
     * succeeds, and parseAccountInfo itself never throws.
     */
    protected JSONObject loadAccountInfo() throws Exception {
        String url = EasyBrowserApp.get().getEasynewsClient().prepareProtocol(USAGE_URL);
        InputStream is = null;

        try {
            is = Request.get(getActivity(), url).getInputStream();
            return parseAccountInfo(is);
        } finally {
            Request.close(is);
        }
    }

    protected JSONObject parseAccountInfo(InputStream is) {
        JSONObject items = new JSONObject();

        try {
            // A null charset lets Jsoup detect the encoding from the page itself.
            Document doc = Jsoup.parse(is, null, USAGE_URL);

            // Selector path into the usage table. first() yields null when the layout has no
            // match, which leaves items empty and makes updateUI close the screen.
            Element table = doc.select("#interior_full > table > tbody > tr:eq(1) > td > table > tbody > tr > td > table").first();

            if (table != null) {
                Elements rows = table.select("tr");
                if (rows.size() > 1) {
                    // Each value is the text of the last element in its row, because select("*")
                    // returns the row and all its descendants in document order. So a row holding
                    // a label cell and then a value cell yields the value cell's text. Rows are
                    // read in fixed order, 0 through 6.
                    items.put("gigbank", rows.get(0).select("*").last().text());
                    items.put("total_usage", rows.get(1).select("*").last().text());
                    items.put("web_usage", rows.get(2).select("*").last().text());
                    items.put("nntp_usage", rows.get(3).select("*").last().text());
                    items.put("unlimited_nntp_usage", rows.get(4).select("*").last().text());
                    items.put("gigs_available", rows.get(5).select("*").last().text());
                    items.put("loyalty", rows.get(6).select("*").last().text());
                }
            }
        } catch (Throwable t) {
            Log.e("EasyBrowser", "parseZipManagerQueueItems() failed", t);
            // Returning null rather than a partial object reports the parse failure, and updateUI
            // treats null the same as empty.
            items = null;
        }

        return items;
    }

    protected void updateUI(JSONObject info) {
        this.data = info;

        if (info == null || info.length() == 0) {
            Log.d("EasyBrowser", "Got empty/null account data");
            ToastUtil.toast(getActivity(), "Unable to get Account Info at this time", Toast.LENGTH_LONG);
            // Finishing the activity also removes the preferences page, since both pages live in
            // the same pager.
            getActivity().finish();
        } else {
            // These keys are the ones written in parseAccountInfo, listed in the same order as
            // their view ids below.
            JSONViewBinder jvb = new JSONViewBinder(new String[]{
                    "gigbank",
                    "total_usage",
                    "web_usage",
                    "nntp_usage",
                    "unlimited_nntp_usage",
                    "gigs_available",
                    "loyalty"
            }, new int[]{
                    R.id.account_gigbank,
                    R.id.account_total_usage,
                    R.id.account_web_usage,
                    R.id.account_nntp_usage,
                    R.id.account_unlimited_nntp_usage,
                    R.id.account_gigs_available,
                    R.id.account_loyalty});

            jvb.bindView(view, info);
        }
    }

    /**
     * Set once a load has started, so later visibility changes do not fetch again. It stays true
     * even if the load fails.
     */
    boolean _areLecturesLoaded = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replays the current hint so that a page already marked visible starts its load now that
        // an activity exists.
        setUserVisibleHint(getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The pager can call this before the page is attached; onActivityCreated loads it then.
        if (isVisibleToUser && !_areLecturesLoaded && getActivity() != null) {
            _areLecturesLoaded = true;
            LoadInfoTask task = new LoadInfoTask();
            task.execute((Void)null);
        }
    }

    private class LoadInfoTask extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((HasProgress)getActivity()).showProgress("Loading Account Info...");
        }

        @Override
        protected JSONObject doInBackground(Void[] params) {
            JSONObject items = null;

            try {
                // Any failure, including a network error, yields null, which updateUI reports
                // before closing the screen.
                items = loadAccountInfo();
            } catch (Throwable t) {
                Log.w("EasyBrowser", "Failed to load account info", t);
            }

            return items;
        }

        @Override
        protected void onPostExecute(JSONObject info) {
            // The user left the screen while the page loaded.
            if (getActivity() == null) {
                return;
            }
            ((HasProgress)getActivity()).hideProgress();
            updateUI(info);
        }
    }

}
