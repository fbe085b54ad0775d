/*
 * Loads a queue's items off the main thread by asking ZipManagerController for the named queue and
 * wrapping the JSON array in a cursor with the zip-item columns. A read failure is logged and
 * yields an empty cursor instead of an error.
 */
package org.galvovo.android.easybrowser.zm;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.telvonia.json.JsonCursor;
import com.telvonia.json.JsonCursorLoader;

import java.io.IOException;

import org.galvovo.android.easybrowser.C;
import org.json.JSONArray;

public class ZipItemsCursorLoader extends JsonCursorLoader {

  private String qname;

  public ZipItemsCursorLoader(Context context, String qname) {
    super(context);
    this.qname = qname;
  }

  @Override
  public Cursor loadInBackground() {
    JSONArray items = null;
    try {
      items = ZipManagerController.parseZipManagerQueueItems(qname);
    } catch (IOException e) {
      Log.w("EasyBrowser", "Failed to load zip items", e);
      items = new JSONArray();
    }

    return new JsonCursor(items, C.ez_zipitem.ALL_COLUMNS);
  }
}
