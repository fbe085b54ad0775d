/*
 * Shows the search results one page at a time in a swipe pager, opening at the position passed in
 * the launching intent. The page count comes from the app's search result count and is fixed when
 * the adapter is built. Download requests and picker results are passed on to a DownloadDelegate,
 * which starts its pickers through this activity. The title bar progress hook runs first in
 * onCreate, before super.onCreate and setContentView.
 */
package org.galvovo.android.easybrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.telvonia.ads.AdManager;
import com.telvonia.compat.ui.TitleBarProgressManager;
import com.telvonia.ui.Field;

import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity implements TitleBarProgressManager.HasTitleBarProgressManager, DownloadDelegate.HandleDownload {
    private ViewAdapter adapter;
    private Field<ViewPager> pager = new Field<>(R.id.pager);
    /**
     * Read from the intent in onCreate; the adapter compares each page position against it to flag
     * the page opened first.
     */
    private int starting_pos = 0;
    private DownloadDelegate downloadDelegate;
    TitleBarProgressManager progress = new TitleBarProgressManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        progress.onBeforeSetContentView();
        super.onCreate(savedInstanceState);

        // Created before any menu action or activity result can reach downloadTo or
        // onActivityResult, which both still check it for null.
        downloadDelegate = new DownloadDelegate(this);

        setContentView(R.layout.details_activity);

        // Show the Up button in the action bar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pager.setContext(this);
        // The count is taken once here, so the pager does not follow later changes to the result
        // count.
        adapter = new ViewAdapter(getSupportFragmentManager(), EasyBrowserApp.get().getSearchResultCount());

        pager.getView().setAdapter(adapter);
        // Keeps one page built on each side of the visible one.
        pager.getView().setOffscreenPageLimit(1);
        // Falls back to the first page when the extra is absent.
        starting_pos = getIntent().getExtras().getInt("detail_position", 0);
        pager.getView().setCurrentItem(starting_pos);

        AppUtil.initAds(this);
        AdManager.getInstance().loadAds(this, R.id.ad_container);
    }

    private class ViewAdapter extends FragmentStatePagerAdapter {
        private final int count;

        public ViewAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle b = getIntent().getExtras();
            // Every page gets the same baseURL and thumbURL extras from the launching intent; the
            // last argument is true only for the starting page.
            return SearchResultsDetailFragment.newDetails(position, b.getString("baseURL"), b.getString("thumbURL"), starting_pos == position);
        }

        @Override
        public int getCount() {
            return count;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The Up button just closes this screen and returns to whatever launched it.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        return true;
    }

    @Override
    public TitleBarProgressManager getProgress() {
        return progress;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Picker results started by the delegate land in this activity, so they must be forwarded
        // for the pending download to go ahead.
        if (downloadDelegate != null) {
            downloadDelegate.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    public void downloadTo(JSONObject first, boolean prompt) {
        if (downloadDelegate != null) {
            downloadDelegate.downloadTo(first, prompt);
        }
    }
}
