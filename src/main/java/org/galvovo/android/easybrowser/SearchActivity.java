/*
 * Hosts the search screen and decides from the inflated layout whether results show in place (a
 * detail container exists) and whether a navigation drawer is managed. When a search reports
 * results, dual pane swaps a fresh results list into the container and closes the drawer, while
 * single pane starts SearchResultsActivity. Opening a result always starts DetailActivity.
 * Download requests and activity results go to one DownloadDelegate made in onCreate. Between
 * onResume and onPause the activity is the app callback, so handleMessage can reload ads.
 */
package org.galvovo.android.easybrowser;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvonia.ads.AdManager;
import com.telvonia.util.ToastUtil;

import org.galvovo.android.easybrowser.ui.HtmlTagHandler;
import org.galvovo.android.easybrowser.util.JSONAdapter;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity implements
        SearchFragment.HandleSearchResults, SearchResultsListFragment.HandleShowDetails, Handler.Callback,
        DownloadDelegate.HandleDownload, DownloadDelegate.HandleMultiSelectDownload {
    public static final String FULL_PACKAGE = "org.galvovo.android.easybrowser.unlocker";
    public static final String LITE_PACKAGE = "org.galvovo.android.easybrowser";
    /**
     * True only when the layout has item_detail_container; this picks between swapping fragments
     * here and starting a separate results activity.
     */
    private boolean dualpane = false;
    /**
     * Null when the layout has no drawer_layout; every drawer step checks it, and the double-press
     * back exit applies only when it is set.
     */
    private DrawerLayout drawerLayout = null;
    /**
     * Created only together with a drawer, so it stays null in layouts without one.
     */
    private android.support.v4.app.ActionBarDrawerToggle mDrawerToggle;
    private static final int ID_HOME = android.R.id.home;
    private DownloadDelegate downloadDelegate;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Skipped only if onCreate has not yet created the delegate.
        if (downloadDelegate != null) {
            downloadDelegate.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activity_twopane);
        downloadDelegate = new DownloadDelegate(this);

        // Example: a layout without item_detail_container gives false, so showSearchResults starts
        // SearchResultsActivity instead of adding a fragment.
        dualpane = findViewById(R.id.item_detail_container) != null;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // Action bar title follows the drawer: "Search" while open, "Search Results" once
            // closed.
            mDrawerToggle = new android.support.v4.app.ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
                public void onDrawerClosed(View view) {
                    getSupportActionBar().setTitle("Search Results");
                    invalidateOptionsMenu();
                }

                public void onDrawerOpened(View drawerView) {
                    getSupportActionBar().setTitle("Search");
                    invalidateOptionsMenu();
                }
            };

            drawerLayout.setDrawerListener(mDrawerToggle);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

            // Shows the home button, so the drawer icon's clicks reach onOptionsItemSelected as
            // android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            mDrawerToggle.syncState();
        }

        // Any failure while building the release-notes dialog is logged, so onCreate still
        // finishes.
        try {
            if (EasyBrowserApp.get().isFirstRun()) {
                showAbout();
            }
        } catch (Throwable e) {
            Log.e("EasyBrowser", "Failed to show dialog", e);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the indicator after state restore so it matches a drawer restored open or closed.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null listener means OK just dismisses the dialog.
        builder.setPositiveButton("OK", null);
        builder.setTitle("New Version - Notes");
        ScrollView scrollView = new ScrollView(this);
        scrollView.setPadding(20, 0, 20, 0);
        TextView textView = new TextView(this);
        // The release-notes string is parsed as HTML, and tags the framework does not handle go to
        // HtmlTagHandler.INSTANCE.
        textView.setText(Html.fromHtml(getString(R.string.release_notes), null, HtmlTagHandler.INSTANCE));
        textView.setTextSize(18);
        textView.setLineSpacing(2, 1.2f);
        scrollView.addView(textView);
        builder.setView(scrollView);
        builder.create().show();
    }

    @Override
    public void showSearchResults() {
        if (dualpane) {
            // The old fragment is removed before a new list replaces it, so the container shows
            // the current results.
            clearResults();
            android.support.v4.app.Fragment details = new SearchResultsListFragment();
            android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.item_detail_container, details);
            ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();

            // Closes the drawer so the new results are not hidden behind it.
            if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            }
        } else {
            Log.i("EasyBrowser", "Showing Search Results Activity");
            Intent intent = new Intent(this, SearchResultsActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void showSearchDetail(int pos, String baseUrl, String baseThumbUrl) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtras(SearchResultsDetailFragment.createBundleArgs(pos, baseUrl, baseThumbUrl, true));
        startActivity(intent);
    }

    /**
     * Does nothing in single pane or when the container is empty.
     */
    public void clearResults() {
        if (dualpane) {
            android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
            if (fragment != null) {
                android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for app messages while resumed; onPause clears this, so a paused activity
        // never receives handleMessage.
        EasyBrowserApp.get().setCallback(this);
        AppUtil.initAds(this);
        AdManager.getInstance().loadAds(this, R.id.ad_container);

        // Every resume opens the drawer, including a return from another screen.
        openDrawer();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        // Only what values 0 and 1 reload ads and count as handled; any other value returns false.
        if (msg.what == 1 || msg.what == 0) {
            handled = true;
            AppUtil.initAds(this);
            AdManager.getInstance().loadAds(this, R.id.ad_container);
        }
        return handled;
    }

    protected void onPause() {
        EasyBrowserApp.get().setCallback(null);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The home item toggles the drawer only when a toggle exists and its indicator is enabled;
        // otherwise it falls through to the release-notes check and the default handling.
        if ((mDrawerToggle != null) && (item != null) && (item.getItemId() == ID_HOME) && mDrawerToggle.isDrawerIndicatorEnabled()) {
            if (drawerLayout.isDrawerVisible(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);

            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
        } else if (item.getItemId() == R.id.menu_release_notes) {
            showAbout();
        } else {
            result = super.onOptionsItemSelected(item);
        }


        return result;
    }

    /**
     * Either 0 or 1; set by a first back press and reset by the timer.
     */
    int backPresses = 0;

    @Override
    public void onBackPressed() {
        if (drawerLayout != null) {
            // Example: a press at 0 ms sets 1 and shows the toast, a second press before 3000 ms
            // exits, and after 3000 ms onFinish resets to 0, so the next press only shows the
            // toast again.
            if (backPresses == 1) {
                super.onBackPressed();
            } else {
                backPresses = 1;
                new CountDownTimer(3000, 3000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        backPresses = 0;
                    }
                }.start();
                ToastUtil.toast(this, R.string.msg_back_again, Toast.LENGTH_LONG);
            }
        } else {
            super.onBackPressed();
        }
    }


    public void openDrawer() {
        if (drawerLayout != null) {
            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.openDrawer(Gravity.START);
            }
            // Posted so syncState runs on a later pass of the UI thread, once the open request has
            // been applied.
            drawerLayout.post(new Runnable() {

                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });
        }
    }

    @Override
    public void downloadTo(JSONObject data, boolean prompt) {
        // Passes the request on unchanged; the delegate does the actual download.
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
}
