/*
 * Shows a single button that changes the account's safe-mode preference. Preferences are loaded
 * once, when the page first becomes visible while attached, by LoadUserPrefsAsyncTask.
 * updateUIPreferences then stores them in prefs, sets the button label and enables the button. A
 * click runs UpdateSafeModeTask, which sends the saveprefs request in the background and then
 * reloads the preferences so the label follows what the server reports. Progress is shown through
 * the host activity, which must implement HasProgress.
 */
package org.galvovo.android.easybrowser.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.telvonia.util.ToastUtil;

import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.galvovo.android.easybrowser.EasynewsClient;
import org.galvovo.android.easybrowser.R;
import org.galvovo.android.easybrowser.net.RequestBuilder;
import org.galvovo.android.easybrowser.ui.HasProgress;
import org.json.JSONObject;

public class BasicPreferencesFragment extends Fragment {

    /**
     * The 0 or 1 value is appended for each request in updateSafeMode.
     */
    public static final String SAFEMODE_URL = EasynewsClient.url("/2.0/user-save/saveprefs?zendSafe=");

    /**
     * Null until a load succeeds, and null again after a failed load. toggleSafeMode ignores
     * clicks while it is null.
     */
    JSONObject prefs;
    View view = null;
    Button safeMode = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.account_prefs_fragment, container, false);

        // The layout must contain this button. updateUIPreferences enables it once preferences
        // arrive.
        safeMode = (Button)view.findViewById(R.id.btn_safe_mode_toggle);
        safeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSafeMode(v);
            }
        });

        return view;
    }

    private void toggleSafeMode(View v) {
        if (prefs != null) {
            UpdateSafeModeTask task = new UpdateSafeModeTask();
            task.execute((Void)null);
        }
    }

    private Void updateSafeMode() {
        // /2.0/user-save/saveprefs?zendSafe={0|1}
        try {
            // The query value comes from the loaded flag: a safemode of true sends zendSafe=1,
            // while false or a missing key sends 0, since optBoolean defaults to false.
            String url = EasyBrowserApp.get().getEasynewsClient().prepareProtocol(SAFEMODE_URL + (prefs.optBoolean("safemode") ? "1" : "0"));
            RequestBuilder req = new RequestBuilder(url);
            EasynewsClient.prepareRequest(req);
            // Errors are logged and swallowed, so UpdateSafeModeTask still hides progress and
            // reloads preferences afterwards.
            req.sendRequest();
        } catch (Throwable t) {
            Log.d("EasyBrowser", "Update Safe Mode Failed", t);
        }

        return null;
    }

    /**
     * Used after a safe-mode update. The first load, in setUserVisibleHint, builds the same task
     * inline.
     */
    private void loadUserPrefs() {
        LoadUserPrefsAsyncTask loadTask = new LoadUserPrefsAsyncTask((HasProgress)getActivity()) {
            @Override
            protected void onResult(JSONObject o) {
                updateUIPreferences(o);
            }
        };

        loadTask.execute((Void)null);
    }

    protected void updateUIPreferences(JSONObject o) {
        prefs = o;

        // A null here comes from a failed load in LoadUserPrefsAsyncTask. The button keeps its
        // previous label and enabled state.
        if (prefs == null) {
            ToastUtil.toast(getActivity(), "Unable to load preferences", Toast.LENGTH_LONG);
        } else {
            if (prefs.optBoolean("safemode")) {
                safeMode.setText("Turn Off Safe Mode");
            } else {
                safeMode.setText("Turn On Safe Mode");
            }

            safeMode.setEnabled(true);
        }
    }

    /**
     * Guards against starting the preference load more than once per fragment instance, even after
     * a failed load.
     */
    boolean _areLecturesLoaded = false;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes the current hint back in, so a page already marked visible starts loading once it
        // has an activity.
        setUserVisibleHint(getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The pager can call this before the page is attached; onActivityCreated loads it then.
        if (isVisibleToUser && !_areLecturesLoaded && getActivity() != null) {
            _areLecturesLoaded = true;

            LoadUserPrefsAsyncTask loadTask = new LoadUserPrefsAsyncTask((HasProgress)getActivity()) {
                @Override
                protected void onResult(JSONObject o) {
                    updateUIPreferences(o);
                }
            };

            loadTask.execute((Void)null);
        }
    }

    private class UpdateSafeModeTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((HasProgress)getActivity()).showProgress("Updating Safe Mode");
        }

        @Override
        protected Void doInBackground(Void[] params) {
            Void result = null;

            try {
                result = updateSafeMode();
            } catch (Throwable t) {
                Log.w("EasyBrowser", "Failed to update safe mode", t);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Void o) {
            // The user left the screen while the update ran.
            if (getActivity() == null) {
                return;
            }
            ((HasProgress)getActivity()).hideProgress();
            // Reloading picks up whatever the server now reports and relabels the button to match.
            loadUserPrefs();
        }
    }
}
