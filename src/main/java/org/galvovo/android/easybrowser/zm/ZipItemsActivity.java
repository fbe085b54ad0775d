/*
 * Hosts ZipItemsListFragment full screen, handing it the launching intent's extras as its
 * arguments, and serves that fragment as both progress display and download handler. Progress uses
 * one cancelable dialog, created on first show and dropped on hide. Download requests go to a
 * DownloadDelegate made in onCreate, and every activity result is passed to that delegate before
 * the default handling runs.
 */
package org.galvovo.android.easybrowser.zm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import org.galvovo.android.easybrowser.DownloadDelegate;
import org.galvovo.android.easybrowser.ui.HasProgress;

import java.util.List;

/**
 * Single-pane host of one queue's items. ZipItemsListFragment reads the "qname" and "jsonq"
 * extras from this activity's intent; downloads go through this activity's own DownloadDelegate.
 */
public class ZipItemsActivity extends AppCompatActivity implements HasProgress, DownloadDelegate.HandleMultiSelectDownloadV2 {
    private ProgressDialog progress = null;
    private DownloadDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = new DownloadDelegate(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on a first start; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment f = new ZipItemsListFragment();
            f.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up simply closes this screen rather than navigating to a parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showProgress(String message) {
        if (progress == null) {
            progress = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
            progress.setCancelable(true);
        }
        progress.setMessage(message);
        progress.show();
    }

    @Override
    public void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    public void downloadSelectedTo(List<DownloadDelegate.DownloadItem> items, boolean prompt) {
        delegate.downloadSelectedTo(items, prompt);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The delegate sees the result first, then the default handling runs so fragments still
        // receive their results.
        delegate.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
