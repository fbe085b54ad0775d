/*
 * Shows download details on a screen of their own from the dl_download_details_activity layout;
 * the up button finishes the activity, and a DownloadMontitor resumes and pauses with it.
 */
package com.telvonia.download;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import org.galvovo.android.easybrowser.R;

public class DownloadDetailsActivity extends AppCompatActivity {
    private DownloadMontitor monitor = new DownloadMontitor(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dl_download_details_activity);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            finish();
            // Up just finishes this activity, returning to whatever launched it rather than
            // opening a parent screen.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        monitor.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        monitor.onResume();
    }
}
