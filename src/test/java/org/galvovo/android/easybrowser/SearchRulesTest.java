/*
 * Tests of search rules below and around the UI: query parsing and formatting in SearchOptions,
 * page and sort defaults in search replies, the result cache, the response to a wrong password,
 * paging, two-pane selection, and the file cache when a body is cut short. Most tests call login()
 * and then use app()'s search client or build activities directly. Preferences are changed with
 * commit(), so a change is in place before the next call reads it.
 */
package org.galvovo.android.easybrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.galvovo.android.easybrowser.cache.FileCacheContentHandler;
import org.galvovo.android.easybrowser.ui.ASEntryField;
import org.galvovo.android.easybrowser.util.HttpResponseException;
import org.galvovo.android.easybrowser.util.NameValuePair;
import org.galvovo.android.easybrowser.util.ViewUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest extends AppTestSupport {

    @Test
    public void searchOptionsKeepRepeatedTypesAndSortModesThroughAFormatRoundTrip() {
        // Repeated fty[] keys keep their order through format() and a fresh parse. The "+" in gps
        // comes back as a space, but the "+" and "-" sort directions come back unchanged.
        EasynewsClient.SearchOptions opts = new EasynewsClient.SearchOptions("?gps=red+canyon");
        opts.add("fty[]", "VIDEO");
        opts.add("fty[]", "AUDIO");
        opts.setValue("s1", "dsize");
        opts.setValue("s1d", "+");
        opts.setValue("s2d", "-");
        EasynewsClient.SearchOptions back = new EasynewsClient.SearchOptions(opts.format("http://savedsearch"));
        NameValuePair[] types = back.getArray("fty[]");
        assertEquals(2, types.length);
        assertEquals("VIDEO", types[0].getValue());
        assertEquals("AUDIO", types[1].getValue());
        assertEquals("red canyon", back.getValue("gps"));
        assertEquals("+", back.getValue("s1d"));
        assertEquals("-", back.getValue("s2d"));
        // setValue on a repeated key replaces only the first entry, so VIDEO, AUDIO becomes IMAGE,
        // AUDIO. clear then removes every entry for the key.
        back.setValue("fty[]", "IMAGE");
        assertEquals("IMAGE", back.getArray("fty[]")[0].getValue());
        assertEquals("AUDIO", back.getArray("fty[]")[1].getValue());
        back.clear("fty[]");
        assertEquals(0, back.getArray("fty[]").length);
    }

    @Test
    public void aSearchWithoutPageOrSortAsksForTheNextPageNewestFirst() throws Exception {
        login();
        // The page size is stored as a string. With size 5 and pno=3 and no page given, the reply
        // is page 4 of 7 with 5 rows.
        app().getPreferences().edit().putString("prefs_pagesize", "5").commit();
        JSONObject reply = app().getEasynewsClient().search("?fty[]=IMAGE&pno=3", null);
        assertEquals(4, reply.getInt("page"));
        assertEquals(7, reply.getInt("numPages"));
        JSONArray data = reply.getJSONArray("data");
        assertEquals(5, data.length());
        // Field "5" is compared as a string from each row to the next and must never increase,
        // which matches s1=xtime in the search_url.
        for (int i = 1; i < data.length(); i++)
            assertTrue(data.getJSONObject(i - 1).getString("5").compareTo(data.getJSONObject(i).getString("5")) >= 0);
        assertTrue(reply.getString("search_url").contains("s1=xtime"));
    }

    @Test
    public void aCachedSearchIsServedWithoutTheService() throws Exception {
        login();
        // The first search writes a cache file named by the reply's search_url. With a wrong
        // password, the same search still returns the same number of rows from that file.
        JSONObject first = app().getEasynewsClient().search("?gps=Jazz", "1");
        assertTrue(app().getCacheManager().getCachedFile(first.getString("search_url")).exists());
        app().updateAuthentication("demo", "wrong");
        JSONObject cached = app().getEasynewsClient().search("?gps=Jazz", "1");
        assertEquals(first.getJSONArray("data").length(), cached.getJSONArray("data").length());

        // With caching off, the search reaches the service, which rejects the wrong password; this
        // surfaces as an HttpResponseException with status 401.
        app().getPreferences().edit().putBoolean("prefs_cache_search_results", false).commit();
        try {
            app().getEasynewsClient().search("?gps=Jazz", "1");
            fail("the service refuses the wrong password");
        } catch (HttpResponseException e) {
            assertEquals(401, e.getStatusCode());
        }
    }

    private SearchActivity searchFor(String keyword) {
        // Builds a new SearchActivity, types the keyword and presses Search; the caller waits for
        // whatever follows.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((ASEntryField) search.findViewById(R.id.field_keyword)).getEditText().setText(keyword);
        ((Button) search.findViewById(R.id.search)).performClick();
        return search;
    }

    @Test
    public void aWrongPasswordLeadsBackToTheLoginDialog() {
        // No login() here: the wrong password is set directly, and the search ends in the login
        // dialog showing the bad username message.
        app().updateAuthentication("demo", "wrong");
        searchFor("Canyon");
        waitFor("login dialog", () -> latestDialog() != null && latestDialog().findViewById(R.id.field_username) != null);
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(app().getString(R.string.msg_bad_username), message.getText().toString());
    }

    @Test
    public void noMatchSaysSo() {
        login();
        SearchActivity search = searchFor("nothing-like-this");
        // A keyword that matches nothing gives the no-results toast and starts no activity.
        waitFor("no results", () -> app().getString(R.string.msg_no_search_results).equals(latestToast()));
        assertEquals(null, shadowOf(search).getNextStartedActivity());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "large")
    public void twoPaneResultsShowBesideTheFormAndSelectAllTicksEveryRow() throws Exception {
        login();
        SearchActivity search = searchFor("Jazz");
        // In the large layout the results fill item_detail_container in the same activity, so no
        // activity is started.
        waitFor("results pane", () -> search.getSupportFragmentManager().findFragmentById(R.id.item_detail_container) != null
                && ((ListView) search.findViewById(android.R.id.list)).getChildCount() > 0);
        assertEquals(null, shadowOf(search).getNextStartedActivity());
        ListView rows = search.findViewById(android.R.id.list);
        check(rows, 0);
        // Select all must set _checked to 1 on every row, and unselect all must set it back to 0.
        clickActionModeItem(search, R.id.menu_select_all);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            assertEquals(1, ((JSONObject) rows.getAdapter().getItem(i)).optInt("_checked"));
        clickActionModeItem(search, R.id.menu_unselect_all);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            assertEquals(0, ((JSONObject) rows.getAdapter().getItem(i)).optInt("_checked"));
    }

    @Test
    public void aSearchIntentRunsOnItsOwnAndResultsPageOn() {
        login();
        app().getPreferences().edit().putString("prefs_pagesize", "10").commit();
        // The SEARCH_ACTION intent with an ns extra runs a search with no button press. With a
        // page size of 10, the first page must hold 10 AUDIO rows.
        Intent i = new Intent(app(), SearchActivity.class).setAction(SearchFragment.SEARCH_ACTION)
                .putExtra("ns", "alt.binaries.sounds.mp3");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        waitFor("results", () -> shadowOf(search).peekNextStartedActivity() != null);
        SearchResultsActivity results = follow(search, SearchResultsActivity.class);
        ListView rows = results.findViewById(android.R.id.list);
        assertEquals(10, rows.getAdapter().getCount());
        for (int n = 0; n < 10; n++)
            assertEquals("AUDIO", ((JSONObject) rows.getAdapter().getItem(n)).optString("type"));
        String first = ((JSONObject) rows.getAdapter().getItem(0)).optString("0");

        ((Button) results.findViewById(R.id.next)).performClick();
        // Next must load page 2 into the same list: the subtitle must equal ab_st_search_results
        // formatted with "32", "2" and "4", and the first row's field "0" must change.
        waitFor("page 2", () -> String.valueOf(results.getSupportActionBar().getSubtitle())
                .equals(app().getString(R.string.ab_st_search_results, "32", "2", "4")));
        assertTrue(!first.equals(((JSONObject) rows.getAdapter().getItem(0)).optString("0")));
    }

    @Test
    public void aReplyThatIsNotJsonIsAJsonError() {
        try {
            // An HTML maintenance page must make the factory throw JSONException, so replies like
            // this surface as JSON errors.
            EasynewsClient.JSONOBJECT_FACTORY.create("<html>Down for maintenance</html>");
            fail("not JSON");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void anEmptiedKeywordNoLongerFiltersTheNextSearch() {
        login();
        SearchActivity search = searchFor("nothing-like-this");
        waitFor("no results", () -> app().getString(R.string.msg_no_search_results).equals(latestToast()));
        ((ASEntryField) search.findViewById(R.id.field_keyword)).getEditText().setText("");
        ((Button) search.findViewById(R.id.search)).performClick();
        waitFor("results", () -> shadowOf(search).peekNextStartedActivity() != null);
    }

    @Test
    public void aTurnedSearchIntentScreenKeepsItsEditsAndSearchesOnce() throws Exception {
        login();
        Intent i = new Intent(app(), SearchActivity.class).setAction(SearchFragment.SEARCH_ACTION)
                .putExtra("ns", "alt.binaries.sounds.mp3");
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, i).setup();
        waitFor("results", () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        // The intent's own search is taken off the queue before the keyword is edited and the
        // screen is rebuilt.
        shadowOf(screen.get()).getNextStartedActivity();
        ((ASEntryField) screen.get().findViewById(R.id.field_keyword)).getEditText().setText("Jazz");
        SearchActivity turned = screen.recreate().get();
        // The fixed pause gives a repeated search time to start before the queue is checked for
        // null.
        Thread.sleep(500);
        waitFor("form", () -> ((ASEntryField) turned.findViewById(R.id.field_keyword)).getValue().equals("Jazz"));
        // The rebuilt screen must keep "Jazz" and start nothing, so the search intent does not run
        // a second time.
        assertNull(shadowOf(turned).getNextStartedActivity());
    }

    @Test
    public void withoutAPageCountThePagePickerListsThePagesSeen() throws Exception {
        login();
        AppInstance.searchData = app().getEasynewsClient().search("?gps=Jazz", "1");
        // With numPages removed and currentSearchQuery set to the reply's search_url, the results
        // screen builds from AppInstance state. Its page picker then lists only the one page seen.
        AppInstance.searchData.remove("numPages");
        AppInstance.currentSearchQuery = AppInstance.searchData.getString("search_url");
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class).setup().get();
        waitFor("rows", () -> ((ListView) results.findViewById(android.R.id.list)).getChildCount() > 0);
        results.findViewById(R.id.select_page).performClick();
        assertEquals(1, ((AlertDialog) latestDialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void theClearIconTakesTheModeAndSideGiven() {
        EditText field = new EditText(app());
        // Mode "always" with side "left" must fill compound drawable slot 0 (left) and leave slot
        // 2 (right) empty.
        ViewUtil.addClearButtonToEditText(app(), field, "", "always", "left");
        assertNotNull(field.getCompoundDrawables()[0]);
        assertNull(field.getCompoundDrawables()[2]);
    }

    @Test
    public void aCacheCopyCutShortLeavesNoFile() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 covers the single request. The chunk size a
        // is hex for 10, matching the ten digits that follow, and no closing 0 chunk is ever sent.
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("localhost"))) {
            // One chunk of the body, then the connection drops.
            new Thread(() -> {
                try (java.net.Socket c = server.accept()) {
                    java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream()));
                    // readLine returns an empty string at the blank line that ends the request
                    // headers.
                    while (!request.readLine().isEmpty()) {
                    }
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes("US-ASCII"));
                } catch (IOException e) {
                }
            }).start();
            FileCacheContentHandler cache = new FileCacheContentHandler(new File(app().getCacheDir(), "content"));
            URL url = new URL("http://localhost:" + server.getLocalPort() + "/short.jpg");
            try {
                // getContent must throw IOException for the cut body, and no file may exist under
                // the url's external form afterwards, so a partial copy is not kept.
                cache.getContent(url.openConnection());
                fail("the copy was cut short");
            } catch (IOException expected) {
            }
            assertFalse(cache.getCachedFile(url.toExternalForm()).exists());
        }
    }
}
