/*
 * Single-pane results screen, started by SearchActivity when its layout has no detail container.
 * It forwards downloads and activity results to its own DownloadDelegate. It adds the results list
 * fragment on a fresh start and loads ads once in onCreate. Menu actions close the screen, save
 * the current query, or open the zip manager or downloads, and picking a result starts
 * DetailActivity.
 */
package org.galvovo.android.easybrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.telvonia.ads.AdManager;

import org.galvovo.android.easybrowser.util.JSONAdapter;
import org.json.JSONObject;

public class SearchResultsActivity extends AppCompatActivity implements SearchResultsListFragment.HandleShowDetails, DownloadDelegate.HandleDownload, DownloadDelegate.HandleMultiSelectDownload {
    private DownloadDelegate downloadDelegate;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Lets the delegate see results of activities started on its behalf; skipped if onCreate
        // has not run.
        if (downloadDelegate != null) {
            downloadDelegate.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    public void downloadTo(JSONObject data, boolean prompt) {
        if (downloadDelegate != null) {
            downloadDelegate.downloadTo(data, prompt);
        }
    }

    @Override
    public void downloadSelectedTo(JSONAdapter adapter, boolean prompt) {
        if (downloadDelegate != null) {
            downloadDelegate.downloadSelectedTo(adapter, prompt);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first so the forwarding methods find it set.
        downloadDelegate = new DownloadDelegate(this);

        Log.i("EasyBrowser", "Creating View for results");
        setContentView(R.layout.search_results_activity);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on a fresh start: after recreation the restored list keeps its scroll position.
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the existing list, so adding another
            // here would stack a duplicate in the container.
            android.support.v4.app.Fragment details = new SearchResultsListFragment();

            android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.item_detail_container, details);
            ft.commit();
        }
        // Ads load once here, unlike SearchActivity, which reloads them on every resume.
        AppUtil.initAds(this);
        AdManager.getInstance().loadAds(this, R.id.ad_container);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen and returns to the previous activity rather than opening a new
            // one.
            finish();
        } else if (item.getItemId() == R.id.menu_save_search) {
            // Reads the shared static query field, so the dialog saves whichever search was last
            // stored there.
            String searchUrl = AppInstance.currentSearchQuery;
            SaveSearchDialogFragment promptDialog = SaveSearchDialogFragment.newSaveSearchDialog(searchUrl);
            promptDialog.show(getSupportFragmentManager(), "save");
        } else if (item.getItemId() == R.id.menu_goto_zipmanager) {
            EasyBrowserApp.get().startZipManager(this);
        } else if (item.getItemId() == R.id.menu_goto_downloads) {
            EasyBrowserApp.get().gotoDownloads(this);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void showSearchDetail(int pos, String baseUrl, String baseThumbUrl) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtras(SearchResultsDetailFragment.createBundleArgs(pos, baseUrl, baseThumbUrl, true));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_result_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;

    }
}
