/*
 * Checks that playing a result goes through the local HTTP proxy service. Robolectric records
 * started services without running them, so runProxy drains the queued start intents into one
 * ServiceController, which brings the server up or down. Requests are then made with
 * HttpURLConnection against the URL the app hands to the player, comparing bytes, range replies,
 * headers and the generated playlist. After each test the server is shut down and its intents
 * drained the same way, so no server outlives its test.
 */
package org.galvovo.android.easybrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.galvovo.android.easybrowser.net.RequestBuilder;
import org.galvovo.android.easybrowser.server.EZProxyService;
import org.galvovo.android.easybrowser.server.EZStreamingServerActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest extends AppTestSupport {

    /**
     * One controller per test: created from the first queued intent, then reused for every later
     * one so all commands reach the same service instance.
     */
    private ServiceController<EZProxyService> proxy;

    private void runProxy() {
        Intent i;
        // getNextStartedService returns null once the queue is empty, which ends the loop.
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (proxy == null)
                proxy = Robolectric.buildService(EZProxyService.class, i).create();
            // Each intent is delivered with flags 0 and start id 1.
            proxy.withIntent(i).startCommand(0, 1);
        }
    }

    @After
    public void stopProxy() {
        EZProxyService.shutdownServer(app());
        // runProxy runs after shutdownServer so any start intent it issued is delivered and the
        // server actually stops.
        runProxy();
    }

    private static byte[] get(String url, String range, int expectCode) throws Exception {
        // Retries for up to 10 seconds only on ConnectException, since the server may not yet be
        // listening; a wrong status code fails at once through the assert.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                if (range != null)
                    c.setRequestProperty("Range", range);
                assertEquals(expectCode, c.getResponseCode());
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // InputStream.transferTo needs Java 9 or later.
                    in.transferTo(out);
                    return out.toByteArray();
                }
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void watchNowStreamsTheVideoThroughTheLocalProxy() throws Exception {
        installUnlocker();
        SearchResultsActivity results = results("?gps=Canyon&fty[]=VIDEO");
        SearchResultsListFragment list = (SearchResultsListFragment) results.getSupportFragmentManager()
                .findFragmentById(R.id.item_detail_container);
        list.onContextItemSelected(contextItem(R.id.menu_watch_now, 0));
        runProxy();
        Intent view = shadowOf(results).getNextStartedActivity();
        assertEquals("video/*", view.getType());

        JSONObject item = app().getSearchDetailsFor(0);
        byte[] whole = standIn(EasyBrowserApp.getDownloadURL(item));
        assertArrayEquals(whole, get(view.getDataString(), null, 200));
        // "bytes=100-" asks from offset 100 to the end; a partial reply (206) must hold exactly
        // the tail of the full content.
        byte[] rest = get(view.getDataString(), "bytes=100-", 206);
        assertArrayEquals(Arrays.copyOfRange(whole, 100, whole.length), rest);

        EZStreamingServerActivity status = Robolectric.buildActivity(EZStreamingServerActivity.class).setup().get();
        assertEquals(EasyBrowserApp.getDownloadURL(item), ((TextView) status.findViewById(R.id.ezserver_lasturl)).getText().toString());
        ((Button) status.findViewById(R.id.ezserver_startstop)).performClick();
        runProxy();
        assertFalse(EZProxyService.isOnline());
    }

    @Test
    public void theDurationHeaderAndThePlaylistComeFromTheItem() throws Exception {
        // parseRuntime gives milliseconds: "1:02:03" is 3600 + 120 + 3 = 3723 s, so 3723000;
        // "02:03" is 123 s; text it cannot parse gives 0.
        assertEquals(3723000, EasyBrowserApp.parseRuntime("1:02:03"));
        assertEquals(123000, EasyBrowserApp.parseRuntime("02:03"));
        assertEquals(0, EasyBrowserApp.parseRuntime("n/a"));

        installUnlocker();
        SearchResultsActivity results = results("?gps=Jazz&fty[]=AUDIO");
        JSONObject item = app().getSearchDetailsFor(0);
        ((SearchResultsListFragment) results.getSupportFragmentManager().findFragmentById(R.id.item_detail_container))
                .onContextItemSelected(contextItem(R.id.menu_listen_to_sample, 0));
        runProxy();
        String stream = shadowOf(results).getNextStartedActivity().getDataString();
        get(stream, null, 200);
        HttpURLConnection c = (HttpURLConnection) new URL(stream).openConnection();
        // Duration is whole seconds plus ".0": a runtime of "0:02:00" gives 120000 ms, divided by
        // 1000 is 120, so the header must read "120.0".
        assertEquals(EasyBrowserApp.parseRuntime(item.getString("14")) / 1000 + ".0", c.getHeaderField("X-Content-Duration"));

        String base = "http://127.0.0.1:" + app().getProxyServerPort();
        // The stream URL goes URI-encoded in the u parameter and the song parameter supplies the
        // playlist entry's title.
        String m3u = new String(get(base + "/m3u8/?u=" + android.net.Uri.encode(stream) + "&song=Track", null, 200), "UTF-8");
        assertTrue(m3u, m3u.startsWith("#EXTM3U"));
        // Each entry is an EXTINF line with duration 100 and the title, followed by the stream URL
        // on its own line.
        assertTrue(m3u.contains("#EXTINF:100, Track\n" + stream + "\n"));
    }
}
