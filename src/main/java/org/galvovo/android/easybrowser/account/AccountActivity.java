/*
 * Hosts the account screen: a two-page swipe pager whose pages come from
 * AccountFragmentPagerAdapter, an up button that closes the screen, and a subtitle naming the
 * signed-in user. It is also the HasProgress host, so its pages' background tasks cast
 * getActivity() to it to show and hide one shared progress dialog.
 */
package org.galvovo.android.easybrowser.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.galvovo.android.easybrowser.R;
import org.galvovo.android.easybrowser.ui.HasProgress;

public class AccountActivity extends AppCompatActivity implements HasProgress {

    private ViewPager mViewPager;
    /**
     * Null whenever no dialog is showing. showProgress creates it lazily, and hideProgress
     * dismisses and clears it, so the next call builds a new one.
     */
    private ProgressDialog progress = null;
    AccountFragmentPagerAdapter pagerAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setSubtitle("Logged in as " + EasyBrowserApp.get().getUsername());

        pagerAdapter = new AccountFragmentPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void showProgress(String msg) {
        // Reusing an existing dialog means a second showProgress before hideProgress only changes
        // the message and does not stack dialogs.
        if (progress == null) {
            progress = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
            progress.setCancelable(true);
        }
        progress.setMessage(msg);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == android.R.id.home) {
            // Go back to home
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
