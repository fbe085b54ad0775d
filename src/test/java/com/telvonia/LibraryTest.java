package com.telvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.telvonia.db.content.ContentManager;
import com.telvonia.download.DownloadApplication;
import com.telvonia.download.dao.DownloadDAO;
import com.telvonia.json.JsonCursor;

import org.galvovo.android.easybrowser.AppTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppTestSupport {

    @Test
    public void downloadRecordSavedThroughTheProviderIsQueriedUpdatedAndDeleted() {
        ContentManager cm = DownloadApplication.get().getContentManager();
        DownloadDAO d = cm.create(DownloadDAO.class);
        d.setDownloadUrl("https://localhost/dl/a.mkv");
        d.setLocalFile("/sdcard/Movies/a.mkv");
        d.setStatusCode(DownloadDAO.StatusCodes.WAITING);
        long id = cm.save(RuntimeEnvironment.getApplication(), d);
        assertTrue(id > 0);
        assertEquals(id, d.getId());

        DownloadDAO back = cm.query(RuntimeEnvironment.getApplication(), DownloadDAO.class, id);
        assertEquals("/sdcard/Movies/a.mkv", back.getLocalFile());

        back.setStatusCode(DownloadDAO.StatusCodes.DOWNLOADED);
        assertEquals(1, cm.update(RuntimeEnvironment.getApplication(), back));
        assertEquals(DownloadDAO.StatusCodes.DOWNLOADED, cm.query(RuntimeEnvironment.getApplication(), DownloadDAO.class, id).getStatusCode());

        assertEquals(1, cm.delete(RuntimeEnvironment.getApplication(), back));
        assertNull(cm.query(RuntimeEnvironment.getApplication(), DownloadDAO.class, id));
    }

    @Test
    public void jsonCursorReadsRowsLiveAndGivesIdsForMissingKeys() throws Exception {
        JSONArray rows = new JSONArray().put(new JSONObject().put("name", "a")).put(new JSONObject().put("_id", 7));
        Cursor c = new JsonCursor(rows, new String[]{"_id", "name"});
        assertEquals(2, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getLong(0));
        rows.getJSONObject(0).put("name", "b");
        assertEquals("b", c.getString(1));
        assertEquals("b", JsonCursor.getJSONObject(c).getString("name"));
        assertTrue(c.moveToNext());
        assertEquals(7, c.getLong(0));
        assertTrue(c.isNull(1));
        assertEquals(rows.getJSONObject(1), ((JsonCursor.JsonHolder) c.getExtras().get("json")).obj);

        Cursor empty = new JsonCursor(null, new String[]{"_id"});
        assertEquals(0, empty.getCount());
        assertFalse(empty.moveToFirst());
    }
}
