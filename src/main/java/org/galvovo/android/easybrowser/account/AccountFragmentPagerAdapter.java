/*
 * Supplies the account pager's two pages by index: position 0 is the usage page
 * (AccountInfoFragment) and position 1 is the preferences page (BasicPreferencesFragment), each
 * with a matching tab title.
 */
package org.galvovo.android.easybrowser.account;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class AccountFragmentPagerAdapter extends FragmentPagerAdapter {

    public AccountFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;

        if (position == 0) {
            System.out.println("creating account info");
            f = new AccountInfoFragment();
        } else if (position == 1) {
            f = new BasicPreferencesFragment();
        }

        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;

        if (position == 0) {
            title = "Account Usage";
        } else if (position == 1) {
            title = "Preferences";
        }

        return title;
    }

    @Override
    public int getCount() {
        // Must stay in step with the position branches in getItem and getPageTitle, which return
        // null for any other index.
        return 2;
    }
}
