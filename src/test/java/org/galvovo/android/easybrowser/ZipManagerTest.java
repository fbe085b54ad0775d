/*
 * Covers the zip manager: adding results to queues, the queue list, the items of one queue,
 * downloading a queue's NZB, and clearing queues. Each test first empties the queues it uses
 * through ZipManagerController.clearQueues so counts such as "2 files" start from zero. Queue
 * content is set either through the search results UI or directly through the client's
 * addToZipManager, then the activities are built and their list adapters awaited with waitFor,
 * since loading runs in the background. The list always holds 11 queues, and list positions follow
 * queue names in order, so position 2 is queue "3" and position 7 is queue "8".
 */
package org.galvovo.android.easybrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.telvonia.json.JsonCursor;

import org.galvovo.android.easybrowser.zm.ZipItemsActivity;
import org.galvovo.android.easybrowser.zm.ZipManagerActivity;
import org.galvovo.android.easybrowser.zm.ZipManagerController;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZipManagerTest extends AppTestSupport {

    /**
     * Finds a queue by its qname; an absent queue fails the test with an AssertionError instead of
     * returning null.
     */
    private static JSONObject queue(JSONArray list, String qname) throws Exception {
        for (int i = 0; i < list.length(); i++)
            if (qname.equals(list.getJSONObject(i).getString("qname")))
                return list.getJSONObject(i);
        throw new AssertionError("no queue " + qname);
    }

    @Test
    public void twoResultsAddedToAQueueShowAsItsItems() throws Exception {
        installUnlocker();
        login();
        // Queue "3" is emptied first so that after adding two results its description reads
        // exactly "2 files".
        ZipManagerController.clearQueues(Arrays.asList("3"));
        SearchResultsActivity results = results("?gps=Jazz&fty[]=AUDIO");
        ListView rows = results.findViewById(android.R.id.list);
        check(rows, 0);
        check(rows, 1);
        clickActionModeItem(results, R.id.menu_add_to_zipmanager_selected);
        waitFor("queue dialog", () -> results.getSupportFragmentManager().findFragmentByTag("zipmanager") != null);
        AddToZipManagerDialogFragment add = (AddToZipManagerDialogFragment) results.getSupportFragmentManager().findFragmentByTag("zipmanager");
        ((EditText) add.getView().findViewById(R.id.field_qname)).setText("Jazz picks");
        ((Spinner) add.getView().findViewById(R.id.field_q)).setSelection(4);
        add.getView().findViewById(R.id.ok).performClick();
        waitFor("added", () -> app().getString(R.string.msg_added_to_zipmanager).equals(latestToast()));

        app().startZipManager(results);
        ZipManagerActivity zm = follow(results, ZipManagerActivity.class);
        ListView queues = zm.findViewById(android.R.id.list);
        // The adapter is set once loading finishes; the count must reach all 11 queues before rows
        // are read.
        waitFor("queues", () -> queues.getAdapter() != null && queues.getAdapter().getCount() == 11);
        Cursor c = (Cursor) queues.getAdapter().getItem(2);
        JSONObject q3 = JsonCursor.getJSONObject(c);
        assertEquals("3", q3.getString("qname"));
        assertEquals("Jazz picks", q3.getString("name"));
        assertEquals("2 files", q3.getString("desc"));

        // performItemClick takes the row view, its position and its id; position 2 opens queue
        // "3".
        queues.performItemClick(queues.getChildAt(2), 2, 2);
        ZipItemsActivity items = follow(zm, ZipItemsActivity.class);
        ListView list = items.findViewById(android.R.id.list);
        waitFor("items", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Jazz picks", items.getSupportActionBar().getSubtitle());
    }

    @Test
    public void aQueuesNzbDownloadsToTheChosenFolder() throws Exception {
        installUnlocker();
        login();
        ZipManagerController.clearQueues(Arrays.asList("4"));
        JSONObject item = app().getEasynewsClient().search("?gps=Canyon", "1").getJSONArray("data").getJSONObject(0);
        // addToZipManager takes the result ids, the queue's display name and the queue name, here
        // "Films" in queue "4".
        app().getEasynewsClient().addToZipManager(Arrays.asList(item.getString("0")), "Films", "4");
        ZipManagerActivity zm = org.robolectric.Robolectric.buildActivity(ZipManagerActivity.class).setup().get();
        ListView queues = zm.findViewById(android.R.id.list);
        waitFor("queues", () -> queues.getAdapter() != null && queues.getAdapter().getCount() == 11);
        ((android.support.v4.app.ListFragment) zm.getSupportFragmentManager().findFragmentById(R.id.item_list))
                .onContextItemSelected(contextItem(R.id.menu_download_nzb, 3));
        waitFor("folder chooser", () -> zm.getSupportFragmentManager().findFragmentByTag("files") != null);
        com.telvonia.widgets.fc.FileChooserFragment chooser =
                (com.telvonia.widgets.fc.FileChooserFragment) zm.getSupportFragmentManager().findFragmentByTag("files");
        // The shown folder is read before selecting, because the expected local file name is built
        // from it.
        String folder = ((android.widget.TextView) chooser.getView().findViewById(R.id.chooser_path)).getText().toString();
        chooser.getView().findViewById(R.id.chooser_select).performClick();

        // Downloading does not write the file directly; it starts a service with an ADD_DOWNLOAD
        // intent whose ContentValues carry the target path and source URL.
        android.content.Intent add = shadowOf(app()).getNextStartedService();
        assertEquals("ADD_DOWNLOAD", add.getAction());
        android.content.ContentValues values = add.getParcelableExtra("download");
        // The NZB file name joins queue name and display name: queue "4" named "Films" gives
        // 4_Films.zip.nzb.
        assertEquals(new java.io.File(folder, "4_Films.zip.nzb").getAbsolutePath(), values.getAsString("localfile"));
        String nzb = new String(standIn(values.getAsString("downloadurl")), "UTF-8");
        // The NZB subject is the item's name (field "10") followed by its extension (field "11").
        assertTrue(nzb.contains("subject=\"" + item.getString("10") + item.getString("11") + "\""));
    }

    @Test
    public void checkedItemsAreDeletedAndMovedAndTheQueueRenamedFromItsScreen() throws Exception {
        login();
        // Queue "8" is cleared too, since it receives the moved item and must end with exactly
        // one.
        ZipManagerController.clearQueues(Arrays.asList("7", "8"));
        JSONArray found = app().getEasynewsClient().search("?fty[]=AUDIO", "1").getJSONArray("data");
        app().getEasynewsClient().addToZipManager(Arrays.asList(found.getJSONObject(0).getString("0"),
                found.getJSONObject(1).getString("0"), found.getJSONObject(2).getString("0")), "Mix", "7");
        android.content.Intent open = new android.content.Intent(app(), ZipItemsActivity.class)
                .putExtra("qname", "7").putExtra("jsonq", new JSONObject().put("qname", "7").toString());
        ZipItemsActivity items = org.robolectric.Robolectric.buildActivity(ZipItemsActivity.class, open).setup().get();
        ListView list = items.findViewById(android.R.id.list);
        // Rows are clicked through getChildAt, so the wait covers both the adapter count and the
        // laid-out child views.
        waitFor("items", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3 && list.getChildCount() == 3);

        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        shadowOf(items).clickMenuItem(R.id.menu_delete);
        // One of three items deleted leaves two.
        waitFor("deleted", () -> list.getAdapter().getCount() == 2);

        shadowOf(items).clickMenuItem(R.id.menu_rename_q);
        android.support.v7.app.AlertDialog name = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(name.getWindow().getDecorView()).setText("Evening mix");
        name.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("renamed", () -> "Evening mix".equals(String.valueOf(items.getSupportActionBar().getSubtitle())));
        // Renaming changes the display name only; the first row still belongs to queue "7".
        assertEquals("7", JsonCursor.getJSONObject((Cursor) list.getAdapter().getItem(0)).getString("qname"));

        // The list reloads after renaming, so the test waits for the two rows to be laid out again
        // before clicking one.
        waitFor("rows", () -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        shadowOf(items).clickMenuItem(R.id.menu_move_to_q);
        android.support.v7.app.AlertDialog queues = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 7 in the queue picker is queue "8"; one item moved leaves one in "7" and one in
        // "8".
        queues.getListView().performItemClick(null, 7, 7);
        waitFor("moved", () -> list.getAdapter().getCount() == 1);
        assertEquals("7", JsonCursor.getJSONObject((Cursor) list.getAdapter().getItem(0)).getString("qname"));
        assertEquals(1, ZipManagerController.parseZipManagerQueueItems("8").length());
    }

    @Test
    public void lockedAddingSeveralResultsShowsTheLicenceDialog() throws Exception {
        // No installUnlocker here, so adding several results must stop at the licence dialog and
        // never open the queue dialog.
        SearchResultsActivity results = results("?gps=Jazz&fty[]=AUDIO");
        ListView rows = results.findViewById(android.R.id.list);
        check(rows, 0);
        check(rows, 1);
        clickActionModeItem(results, R.id.menu_add_to_zipmanager_selected);
        assertEquals(app().getString(R.string.unlicenced_title), dialogTitle(ShadowDialog.getLatestDialog()));
        assertEquals(null, results.getSupportFragmentManager().findFragmentByTag("zipmanager"));
    }

    @Test
    public void theQueueListParsesDefaultEmptyAndUnqueuedQueues() throws Exception {
        login();
        // clearQueues returns the resulting queue list, 11 entries including the unqueued "Z".
        JSONArray list = ZipManagerController.clearQueues(Arrays.asList("1", "Z"));
        assertEquals(11, list.length());
        JSONObject first = queue(list, "1");
        assertTrue(first.getBoolean("isdefault"));
        assertTrue(first.getBoolean("isempty"));
        assertFalse(queue(list, "2").getBoolean("isdefault"));
        assertEquals("Unqueued Files", queue(list, "Z").getString("name"));

        app().getEasynewsClient().addToZipManager(Arrays.asList(app().getEasynewsClient().search("?gps=Canyon", "1")
                .getJSONArray("data").getJSONObject(0).getString("0")), "", "Z");
        JSONObject z = queue(app().getEasynewsClient().loadZipManager(), "Z");
        assertFalse(z.getBoolean("isempty"));
        assertTrue(z.getString("download_http").endsWith(".zip"));
        assertEquals("7 days", z.getString("expires"));

        // autoQueue("Z") leaves "Z" empty afterwards.
        JSONArray after = ZipManagerController.autoQueue("Z");
        assertTrue(queue(after, "Z").getBoolean("isempty"));
    }

    @Test
    public void aFailedClearSaysSoAndClearAllEmptiesEveryQueue() throws Exception {
        login();
        app().getEasynewsClient().addToZipManager(Arrays.asList(app().getEasynewsClient().search("?gps=Canyon", "1")
                .getJSONArray("data").getJSONObject(0).getString("0")), "Films", "5");
        ZipManagerActivity zm = org.robolectric.Robolectric.buildActivity(ZipManagerActivity.class).setup().get();
        ListView queues = zm.findViewById(android.R.id.list);
        waitFor("queues", () -> queues.getAdapter() != null && queues.getAdapter().getCount() == 11);
        android.support.v4.app.ListFragment list = (android.support.v4.app.ListFragment) zm.getSupportFragmentManager().findFragmentById(R.id.item_list);

        // With wrong credentials the clear fails; the screen shows a connection error toast and
        // the list keeps all 11 queues.
        app().updateAuthentication("demo", "wrong");
        // Position 4 is queue "5", the one filled above.
        list.onContextItemSelected(contextItem(R.id.menu_clear_q, 4));
        waitFor("error", () -> app().getString(R.string.msg_connection_error).equals(latestToast()));
        assertEquals(11, queues.getAdapter().getCount());

        login();
        shadowOf(zm).clickMenuItem(R.id.menu_q_clear_all);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Passes only when every row reports isempty and the count is still 11, so a
        // half-refreshed list keeps the wait going.
        waitFor("cleared", () -> {
            for (int i = 0; i < queues.getAdapter().getCount(); i++)
                if (!JsonCursor.getJSONObject((Cursor) queues.getAdapter().getItem(i)).getBoolean("isempty"))
                    return false;
            return queues.getAdapter().getCount() == 11;
        });
    }

    @Test
    public void leavingTheQueueScreenWhileATaskRunsIsQuiet() throws Exception {
        login();
        ZipManagerController.clearQueues(Arrays.asList("9"));
        app().getEasynewsClient().addToZipManager(Arrays.asList(app().getEasynewsClient().search("?gps=Canyon", "1")
                .getJSONArray("data").getJSONObject(0).getString("0")), "Late", "9");
        android.content.Intent open = new android.content.Intent(app(), ZipItemsActivity.class)
                .putExtra("qname", "9").putExtra("jsonq", new JSONObject().put("qname", "9").toString());
        org.robolectric.android.controller.ActivityController<ZipItemsActivity> screen =
                org.robolectric.Robolectric.buildActivity(ZipItemsActivity.class, open).setup();
        ListView list = screen.get().findViewById(android.R.id.list);
        waitFor("items", () -> list.getAdapter() != null && list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        shadowOf(screen.get()).clickMenuItem(R.id.menu_delete);
        // The screen is destroyed while the delete task may still be running.
        screen.pause().stop().destroy();
        // Runs the remaining tasks after destruction; the test passes if none of them fails
        // against the destroyed screen.
        finishEarlierTasks();
    }
}
