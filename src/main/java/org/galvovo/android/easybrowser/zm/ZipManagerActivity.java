/*
 * Hosts the zip manager screen, picking at creation between a two-pane layout, where a chosen
 * queue's items fill a fragment beside the list, and a single-pane one, where they open in
 * ZipItemsActivity. It also owns the progress dialog, passes download requests and activity
 * results to a DownloadDelegate, and lets callers refresh the queue list fragment.
 */
package org.galvovo.android.easybrowser.zm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import org.galvovo.android.easybrowser.DownloadDelegate;
import org.galvovo.android.easybrowser.R;
import org.galvovo.android.easybrowser.ui.HasProgress;
import org.json.JSONObject;

public class ZipManagerActivity extends AppCompatActivity implements HasProgress, DownloadDelegate.HandleDownloadUrl {
    /**
     * True when the inflated layout holds the detail container; set once in onCreate and read by
     * showDetails and isDualPane.
     */
    private boolean dualpane = false;
    /**
     * Created lazily by showProgress and cleared by hideProgress, so at most one dialog is held at
     * a time.
     */
    private ProgressDialog progress = null;

    private DownloadDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receives the downloads and activity results that this activity forwards.
        delegate = new DownloadDelegate(this);
        setContentView(R.layout.zipmanager_activity);
        // The detail container is found only in the two-pane layout, so its presence is the sole
        // test for two-pane mode.
        dualpane = findViewById(R.id.item_detail_container) != null;
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @SuppressWarnings("deprecation")
    public void showDetails(JSONObject item) {
        if (dualpane) {
            // A null item in two-pane mode empties the detail pane; the transaction is committed
            // even when no fragment was there.
            if (item == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
                if (f != null) {
                    ft.remove(f);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                ft.commit();
            } else {
                Fragment details = new ZipItemsListFragment();
                Bundle b = new Bundle();
                // The queue id and the whole item as JSON text go in as arguments, under the same
                // keys as the extras used in single-pane mode.
                b.putString("qname", item.optString("qname"));
                b.putString("jsonq", item.toString());
                details.setArguments(b);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.item_detail_container, details);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        } else {
            // In single-pane mode a null item does nothing.
            if (item != null) {
                Intent i = new Intent(this, ZipItemsActivity.class);
                i.putExtra("qname", item.optString("qname"));
                i.putExtra("jsonq", item.toString());
                startActivity(i);
            }
        }
    }

    public boolean isDualPane() {
        return dualpane;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = false;
        // The home button enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            rv = true;
        } else {
            rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void showProgress(String message) {
        // When a dialog is already open it is reused and only its message changes.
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
            // Dropped so the next showProgress builds a new dialog.
            progress = null;
        }
    }

    public void notifyListChanged() {
        // The fragment in the list container is cast to ZipManagerFragment; nothing happens if no
        // fragment is there.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.item_list);
        if (f != null) {
            ((ZipManagerFragment) f).notifyListChanged();
        }
    }

    @Override
    public void downloadSingleUrl(String url, String destName, boolean extract) {
        if (delegate != null) {
            delegate.downloadURL(url, destName, extract);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (delegate != null) {
            // The delegate handles the result first, then the superclass.
            delegate.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
