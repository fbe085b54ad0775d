/*
 * Loads the zip manager queue list and exposes it as a cursor whose columns are
 * C.ez_zipmanager.ALL_COLUMNS.
 */
package org.galvovo.android.easybrowser.zm;

import android.content.Context;
import android.database.Cursor;

import com.telvonia.json.JsonCursor;
import com.telvonia.json.JsonCursorLoader;

import org.galvovo.android.easybrowser.C;
import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.json.JSONArray;

public class ZipManagerCursorLoader extends JsonCursorLoader {

    public ZipManagerCursorLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {
        // loadInBackground runs on a worker thread, so this client call stays off the UI thread.
        final JSONArray arr = EasyBrowserApp.get().getEasynewsClient().loadZipManager();

        return new JsonCursor(arr, C.ez_zipmanager.ALL_COLUMNS);
    }
}
