/*
 * Exercises the settings screen under Robolectric: each test builds the preferences activity,
 * fires one preference's click listener directly, then checks what follows, whether a started
 * intent, a dialog, a toast, stored preferences or the app's folders. Results from started
 * activities are not delivered by Robolectric on its own, so the folder test carries the chooser's
 * result back by hand. Work that runs off the main thread is awaited with waitFor polling rather
 * than assumed finished. The last test blocks the app's task queue with a latch to prove the login
 * dialog's reply waits until the dialog has closed.
 */
package org.galvovo.android.easybrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.telvonia.filechooser.FileChooserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    /**
     * setup() takes the activity through create, start, resume and visible, so the preference tree
     * is inflated before findPreference is called.
     */
    private EasynewsPreferencesActivity open() {
        return Robolectric.buildActivity(EasynewsPreferencesActivity.class).setup().get();
    }

    /**
     * Calls the listener directly instead of clicking a list row; a missing key or a preference
     * with no listener ends in a NullPointerException, which fails the test.
     */
    private static void click(EasynewsPreferencesActivity a, String key) {
        Preference p = a.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    @Test
    public void aVideoFolderChosenInThePickerBecomesTheVideoDownloadFolder() {
        // The default video folder is created before the screen opens, and the picker is then
        // expected to start in exactly that path.
        File movies = app().getVideoDownloadDir();
        movies.mkdirs();
        EasynewsPreferencesActivity settings = open();
        click(settings, "prefs_download_video_dir");
        // The settings screen starts the chooser for a result; that same intent is fed to a real
        // FileChooserActivity so its extras decide the starting folder.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, pick).setup().get();
        TextView path = chooser.findViewById(com.telvonia.common.R.id.chooser_path);
        assertEquals(movies.getAbsolutePath(), path.getText().toString());

        // Going up one level and then creating "Films" makes the new folder a sibling of the
        // default one, which is why the check below uses movies.getParentFile().
        chooser.findViewById(com.telvonia.common.R.id.chooser_up).performClick();
        chooser.findViewById(com.telvonia.common.R.id.chooser_new).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(name.getWindow().getDecorView()).setText("Films");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the dialog's positive button posted to the main thread, so the folder
        // exists and the path label is updated before the asserts.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        File films = new File(movies.getParentFile(), "Films");
        assertTrue(films.isDirectory());
        assertEquals(films.getAbsolutePath(), path.getText().toString());
        chooser.findViewById(com.telvonia.common.R.id.chooser_select).performClick();
        assertTrue(chooser.isFinishing());

        // Hands the chooser's result code and intent back to the settings activity, which triggers
        // its onActivityResult; without this the summary and stored folder would stay unchanged.
        shadowOf(settings).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(films.getAbsolutePath(), settings.findPreference("prefs_download_video_dir").getSummary().toString());
        assertEquals(films, app().getVideoDownloadDir());
        // Later video downloads resolve into the chosen folder: "a.mkv" becomes Films/a.mkv.
        assertEquals(new File(films, "a.mkv"), app().getDownloadFile("VIDEO", "a.mkv"));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }

    @Test
    public void testConnectionSaysWhetherTheCredentialsWork() {
        login();
        EasynewsPreferencesActivity settings = open();
        click(settings, "prefs_test_connection");
        waitFor("ok", () -> app().getString(R.string.msg_username_ok).equals(latestToast()));

        // A wrong password makes the next connection test fail; the dialog's message must carry
        // the HTTP 401 status.
        app().updateAuthentication("demo", "wrong");
        click(settings, "prefs_test_connection");
        waitFor("failure dialog", () -> latestDialog() != null && "Login Failed".equals(dialogTitle(latestDialog())));
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Code: 401"));
    }

    @Test
    public void clearCachesRemovesCachedSearchResults() throws Exception {
        login();
        JSONObject reply = app().getEasynewsClient().search("?gps=Jazz", "1");
        // The search stores its reply under its search_url, so that file must exist before
        // clearing for the final assertFalse to mean anything.
        File cached = app().getCacheManager().getCachedFile(reply.getString("search_url"));
        assertTrue(cached.exists());
        EasynewsPreferencesActivity settings = open();
        click(settings, "prefs_clear_caches");
        // Clearing asks for confirmation first; nothing is removed until the positive button is
        // pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("cleared", () -> app().getString(R.string.msg_cache_cleared).equals(latestToast()));
        assertFalse(cached.exists());
    }

    @Test
    public void manageFeedbackAndActivationOpenTheirScreens() {
        EasynewsPreferencesActivity settings = open();
        click(settings, "prefs_manage_app");
        Intent manage = shadowOf(settings).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, manage.getAction());
        // The details screen is addressed by a package: URI built from the app's own package name.
        assertEquals("package:org.galvovo.android.easybrowser", manage.getDataString());
        click(settings, "prefs_feedback");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // Feedback goes through a chooser, so the ACTION_SEND intent is the one wrapped in
        // EXTRA_INTENT, not the started intent itself.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click(settings, "prefs_activation");
        assertEquals("market://details?id=" + SearchActivity.FULL_PACKAGE, shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void wifiOnlyDownloadsArePaid() {
        // A fresh screen is opened after installUnlocker so the preference's enabled state is read
        // again under the new licence.
        assertFalse(open().findPreference("download_over_wifi").isEnabled());
        installUnlocker();
        assertTrue(open().findPreference("download_over_wifi").isEnabled());
    }

    @Test
    public void withStorageAccessAndNoFolderStoredTheFolderPickerStillOpens() {
        // commit() writes synchronously, so the flag is stored before the screen is built and
        // reads it.
        app().getPreferences().edit().putBoolean("pref_use_saf", true).commit();
        EasynewsPreferencesActivity settings = open();
        click(settings, "prefs_download_video_dir");
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), pick.getComponent().getClassName());
    }

    @Test
    public void theLoginDialogsTestButtonShowsItsReplyAfterClosing() {
        login();
        SearchActivity host = Robolectric.buildActivity(SearchActivity.class).setup().get();
        LoginDialogFragment.newLoginDialog(null, LoginDialogFragment.EVENT_TEST_CONNECTION, null).show(host.getSupportFragmentManager(), "test");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The app's tasks run one at a time: this one holds the test back until the dialog is gone.
        java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
        // This task holds the app's task queue until the latch opens, so the test task started by
        // the dialog cannot run before the dialog is dismissed.
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    closed.await();
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.execute();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("closed", () -> host.getSupportFragmentManager().findFragmentByTag("test") == null);
        // Releasing the latch only after the fragment is gone lets the queued connection test run;
        // its toast must then still appear.
        closed.countDown();
        waitFor("ok", () -> app().getString(R.string.msg_username_ok).equals(latestToast()));
    }
}
