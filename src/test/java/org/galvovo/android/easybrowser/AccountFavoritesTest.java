/*
 * Drives the favorites and account screens end to end under Robolectric after logging in. waitFor
 * polls until each screen's loaded data appears, and then the tests check the shown text, the
 * started intents and the toasts.
 */
package org.galvovo.android.easybrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.galvovo.android.easybrowser.account.AccountActivity;
import org.galvovo.android.easybrowser.fav.FavoritesActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountFavoritesTest extends AppTestSupport {

    @Test
    public void favoritesListTheAccountsGroupsAndAGroupStartsASearch() {
        login();
        FavoritesActivity favs = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // The adapter is in place only once the favorites have loaded, so poll for it before
        // reading counts.
        waitFor("favorites", () -> ((ExpandableListView) favs.findViewById(R.id.fav_list_fragment)).getExpandableListAdapter() != null);
        ExpandableListView list = favs.findViewById(R.id.fav_list_fragment);
        // Three groups, with two children in the first, come from the account data the test runs
        // against.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        list.expandGroup(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Flat position 2 is group 0's second child once group 0 is expanded: 0 is the group
        // header, 1 the first child and 2 the second.
        list.performItemClick(null, 2, list.getExpandableListAdapter().getChildId(0, 1));
        Intent search = shadowOf(favs).getNextStartedActivity();
        assertEquals(SearchFragment.SEARCH_ACTION, search.getAction());
        // The clicked entry's name travels as the "ns" extra of a search intent.
        assertEquals("alt.binaries.hdtv", search.getStringExtra("ns"));
    }

    @Test
    public void theUsageTabShowsTheAccountsFigures() {
        login();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitFor("usage", () -> ((TextView) account.findViewById(R.id.account_gigbank)).getText().length() > 0);
        assertEquals("23.28 GB", ((TextView) account.findViewById(R.id.account_gigbank)).getText().toString());
        assertTrue(((TextView) account.findViewById(R.id.account_loyalty)).getText().toString().endsWith("points"));
        // The first page shows only the two tab titles as text.
        assertEquals("Account Usage\nPreferences", texts(((ViewPager) account.findViewById(R.id.pager)).getChildAt(0)).trim());
    }

    @Test
    public void safeModeTurnsOffAndOnAgain() {
        login();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((ViewPager) account.findViewById(R.id.pager)).setCurrentItem(1);
        Button toggle = account.findViewById(R.id.btn_safe_mode_toggle);
        // Page 1 holds the preferences, and the button label reflects the loaded safe-mode state,
        // which starts on.
        waitFor("prefs", () -> toggle.getText().toString().equals("Turn Off Safe Mode"));
        toggle.performClick();
        // Each click flips the state, and the label changes only once the update completes, hence
        // the polls.
        waitFor("off", () -> toggle.getText().toString().equals("Turn On Safe Mode"));
        toggle.performClick();
        waitFor("on", () -> toggle.getText().toString().equals("Turn Off Safe Mode"));
    }

    @Test
    public void aFailedUsageLoadClosesTheScreen() {
        // Credentials that fail, so the usage load errors.
        app().updateAuthentication("demo", "wrong");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // On a failed load the screen finishes itself and reports the failure in a toast.
        waitFor("closed", account::isFinishing);
        assertEquals("Unable to get Account Info at this time", latestToast());
    }

    @Test
    public void leavingWhileTheAccountLoadsOrUpdatesIsQuiet() {
        login();
        // Destroyed straight after setup while the account may still be loading; the pending work
        // is then run to its end, and the test passes only if nothing throws.
        Robolectric.buildActivity(AccountActivity.class).setup().pause().stop().destroy();
        finishEarlierTasks();

        org.robolectric.android.controller.ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class).setup();
        ((ViewPager) screen.get().findViewById(R.id.pager)).setCurrentItem(1);
        Button toggle = screen.get().findViewById(R.id.btn_safe_mode_toggle);
        waitFor("prefs", () -> toggle.getText().toString().equals("Turn Off Safe Mode"));
        // Leaves the safe-mode update in flight while the screen is torn down.
        toggle.performClick();
        screen.pause().stop().destroy();
        finishEarlierTasks();
    }
}
