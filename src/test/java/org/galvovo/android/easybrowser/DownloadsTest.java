package org.galvovo.android.easybrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvonia.download.DownloadActivityTabs;
import com.telvonia.download.DownloadApplication;
import com.telvonia.download.DownloadDetailsActivity;
import com.telvonia.download.DownloadService;
import com.telvonia.download.dao.DownloadDAO;

import org.galvovo.android.easybrowser.net.RequestBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends AppTestSupport {

    private ServiceController<DownloadService> service;

    /** Hands every intent the app sent to the download service to one running service. */
    private void runService() {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (!DownloadService.class.getName().equals(i.getComponent().getClassName()))
                continue;
            if (service == null)
                service = Robolectric.buildService(DownloadService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
    }

    private static DownloadDAO row(String localFile) {
        return DownloadApplication.get().getContentManager().queryOneWhere(app(), DownloadDAO.class, "localfile = ?", localFile);
    }

    private DownloadDAO waitForStatus(String localFile, int status) {
        waitFor("status " + status, () -> row(localFile) != null && row(localFile).getStatusCode() == status);
        return row(localFile);
    }

    @Test
    public void aResultDownloadsToAFileWithTheStandInsBytes() throws Exception {
        SearchResultsActivity results = results("?gps=Canyon&fty[]=VIDEO");
        JSONObject item = app().getSearchDetailsFor(0);
        SearchResultsListFragment list = (SearchResultsListFragment) results.getSupportFragmentManager()
                .findFragmentById(R.id.item_detail_container);
        list.onContextItemSelected(contextItem(R.id.menu_download, 0));
        runService();

        File file = app().getDownloadFile("VIDEO", EasyBrowserApp.getFilename(item));
        DownloadDAO done = waitForStatus(Uri.fromFile(file).toString(), DownloadDAO.StatusCodes.DOWNLOADED);
        assertArrayEquals(standIn(EasyBrowserApp.getDownloadURL(item)), Files.readAllBytes(file.toPath()));
        assertEquals(file.length(), done.getDownloadBytes());

        DownloadActivityTabs tabs = Robolectric.buildActivity(DownloadActivityTabs.class).setup().get();
        tabs.getSupportActionBar().setSelectedNavigationItem(1);
        waitFor("finished row", () -> texts(tabs.getWindow().getDecorView()).contains(file.getName()));
        assertTrue(texts(tabs.getWindow().getDecorView()).contains("Completed ("));
    }

    private String startPartial(byte[] prefix, String name) throws Exception {
        JSONObject item = app().getEasynewsClient().search("?gps=" + name, "1").getJSONArray("data").getJSONObject(0);
        File file = app().getDownloadFile(item.getString("type"), EasyBrowserApp.getFilename(item));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(prefix);
        }
        app().downloadItem(EasyBrowserApp.getDownloadURL(item), Uri.fromFile(file));
        runService();
        waitForStatus(Uri.fromFile(file).toString(), DownloadDAO.StatusCodes.DOWNLOADED);
        return EasyBrowserApp.getDownloadURL(item);
    }

    @Test
    public void unlockedAPartialFileResumesWithARangeAndLockedStartsAgain() throws Exception {
        login();
        installUnlocker();
        String url = startPartial(new byte[]{1, 2, 3, 4, 5}, "Track1");
        byte[] whole = standIn(url);
        byte[] resumed = Files.readAllBytes(app().getDownloadFile("AUDIO", Uri.parse(url).getLastPathSegment()).toPath());
        assertEquals(whole.length, resumed.length);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, java.util.Arrays.copyOf(resumed, 5));
        assertArrayEquals(java.util.Arrays.copyOfRange(whole, 5, whole.length), java.util.Arrays.copyOfRange(resumed, 5, whole.length));

        shadowOf(app().getPackageManager()).removePackage(SearchActivity.FULL_PACKAGE);
        url = startPartial(new byte[]{1, 2, 3, 4, 5}, "Track2");
        assertArrayEquals(standIn(url), Files.readAllBytes(app().getDownloadFile("AUDIO", Uri.parse(url).getLastPathSegment()).toPath()));
    }

    @Test
    public void aWaitingDownloadIsPausedResumedAndDeletedFromTheScreens() throws Exception {
        login();
        installUnlocker();
        JSONObject item = app().getEasynewsClient().search("?gps=Sunset", "1").getJSONArray("data").getJSONObject(0);
        File file = app().getDownloadFile("IMAGE", EasyBrowserApp.getFilename(item));
        String local = Uri.fromFile(file).toString();
        DownloadDAO d = DownloadApplication.get().getContentManager().create(DownloadDAO.class);
        d.setDownloadUrl(EasyBrowserApp.getDownloadURL(item));
        d.setLocalFile(local);
        d.setStatusCode(DownloadDAO.StatusCodes.WAITING);
        DownloadApplication.get().getContentManager().save(app(), d);

        DownloadActivityTabs tabs = Robolectric.buildActivity(DownloadActivityTabs.class).setup().get();
        waitFor("row", () -> tab(tabs, 0).contains(file.getName()));
        com.telvonia.download.DownloadListFragment current =
                (com.telvonia.download.DownloadListFragment) tabs.getSupportFragmentManager().getFragments().get(0);
        current.onContextItemSelected(contextItem(R.id.menu_pause, 0));
        runService();
        assertEquals(DownloadDAO.StatusCodes.USER_PAUSED, row(local).getStatusCode());
        current.onContextItemSelected(contextItem(R.id.menu_resume, 0));
        runService();
        waitForStatus(local, DownloadDAO.StatusCodes.DOWNLOADED);
        assertArrayEquals(standIn(EasyBrowserApp.getDownloadURL(item)), Files.readAllBytes(file.toPath()));

        Intent open = new Intent(app(), DownloadDetailsActivity.class).putExtra(DownloadActivityTabs.DOWNLOAD_ITEM_ID, d.getId());
        DownloadDetailsActivity details = Robolectric.buildActivity(DownloadDetailsActivity.class, open).setup().get();
        waitFor("details", () -> texts(details.getWindow().getDecorView()).contains(local));
        assertEquals("Yes", ((TextView) details.findViewById(R.id.download_resumeable)).getText().toString());
        shadowOf(details).clickMenuItem(R.id.menu_delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        runService();
        assertFalse(file.exists());
        assertNull(row(local));
    }

    @Test
    public void losingTheNetworkPausesDownloadsOnlyWhenPaid() {
        add("queued.bin", DownloadDAO.StatusCodes.WAITING, "");
        String local = "/sdcard/Download/queued.bin";
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null);
        Intent lost = new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        app().sendBroadcast(lost);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        runService();
        assertEquals(DownloadDAO.StatusCodes.WAITING, row(local).getStatusCode());

        installUnlocker();
        app().sendBroadcast(lost);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        runService();
        assertEquals(DownloadDAO.StatusCodes.SYSTEM_PAUSED, row(local).getStatusCode());
    }

    @Test
    public void awayFromWifiAFileOverTheCapIsPausedWhenWifiOnlyIsOff() throws Exception {
        login();
        installUnlocker();
        DownloadApplication.get().getPreferences().edit().putString("download_non_wifi_max_size_mb", "1").commit();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null);
        DownloadDAO paused = waitForStatus(queue("Collection_1"), DownloadDAO.StatusCodes.SYSTEM_PAUSED);
        assertEquals("File larger than 1 Mb", paused.getErrorMessage());
    }

    private static String hang() {
        return Uri.fromFile(new File(app().getCacheDir(), "hang.bin")).toString();
    }

    /** One download that hangs on a server that never answers, so the service's only thread is busy. */
    private java.net.ServerSocket busyThread() throws Exception {
        java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        app().downloadItem("http://127.0.0.1:" + silent.getLocalPort() + "/hang", Uri.parse(hang()));
        runService();
        return silent;
    }

    /** Lets the hanging download fail, and its thread finish, before the test ends. */
    private void release(java.net.ServerSocket silent) throws Exception {
        silent.close();
        waitForStatus(hang(), DownloadDAO.StatusCodes.ERROR);
        Thread.sleep(300);
    }

    private String queue(String keyword) throws Exception {
        JSONObject item = app().getEasynewsClient().search("?gps=" + keyword, "1").getJSONArray("data").getJSONObject(0);
        File file = app().getDownloadFile(item.getString("type"), EasyBrowserApp.getFilename(item));
        app().downloadItem(EasyBrowserApp.getDownloadURL(item), Uri.fromFile(file));
        runService();
        return Uri.fromFile(file).toString();
    }

    @Test
    public void aQueuedDownloadThatIsPausedNeverStarts() throws Exception {
        login();
        try (java.net.ServerSocket silent = busyThread()) {
            String local = queue("Mountain");
            DownloadDAO queued = row(local);
            assertEquals(DownloadDAO.StatusCodes.WAITING, queued.getStatusCode());
            service.withIntent(new Intent(app(), DownloadService.class).setAction("PAUSE_DOWNLOAD")
                    .putExtra("id", queued.getId()).putExtra("source", "user")).startCommand(0, 2);
            assertEquals(DownloadDAO.StatusCodes.USER_PAUSED, row(local).getStatusCode());
            release(silent);
            assertEquals(DownloadDAO.StatusCodes.USER_PAUSED, row(local).getStatusCode());
            assertFalse(new File(Uri.parse(local).getPath()).exists());
        }
    }

    @Test
    public void moreDownloadTasksStartTheQueuedOnes() throws Exception {
        login();
        try (java.net.ServerSocket silent = busyThread()) {
            String local = queue("Forest");
            service.withIntent(new Intent(app(), DownloadService.class).setAction("RECONFIGURE")
                    .putExtra("reconfigure_threads", 2).putExtra("source", "user")).startCommand(0, 2);
            waitForStatus(local, DownloadDAO.StatusCodes.DOWNLOADED);
            release(silent);
        }
    }

    @Test
    public void anHttpErrorIsRecordedAsStatus49WithItsMessage() {
        login();
        File file = new File(app().getDefaultDownloadDir(), "missing.bin");
        app().downloadItem(EasynewsClient.url("/dl/0000missing.bin/missing.bin"), Uri.fromFile(file));
        runService();
        DownloadDAO failed = waitForStatus(Uri.fromFile(file).toString(), DownloadDAO.StatusCodes.ERROR);
        assertTrue(failed.getErrorMessage(), failed.getErrorMessage().contains("404"));
    }

    @Test
    public void aTaskThatFailsBeforeItStartsIsRecordedAsAnError() {
        // A document whose provider is gone: the provider fails before it requests anything.
        DownloadDAO d = DownloadApplication.get().getContentManager().create(DownloadDAO.class);
        d.setDownloadUrl(EasynewsClient.url("/dl/nowhere"));
        d.setLocalFile("content://com.example.gone/document/a.bin");
        DownloadApplication.get().callDownloadService("ADD_DOWNLOAD", d, null);
        runService();
        waitFor("error", () -> {
            android.database.Cursor c = DownloadApplication.get().getContentManager().queryAll(app(), DownloadDAO.class);
            boolean failed = c.moveToFirst() && DownloadApplication.get().getContentManager().createFromCursor(c, DownloadDAO.class).getStatusCode() == DownloadDAO.StatusCodes.ERROR;
            c.close();
            return failed;
        });
        // The row is written before the task leaves the service's map, on the task's own thread.
        waitFor("task gone", () -> DownloadService.getDownloadFromMap(1) == null);
    }

    @Test
    public void lockedMultiSelectPauseAllAndPreferencesAskForThePaidVersion() throws Exception {
        SearchResultsActivity results = results("?gps=Jazz&fty[]=AUDIO");
        ListView rows = results.findViewById(android.R.id.list);
        check(rows, 0);
        check(rows, 1);
        clickActionModeItem(results, R.id.menu_download_selected);
        assertEquals(app().getString(R.string.unlicenced_title), dialogTitle(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(app()).getNextStartedService());

        DownloadActivityTabs tabs = Robolectric.buildActivity(DownloadActivityTabs.class).setup().get();
        for (int id : new int[]{R.id.menu_pause_all, R.id.menu_preferences}) {
            ShadowDialog.reset();
            shadowOf(tabs).clickMenuItem(id);
            assertEquals(app().getString(R.string.unlicenced_title), dialogTitle(ShadowDialog.getLatestDialog()));
        }
        assertNull(shadowOf(tabs).getNextStartedActivity());
        Intent sent;
        while ((sent = shadowOf(app()).getNextStartedService()) != null)
            assertEquals("QUERY_STATUS", sent.getAction());

        installUnlocker();
        shadowOf(tabs).clickMenuItem(R.id.menu_preferences);
        com.telvonia.download.DownloadPreferencesActivity prefs = follow(tabs, com.telvonia.download.DownloadPreferencesActivity.class);
        assertNotNull(prefs.findPreference("download_threads"));
        assertTrue(prefs.findPreference("download_over_wifi").isEnabled());
    }

    private static void add(String file, int status, String error) {
        DownloadDAO d = DownloadApplication.get().getContentManager().create(DownloadDAO.class);
        d.setDownloadUrl("https://localhost/dl/" + file);
        d.setLocalFile("/sdcard/Download/" + file);
        d.setStatusCode(status);
        d.setSize(2000);
        d.setDownloadBytes(500);
        d.setErrorMessage(error);
        DownloadApplication.get().getContentManager().save(app(), d);
    }

    private static String tab(DownloadActivityTabs tabs, int n) {
        android.support.v4.app.Fragment f = tabs.getSupportFragmentManager().getFragments().get(n);
        return f.getView() == null ? "" : texts(f.getView());
    }

    @Test
    public void theTabsSplitCurrentFromFinishedAndSayEachStatus() {
        add("waiting.bin", 0, "");
        add("paused.bin", 5, "");
        add("broken.bin", DownloadDAO.StatusCodes.ERROR, "Failed: 404");
        add("done.bin", DownloadDAO.StatusCodes.DOWNLOADED, "");
        DownloadActivityTabs tabs = Robolectric.buildActivity(DownloadActivityTabs.class).setup().get();
        waitFor("current", () -> tab(tabs, 0).contains("broken.bin") && tab(tabs, 1).contains("done.bin"));
        String current = tab(tabs, 0);
        assertTrue(current.contains("Waiting"));
        assertTrue(current.contains("User Paused (1.5 kB remaining)"));
        assertTrue(current.contains("Error: Failed: 404"));
        assertFalse(current.contains("done.bin"));
        assertFalse(tab(tabs, 1).contains("paused.bin"));
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, tabs.getSupportActionBar().getNavigationMode());
    }

    /** A plain HTTP server on this machine that answers every request with the handler. */
    private static HttpServer serve(com.sun.net.httpserver.HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    @Test
    public void aServerThatIgnoresTheRangeGivesTheWholeFileOnce() throws Exception {
        login();
        installUnlocker();
        byte[] whole = "the whole file, sent whatever the range asked".getBytes("UTF-8");
        HttpServer server = serve(x -> {
            x.sendResponseHeaders(200, whole.length);
            x.getResponseBody().write(whole);
            x.close();
        });
        try {
            File file = new File(app().getCacheDir(), "ranged.bin");
            Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
            app().downloadItem("http://localhost:" + server.getAddress().getPort() + "/ranged.bin", Uri.fromFile(file));
            runService();
            waitForStatus(Uri.fromFile(file).toString(), DownloadDAO.StatusCodes.DOWNLOADED);
            assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void resumingAllLeavesAQueuedDownloadWithItsOneTask() throws Exception {
        login();
        installUnlocker();
        try (java.net.ServerSocket silent = busyThread()) {
            String local = queue("Mountain");
            service.withIntent(new Intent(app(), DownloadService.class).setAction("RESUME_ALL")
                    .putExtra("source", "user")).startCommand(0, 2);
            service.withIntent(new Intent(app(), DownloadService.class).setAction("PAUSE_DOWNLOAD")
                    .putExtra("id", row(local).getId()).putExtra("source", "user")).startCommand(0, 3);
            release(silent);
            assertEquals(DownloadDAO.StatusCodes.USER_PAUSED, row(local).getStatusCode());
            assertFalse(new File(Uri.parse(local).getPath()).exists());
        }
    }

    @Test
    public void aDocumentThatCannotBeMadeInTheStoredFolderSaysTheDownloadFailed() throws Exception {
        installUnlocker();
        SearchResultsActivity results = results("?gps=Jazz&fty[]=AUDIO");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_use_saf", true).commit();
        ListView rows = results.findViewById(android.R.id.list);
        JSONObject first = (JSONObject) rows.getAdapter().getItem(0);
        app().setDefaultDownloadDirUri(EasyBrowserApp.getType(first), EasyBrowserApp.getFilename(first),
                DocumentsContract.buildTreeDocumentUri("com.example.gone", "Music"));
        SearchResultsListFragment list = (SearchResultsListFragment) results.getSupportFragmentManager()
                .findFragmentById(R.id.item_detail_container);

        list.onContextItemSelected(contextItem(R.id.menu_download, 0));
        assertEquals(app().getString(R.string.msg_downloading_failed), latestToast());

        org.robolectric.shadows.ShadowToast.reset();
        check(rows, 0);
        check(rows, 1);
        clickActionModeItem(results, R.id.menu_download_selected);
        assertEquals(2, org.robolectric.shadows.ShadowToast.shownToastCount());
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
