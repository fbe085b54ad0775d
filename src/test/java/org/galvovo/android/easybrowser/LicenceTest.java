/*
 * Robolectric tests for the licence gate: what a locked install blocks or shows, and what changes
 * once installUnlocker() has run. Each test builds fresh activities with
 * Robolectric.buildActivity, and tests that need search replies call login() first. The watch test
 * keeps one detail screen across both states, so its second menu click shows that unlocking works
 * on an activity that is already running. The release notes test builds SearchActivity twice and
 * relies on what the first build leaves behind.
 */
package org.galvovo.android.easybrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;
import com.telvonia.unlocker.UnlockActivity;

import org.galvovo.android.easybrowser.server.EZProxyService;
import org.galvovo.android.easybrowser.ui.ASEntryField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest extends AppTestSupport {

    /**
     * Builds the detail screen for the first video in a search. The reply is put into
     * AppInstance.searchData before the activity is built, and the bundle asks for position 0.
     * login() runs first so the search call has credentials.
     */
    private DetailActivity openFirstVideo() throws Exception {
        login();
        AppInstance.searchData = app().getEasynewsClient().search("?gps=Canyon&fty[]=VIDEO", "1");
        Intent i = new Intent(app(), DetailActivity.class)
                .putExtras(SearchResultsDetailFragment.createBundleArgs(0, "", "", true));
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
        // The details view is waited for rather than checked at once, so a view that appears after
        // setup() returns still counts.
        waitFor("detail page", () -> d.findViewById(R.id.details_generic) != null);
        return d;
    }

    @Test
    public void lockedWatchNowShowsTheLicenceDialogAndTheUnlockerPassesIt() throws Exception {
        DetailActivity locked = openFirstVideo();
        // While locked, Watch now only opens the licence dialog: its title must be the unlicenced
        // one and no service may have been started.
        assertTrue(shadowOf(locked).clickMenuItem(R.id.menu_watch_now));
        assertEquals(app().getString(R.string.unlicenced_title), dialogTitle(ShadowDialog.getLatestDialog()));
        // getNextStartedService takes the intent off the queue, so null here means the first click
        // started nothing.
        assertEquals(null, shadowOf(locked).getNextStartedService());

        // After unlocking, the same activity runs the watch flow: the proxy service starts, then a
        // VIEW intent opens a stream url on the local proxy.
        installUnlocker();
        assertTrue(app().isUnlocked());
        assertTrue(shadowOf(locked).clickMenuItem(R.id.menu_watch_now));
        Intent service = shadowOf(locked).getNextStartedService();
        assertEquals(EZProxyService.class.getName(), service.getComponent().getClassName());
        Intent view = shadowOf(locked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("http://127.0.0.1:" + app().getProxyServerPort() + "/stream/"));
    }

    @Test
    public void unlockKeywordOpensTheUnlockScreenAndAWrongCodeStaysLocked() {
        login();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((ASEntryField) search.findViewById(R.id.field_keyword)).getEditText().setText("#unlockme#");
        ((Button) search.findViewById(R.id.search)).performClick();
        // The keyword #unlockme# typed into the search form leads to UnlockActivity, which
        // follow() picks up from the started intents.
        UnlockActivity unlock = follow(search, UnlockActivity.class);

        // The device id shown must be non-empty and must equal the one DeviceUUIDFactory gives for
        // the same context.
        String id = ((android.widget.TextView) unlock.findViewById(com.telvonia.common.R.id.unlock_deviceid)).getText().toString();
        assertFalse(id.isEmpty());
        assertEquals(id, new com.telvonia.util.DeviceUUIDFactory(app()).getDeviceUuid().toString());

        // No code at or past 98997 can be the device's code, and this one is not the other.
        ((EditText) unlock.findViewById(com.telvonia.common.R.id.unlock_code)).setText("99999");
        // A wrong code gives the "Locked" toast and leaves isUnlocked() false.
        unlock.unlock(null);
        assertEquals("Locked", latestToast());
        assertFalse(app().isUnlocked());
    }

    @Test
    public void lockedShowsOneBannerAfterTwoResumesAndTheUnlockItem() {
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
        // setup() followed by pause().resume() gives two resumes, yet the container must hold
        // exactly one AdView, so a second resume adds no second banner. The unlock item stays
        // visible while locked.
        c.pause().resume();
        ViewGroup ads = c.get().findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertTrue(shadowOf(c.get()).getOptionsMenu().findItem(R.id.menu_unlock).isVisible());
    }

    @Test
    public void paidHidesTheAdsAndTheUnlockItem() {
        // installUnlocker() runs before the activity is built, so the paid state applies from
        // setup: ads are disabled, the container is GONE and the unlock item is hidden.
        installUnlocker();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertTrue(app().isAdsDisabled());
        assertEquals(View.GONE, search.findViewById(R.id.ad_container).getVisibility());
        assertFalse(shadowOf(search).getOptionsMenu().findItem(R.id.menu_unlock).isVisible());
    }

    @Test
    public void releaseNotesShowOnceForANewVersionAndFromTheMenu() {
        Robolectric.buildActivity(SearchActivity.class).setup();
        // The first build shows the new version notes. ShadowDialog.reset() clears that dialog so
        // the next check sees only dialogs shown afterwards.
        assertEquals("New Version - Notes", dialogTitle(ShadowDialog.getLatestDialog()));
        ShadowDialog.reset();

        // A second build in the same test shows no notes dialog, but the menu item still opens
        // one.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(again).clickMenuItem(R.id.menu_release_notes));
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
