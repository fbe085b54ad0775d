/*
 * Robolectric tests for saved searches: saving the keyword form under a title, listing saved
 * entries in a dialog fragment tagged "picksearch", merging them with the account's list on
 * Refresh, and loading an entry back into SearchActivity's form. The field search holds the
 * activity under test, and every helper reads it, so each test sets it before using them. The
 * helpers drive the same menu items and dialogs a user would, and waitFor is used where a change
 * follows a click.
 */
package org.galvovo.android.easybrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.galvovo.android.easybrowser.ui.ASEntryField;
import org.galvovo.android.easybrowser.ui.ActionItem;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedSearchesTest extends AppTestSupport {

    /**
     * Set by each test before any helper runs. A test that rebuilds the activity must set it
     * again, or the helpers read the old screen.
     */
    private SearchActivity search;

    private String keyword() {
        // Reads the value through ASEntryField.getValue() rather than the raw EditText text.
        return ((ASEntryField) search.findViewById(R.id.field_keyword)).getValue();
    }

    /**
     * Types the keyword, opens the save dialog from the menu, enters the title in the dialog's
     * EditText and presses OK, then returns once the dialog has closed. An empty title goes
     * through the same path, and the caller checks the toast for the outcome.
     */
    private void save(String keyword, String title) {
        ((ASEntryField) search.findViewById(R.id.field_keyword)).getEditText().setText(keyword);
        shadowOf(search).clickMenuItem(R.id.menu_save_search);
        waitFor("save dialog", () -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        AlertDialog d = (AlertDialog) latestDialog();
        findEditText(d.getWindow().getDecorView()).setText(title);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("saved", () -> !d.isShowing());
    }

    private SavedSearchesListDialogFragment openList() {
        // Returns the fragment found under the "picksearch" tag once it exists. A test that
        // dismisses the list waits for the tag to be gone before opening it again.
        shadowOf(search).clickMenuItem(R.id.menu_load_saved_searches);
        waitFor("list", () -> search.getSupportFragmentManager().findFragmentByTag("picksearch") != null);
        return (SavedSearchesListDialogFragment) search.getSupportFragmentManager().findFragmentByTag("picksearch");
    }

    private static ListView rows(SavedSearchesListDialogFragment f) {
        // The rows sit under android.R.id.list in the fragment's view. Each adapter item is a
        // JSONObject whose "label" is the saved title.
        return f.getView().findViewById(android.R.id.list);
    }

    private static String label(ListView rows, int i) {
        return ((JSONObject) rows.getAdapter().getItem(i)).optString("label");
    }

    @Test
    public void aSavedSearchIsListedAndLoadsIntoTheForm() {
        login();
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SavedSearchesListDialogFragment empty = openList();
        android.view.View window = empty.getDialog().getWindow().getDecorView();
        // With nothing saved, the list shows only its title, the empty message and two buttons,
        // collected by texts() one per line.
        assertEquals("Saved Searches\nNo saved searches\nCancel\nRefresh\n", texts(window));
        empty.dismiss();
        waitFor("closed", () -> search.getSupportFragmentManager().findFragmentByTag("picksearch") == null);

        // "Jazz" saved as "My jazz" succeeds, while "Blues" with an empty title is refused, so
        // exactly one row is listed afterwards.
        save("Jazz", "My jazz");
        assertEquals(app().getString(R.string.msg_search_saved), latestToast());
        save("Blues", "");
        assertEquals(app().getString(R.string.msg_search_not_saved), latestToast());

        ((ASEntryField) search.findViewById(R.id.field_keyword)).getEditText().setText("");
        SavedSearchesListDialogFragment list = openList();
        ListView rows = rows(list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("My jazz", label(rows, 0));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        waitFor("form filled", () -> "Jazz".equals(keyword()));
    }

    @Test
    public void refreshMergesTheAccountsSearchesAndAnAutoSearchRuns() {
        login();
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        save("Jazz", "Jazz");
        SavedSearchesListDialogFragment list = openList();
        // After Refresh there are two rows: the local "Jazz" and the account's entries merge by
        // label.
        list.getView().findViewById(R.id.refresh).performClick();
        waitFor("merged", () -> rows(list).getAdapter().getCount() == 2);
        // The account's "Jazz" replaces the local one of the same label.
        assertEquals("Jazz", label(rows(list), 0));
        assertEquals("HD movies", label(rows(list), 1));

        // Toggling auto search on row 1 turns it off, and the second toggle turns it back on.
        // Deleting row 0 then leaves "HD movies" alone at index 0 with auto search set.
        list.onContextItemSelected(contextItem(R.id.menu_toggle_auto_search, 1));
        assertEquals(false, ((JSONObject) rows(list).getAdapter().getItem(1)).optBoolean("auto_search"));
        list.onContextItemSelected(contextItem(R.id.menu_toggle_auto_search, 1));
        list.onContextItemSelected(contextItem(R.id.menu_delete, 0));
        assertEquals(1, rows(list).getAdapter().getCount());

        // The server's url is a bare query: it fills the form and, with auto search, runs.
        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
        // peekNextStartedActivity leaves the intent queued. The keyword and type checks show that
        // the query was split into the form fields.
        waitFor("results", () -> shadowOf(search).peekNextStartedActivity() != null);
        assertEquals("Canyon", keyword());
        assertEquals("VIDEO", ((ActionItem) search.findViewById(R.id.field_type)).getValue());
    }

    @Test
    public void anEscapedServerUrlFillsTheForm() throws Exception {
        login();
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchFragment form = (SearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        // The url uses &amp; between its parameters, yet gps=Jazz and fty[]=AUDIO still reach the
        // form, so updateForm accepts the escaped separator.
        form.updateForm("https://host/2.0/search/solr-search/?gps=Jazz&amp;fty[]=AUDIO");
        waitFor("form filled", () -> "Jazz".equals(keyword()));
        assertEquals("AUDIO", ((ActionItem) search.findViewById(R.id.field_type)).getValue());
    }

    @Test
    public void defaultsStartANewFormAndClearEmptiesIt() {
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((ASEntryField) search.findViewById(R.id.field_keyword)).getEditText().setText("Canyon");
        // Set defaults stores the form as a query string, here containing gps=Canyon. A newly
        // built SearchActivity starts with that keyword, and Clear search empties it again.
        shadowOf(search).clickMenuItem(R.id.menu_set_defaults);
        assertTrue(app().getSearchDefaults().contains("gps=Canyon"));

        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor("defaults", () -> "Canyon".equals(keyword()));
        shadowOf(search).clickMenuItem(R.id.menu_clear_search);
        waitFor("cleared", () -> "".equals(keyword()));
    }

    @Test
    public void aTurnedScreenClosesTheSavedSearchesList() {
        login();
        org.robolectric.android.controller.ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).setup();
        search = screen.get();
        openList();
        // recreate() rebuilds the activity as a configuration change would. The new fragment
        // manager must hold no "picksearch" fragment, so an open list does not outlive the change.
        search = screen.recreate().get();
        waitFor("closed", () -> search.getSupportFragmentManager().findFragmentByTag("picksearch") == null);
    }
}
