package org.galvovo.android.easybrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.galvovo.android.easybrowser.util.Pair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends AppTestSupport {

    private DetailActivity details(String query) throws Exception {
        login();
        AppInstance.searchData = app().getEasynewsClient().search(query, "1");
        Intent i = new Intent(app(), DetailActivity.class).putExtras(SearchResultsDetailFragment.createBundleArgs(0,
                AppInstance.searchData.getString("baseURL"), AppInstance.searchData.getString("thumbURL"), true));
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
        waitFor("detail page", () -> d.findViewById(R.id.details_generic) != null);
        return d;
    }

    private static String field(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void aVideoResultShowsItsFieldsAndLinksItsPosterAndGroups() throws Exception {
        DetailActivity d = details("?gps=Canyon&fty[]=VIDEO");
        JSONObject item = app().getSearchDetailsFor(0);
        View page = d.findViewById(R.id.details_generic);
        assertNotNull(page.findViewById(R.id.field_vcodec));
        assertEquals(item.getString("10") + item.getString("11"), field(page, R.id.field_filename_full));
        assertTrue(field(page, R.id.field_subject).contains(" & friends <"));
        assertEquals(String.join(" ", item.getJSONArray("alangs").getString(0), item.getJSONArray("alangs").getString(1)) + " ",
                field(page, R.id.field_languages));
        assertEquals(item.getString("14"), field(page, R.id.field_runtime));
        assertEquals(" " + item.getString("9"), field(page, R.id.field_group));
        assertEquals(app().getSearchResultCount(), ((ViewPager) d.findViewById(R.id.pager)).getAdapter().getCount());

        page.findViewById(R.id.field_poster).performClick();
        Intent search = shadowOf(d).getNextStartedActivity();
        assertEquals(SearchFragment.SEARCH_ACTION, search.getAction());
        assertEquals(item.getString("7"), search.getStringExtra("from"));
    }

    @Test
    public void theImageViewerIsPaid() throws Exception {
        DetailActivity d = details("?fty[]=IMAGE");
        ImageView preview = d.findViewById(R.id.preview_image);
        assertTrue(preview.performLongClick());
        // The hi-res picture is the image's own download, which the stand-in serves only with the
        // app's credentials.
        waitFor("hi-res image", () -> ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() > 32);
        preview.performClick();
        assertEquals(app().getString(R.string.unlicenced_title), dialogTitle(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(d).getNextStartedActivity());

        installUnlocker();
        preview.performClick();
        Intent viewer = shadowOf(d).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(EasyBrowserApp.getDownloadURL(app().getSearchDetailsFor(0)), viewer.getStringExtra("url"));
        ImageViewActivity image = Robolectric.buildActivity(ImageViewActivity.class, viewer).setup().get();
        uk.co.senab.photoview.PhotoView photo = (uk.co.senab.photoview.PhotoView)
                ((android.view.ViewGroup) image.findViewById(android.R.id.content)).getChildAt(0);
        waitFor("zoomable picture", () -> photo.getDrawable() != null);
        photo.setScale(2f);
        assertEquals(2f, photo.getScale(), 0.01f);
    }

    @Test
    public void sharingAddsTheCredentialsOnlyWhenAsked() throws Exception {
        DetailActivity d = details("?gps=Canyon&fty[]=VIDEO");
        String url = EasyBrowserApp.getDownloadURL(app().getSearchDetailsFor(0));
        shadowOf(d).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));

        app().getPreferences().edit().putBoolean("prefs_share_username_password_in_url", true).commit();
        shadowOf(d).clickMenuItem(R.id.menu_share);
        share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url.replace("https://", "https://demo:secret@"), share.getStringExtra(Intent.EXTRA_TEXT));

        app().updateAuthentication("me@home", "p:w");
        assertEquals("https://me%40home:p%3Aw@host/x", app().encodeAuthInUrl("https://host/x"));
    }

    @Test
    public void webSearchLooksUpTheMovieOrSeriesTitle() throws Exception {
        Pair<String, Integer> movie = ParseUtils.parseMovie("Red.Canyon.1999.1080p");
        assertEquals("Red Canyon", movie.first);
        assertEquals(Integer.valueOf(1999), movie.second);
        assertEquals("Space Patrol", ParseUtils.parseTVSeries("Space.Patrol.S02E05.720p"));
        assertNull(ParseUtils.parseTVSeries("Red.Canyon.1999.1080p"));

        assertTrue(shadowOf(details("?gps=Red+Canyon+1991&fty[]=VIDEO")).clickMenuItem(R.id.menu_imdb));
        assertEquals("https://www.imdb.com/find?q=Red%20Canyon%201991", shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(details("?gps=Patrol&fty[]=VIDEO")).clickMenuItem(R.id.menu_imdb));
        assertEquals("https://www.imdb.com/find?q=Space%20Patrol", shadowOf(app()).getNextStartedActivity().getDataString());
    }
}
