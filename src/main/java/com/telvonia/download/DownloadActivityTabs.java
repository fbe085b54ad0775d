/*
 * Shows downloads in two DownloadListFragment tabs: one for entries whose status code is not
 * DOWNLOADED, sorted by id, and one for finished entries, newest id first. Menu actions send
 * PAUSE_ALL, RESUME_ALL or CLEAR_ALL_COMPLETED intents with source "user" to DownloadService.
 * Preferences, pause all and resume all need DownloadApplication to report unlocked; otherwise a
 * LicenseCheck message is shown. showDetails either swaps a DownloadDetailsFragment into the
 * detail container or starts DownloadDetailsActivity, depending on whether the layout has that
 * container. A DownloadMontitor resumes and pauses along with the activity.
 */
package com.telvonia.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.telvonia.compat.ui.tabs.AppCompatFragmentTabsPagerActivity;
import com.telvonia.download.dao.DownloadDAO;
import com.telvonia.ui.Dialogs;

import org.galvovo.android.easybrowser.LicenseCheck;
import org.galvovo.android.easybrowser.R;

public class DownloadActivityTabs extends AppCompatFragmentTabsPagerActivity {
    /**
     * Key for the download id, used both as a fragment argument and as an intent extra.
     */
    public static final String DOWNLOAD_ITEM_ID = "download_id";
    /**
     * True when the layout contains R.id.item_detail_container; set in onCreate.
     */
    private boolean dualpane = false;
    /**
     * Created with this activity and driven from onResume and onPause.
     */
    private DownloadMontitor monitor = new DownloadMontitor(this);

    @Override
    protected void fillTabs(TabsAdapter tabs, ActionBar bar) {
        Bundle args = new Bundle();
        // The "current" flag and the where, where_args and sort values reach the list fragment as
        // its arguments. The status code is bound as its decimal text through String.valueOf.
        args.putBoolean("current", true);
        args.putString("where", "statuscode <> ?");
        args.putStringArray("where_args", new String[] { String.valueOf(DownloadDAO.StatusCodes.DOWNLOADED) });
        args.putString("sort", "_id");
        tabs.addTab(bar.newTab()
                .setText(R.string.tab_downloading),
                DownloadListFragment.class,
                args
        );
        Bundle args2 = new Bundle();
        args2.putString("where", "statuscode = ?");
        args2.putStringArray("where_args", new String[] { String.valueOf(DownloadDAO.StatusCodes.DOWNLOADED) });
        // Finished downloads are listed highest _id first, so the latest one is on top.
        args2.putString("sort", "_id desc");
        tabs.addTab(bar.newTab()
                        .setText(R.string.tab_finished),
                DownloadListFragment.class,
                args2
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            finish();
        } else if (item.getItemId()==R.id.menu_preferences) {
            // When locked, only a message is shown and no intent is sent.
            if (!DownloadApplication.get().isUnlocked()) {
                LicenseCheck.message(this, "Download preferences only available in the Paid Version.");
            } else {
                Intent i = new Intent(this, DownloadPreferencesActivity.class);
                startActivity(i);
            }
        } else if (item.getItemId()==R.id.menu_clear_all) {
            // The clear request reaches the service only after the user confirms the dialog.
            Dialogs.confirm(this,
                    "Remove All Completed?",
                    "Press OK to remove all completed downloads.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(DownloadActivityTabs.this, DownloadService.class);
                    i.setAction("CLEAR_ALL_COMPLETED");
                    i.putExtra("source", "user");
                    startService(i);
                }
            });
        } else if (item.getItemId()==R.id.menu_pause_all) {
            if (!DownloadApplication.get().isUnlocked()) {
                LicenseCheck.message(this, "Pause All is only available in the Paid Version.");
            } else {
                pauseAll();
            }
        } else if (item.getItemId()==R.id.menu_resume_all) {
            if (!DownloadApplication.get().isUnlocked()) {
                LicenseCheck.message(this, "Resume All is only available in the Paid Version");
            } else {
                Intent i = new Intent(this, DownloadService.class);
                i.setAction("RESUME_ALL");
                i.putExtra("source", "user");
                startService(i);
            }
        } else {
            // Unhandled items go to the superclass and its result is returned; every handled
            // branch returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void pauseAll() {
        Intent i = new Intent(this, DownloadService.class);
        i.setAction("PAUSE_ALL");
        i.putExtra("source", "user");
        startService(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dl_download_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void showDetails(long id) {
        // In dual-pane mode the details fragment replaces the detail container's content with no
        // back-stack entry. Otherwise DownloadDetailsActivity gets the id as an extra.
        if (dualpane) {
            Fragment details = new DownloadDetailsFragment();
            Bundle b = new Bundle();
            b.putLong(DOWNLOAD_ITEM_ID, id);
            details.setArguments(b);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.item_detail_container, details);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        } else {
            Intent i = new Intent(this, DownloadDetailsActivity.class);
            i.putExtra(DOWNLOAD_ITEM_ID, id);
            startActivity(i);
        }
    }

    public boolean isDualPane() { return dualpane; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Dual-pane mode depends on whether the current layout has the detail container, searched
        // after super.onCreate.
        dualpane = findViewById(R.id.item_detail_container) != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The monitor resumes after the activity does and pauses before it does.
        monitor.onResume();
    }

    @Override
    protected void onPause() {
        monitor.onPause();
        super.onPause();
    }
}
