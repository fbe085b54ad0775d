/*
 * End-to-end Robolectric test of a first search before any login. The type is picked through its
 * dialog and a keyword is typed. Pressing Search with no stored credentials brings up the login
 * dialog, and after OK the same search carries on behind a progress dialog. The results screen
 * must then list only rows that match both the type and the keyword.
 */
package org.galvovo.android.easybrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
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
public class SearchTest extends AppTestSupport {

    @Test
    public void keywordAndTypeSearchAfterLoginShowsMatchingItems() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor("form", () -> search.findViewById(R.id.field_keyword).getWidth() >= 0);

        // Type VIDEO through the type dialog.
        ((ActionItem) search.findViewById(R.id.field_type)).performClick();
        AlertDialog types = (AlertDialog) latestDialog();
        ListView list = types.getListView();
        // Row 1 of the type list is clicked and OK confirms it; the wait that follows checks that
        // the field now reads VIDEO.
        list.performItemClick(list.getChildAt(1), 1, 1);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("type shown", () -> ((ActionItem) search.findViewById(R.id.field_type)).getValue().equals("VIDEO"));

        ((ASEntryField) search.findViewById(R.id.field_keyword)).getEditText().setText("canyon");
        ((Button) search.findViewById(R.id.search)).performClick();

        // Not configured yet: the login dialog asks, and the search runs on with the credentials.
        waitFor("login dialog", () -> latestDialog() != null && latestDialog().findViewById(R.id.field_username) != null);
        AlertDialog loginDialog = (AlertDialog) latestDialog();
        ((EditText) loginDialog.findViewById(R.id.field_username)).setText("demo");
        ((EditText) loginDialog.findViewById(R.id.field_password)).setText("secret");
        loginDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("results", () -> shadowOf(search).peekNextStartedActivity() != null);
        // The progress dialog is found by type among all shown dialogs; findFirst().get() throws
        // if none was shown. It must contain "Searching".
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof android.app.ProgressDialog).findFirst().get();
        assertTrue(texts(progress.getWindow().getDecorView()).contains("Searching"));
        SearchResultsActivity results = follow(search, SearchResultsActivity.class);
        ListView rows = results.findViewById(android.R.id.list);
        assertTrue(rows.getAdapter().getCount() > 0);
        // Every row must be VIDEO and its field "10" must contain "canyon" in any case; that
        // field's value is the assertion message on failure.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            JSONObject item = (JSONObject) rows.getAdapter().getItem(i);
            assertEquals("VIDEO", item.optString("type"));
            assertTrue(item.optString("10"), item.optString("10").toLowerCase().contains("canyon"));
        }
        assertTrue(String.valueOf(results.getSupportActionBar().getSubtitle()).contains("results"));
    }
}
