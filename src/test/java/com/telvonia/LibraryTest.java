/*
 * Checks library pieces the app relies on, each in isolation under Robolectric. They cover a
 * download record's full round trip through the content provider, JsonCursor reading rows directly
 * from a JSONArray, and column mapping under a Turkish default locale. Imperial parsing and
 * formatting, MIME lookup by extension and reopening a database are checked too.
 */
package com.telvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.telvonia.db.content.ContentManager;
import com.telvonia.download.DownloadApplication;
import com.telvonia.download.dao.DownloadDAO;
import com.telvonia.db.nosql.NoSQLDatabase;
import com.telvonia.json.JsonCursor;
import com.telvonia.util.math.INumberFormat;
import com.telvonia.util.math.ImperialFormat;
import com.telvonia.util.math.MetricFormat;
import com.telvonia.widgets.fc.utils.MimeTypes;

import org.galvovo.android.easybrowser.AppTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppTestSupport {

    @Test
    public void downloadRecordSavedThroughTheProviderIsQueriedUpdatedAndDeleted() {
        ContentManager cm = DownloadApplication.get().getContentManager();
        DownloadDAO d = cm.create(DownloadDAO.class);
        d.setDownloadUrl("https://localhost/dl/a.mkv");
        d.setLocalFile("/sdcard/Movies/a.mkv");
        d.setStatusCode(DownloadDAO.StatusCodes.WAITING);
        // save returns the new row id and also stores it on the record.
        long id = cm.save(RuntimeEnvironment.getApplication(), d);
        assertTrue(id > 0);
        assertEquals(id, d.getId());

        DownloadDAO back = cm.query(RuntimeEnvironment.getApplication(), DownloadDAO.class, id);
        assertEquals("/sdcard/Movies/a.mkv", back.getLocalFile());

        back.setStatusCode(DownloadDAO.StatusCodes.DOWNLOADED);
        // update and delete return the number of rows affected, which is one here.
        assertEquals(1, cm.update(RuntimeEnvironment.getApplication(), back));
        assertEquals(DownloadDAO.StatusCodes.DOWNLOADED, cm.query(RuntimeEnvironment.getApplication(), DownloadDAO.class, id).getStatusCode());

        assertEquals(1, cm.delete(RuntimeEnvironment.getApplication(), back));
        // A missing id yields null rather than an exception.
        assertNull(cm.query(RuntimeEnvironment.getApplication(), DownloadDAO.class, id));
    }

    @Test
    public void jsonCursorReadsRowsLiveAndGivesIdsForMissingKeys() throws Exception {
        // Row 0 has no _id and row 1 has no name, covering both kinds of gap.
        JSONArray rows = new JSONArray().put(new JSONObject().put("name", "a")).put(new JSONObject().put("_id", 7));
        Cursor c = new JsonCursor(rows, new String[]{"_id", "name"});
        assertEquals(2, c.getCount());
        assertTrue(c.moveToFirst());
        // Row 0 lacks _id yet still reads an id of 0.
        assertEquals(0, c.getLong(0));
        // Changed after the cursor was built: the cursor reads the JSONObject itself, so the new
        // value shows.
        rows.getJSONObject(0).put("name", "b");
        assertEquals("b", c.getString(1));
        assertEquals("b", JsonCursor.getJSONObject(c).getString("name"));
        assertTrue(c.moveToNext());
        assertEquals(7, c.getLong(0));
        // A missing key reads as null.
        assertTrue(c.isNull(1));
        // The current row's object is also exposed through the cursor's extras under "json".
        assertEquals(rows.getJSONObject(1), ((JsonCursor.JsonHolder) c.getExtras().get("json")).obj);

        // A null array is accepted and behaves as an empty result.
        Cursor empty = new JsonCursor(null, new String[]{"_id"});
        assertEquals(0, empty.getCount());
        assertFalse(empty.moveToFirst());
    }

    @Test
    public void aTurkishLocaleKeepsAccessorsOnTheirColumns() {
        Locale before = Locale.getDefault();
        // In Turkish, lower-casing 'I' gives a dotless 'ı', so locale-dependent case mapping of
        // accessor names would miss the column; the value must still land under OVERWRITE.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            DownloadDAO d = DownloadApplication.get().getContentManager().create(DownloadDAO.class);
            d.setOverwriteIfExists(true);
            assertEquals(Boolean.TRUE, ((com.telvonia.db.dao.IDAORecord) d).getContentValues().getAsBoolean(DownloadDAO.Columns.OVERWRITE));
        } finally {
            // Restores the default so other tests don't run in Turkish.
            Locale.setDefault(before);
        }
    }

    @Test
    public void imperialMeasuresParseWithTheirInchMarkAndFormatToSixteenths() throws Exception {
        ImperialFormat inches = new ImperialFormat();
        // 3 ft 4 1/2 in is 40.5 in, and 40.5 × 25.4 gives 1028.7 mm.
        assertEquals(0, new BigDecimal("1028.7").compareTo(inches.parse("3' 4 1/2\"")));
        // With no whole inches, 3 ft 1/2 in is 36.5 in, and 36.5 × 25.4 gives 927.1 mm.
        assertEquals(0, new BigDecimal("927.1").compareTo(inches.parse("3' 1/2\"")));
        assertEquals("4 11/16", inches.format(new MetricFormat().parse("12"), INumberFormat.Format.Short));
        assertEquals("1", inches.format(new BigDecimal("26.00"), INumberFormat.Format.Short));
        assertEquals("2", inches.formatImperial(1.99));
        // A comma is not accepted inside a number, and parse reports it as an IOException.
        try {
            inches.parse("1,5'");
            fail("a comma is no number");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aRegisteredExtensionGivesItsMimeType() {
        MimeTypes types = new MimeTypes();
        // The extension is registered in upper case with its dot, and a lookup from a lower-case
        // file name must still find it.
        types.put("application/x-gadget", ".GDG");
        assertEquals("application/x-gadget", types.getMimeType("lamp.gdg"));
    }

    @Test
    public void openingAnOpenDatabaseKeepsItOpen() {
        NoSQLDatabase db = new NoSQLDatabase(RuntimeEnvironment.getApplication(), "open.db", new ArrayList<>(), 1);
        db.open();
        // A second open on an already open database must neither fail nor close it.
        db.open();
        assertTrue(db.isOpen());
    }
}
