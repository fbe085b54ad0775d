/*
 * Robolectric checks of the layout SearchActivity picks. A default screen shows the search form
 * and no drawer, while the "large" qualifier adds a drawer, a detail container and an opaque, dark
 * form background. start() idles the main looper after setup so that posted work has run before
 * any view is read.
 */
package org.galvovo.android.easybrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;

import org.galvovo.android.easybrowser.ui.ASEntryField;
import org.galvovo.android.easybrowser.ui.ActionItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends AppTestSupport {

    private SearchActivity start() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private void assertSearchForm(SearchActivity a) {
        // Both layouts share the same form: an action bar, the keyword field, the type picker and
        // a button labelled "Search".
        assertNotNull(a.getSupportActionBar());
        assertNotNull((ASEntryField) a.findViewById(R.id.field_keyword));
        assertNotNull((ActionItem) a.findViewById(R.id.field_type));
        assertEquals("Search", ((Button) a.findViewById(R.id.search)).getText().toString());
    }

    @Test
    public void startsSinglePaneWithTheSearchForm() {
        SearchActivity a = start();
        assertSearchForm(a);
        assertNull(a.findViewById(R.id.drawer_layout));
    }

    @Test
    @Config(qualifiers = "large")
    public void startsTwoPaneWithTheFormInTheDrawer() {
        SearchActivity a = start();
        assertSearchForm(a);
        assertNotNull(a.findViewById(R.id.drawer_layout));
        assertNotNull(a.findViewById(R.id.item_detail_container));
        // The form covers the results under it with the dark theme's own background.
        int background = ((ColorDrawable) a.getSupportFragmentManager().findFragmentById(R.id.search_fragment)
                .getView().getBackground()).getColor();
        // Alpha 0xFF means fully opaque, and a luminance below 0.5 means a dark colour; pure
        // black, for example, has luminance 0. The cast fails unless the background is a
        // ColorDrawable.
        assertEquals(0xFF, Color.alpha(background));
        assertTrue(Color.luminance(background) < 0.5f);
    }
}
