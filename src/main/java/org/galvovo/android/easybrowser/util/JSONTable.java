/*
 * Small table kept in a JSON file on external storage. Rows live in a JSONArray in memory: load
 * replaces them from the file, add and addRows insert or replace by a string primary key,
 * deleteRow removes by position, and save writes the whole array back. Nothing reaches the file
 * until save is called, and load throws away rows that were never saved.
 */
package org.galvovo.android.easybrowser.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTable {
    private String name;
    private String primaryKey;
    private JSONArray data = new JSONArray();
    private File file;
    public JSONTable(String name, String primaryKey) {
        this.name = name;
        this.primaryKey = primaryKey;
        // The path is fixed at construction, under easy-browser/db in the external storage root,
        // with one file per table name.
        this.file = new File(Environment.getExternalStorageDirectory(), "easy-browser/db/" + name + ".json");
    }

    public JSONArray load() {
        try {
            // Any failure, including a file that does not exist yet or text that is not valid
            // JSON, falls back to an empty table.
            data = new JSONArray(IOUtils.toString(getTableFile()));
        } catch (Throwable t) {
            Log.w("EasyBrowser", "Failed to load existing table, creating new array.", t);
            data = new JSONArray();
        }
        return data;
    }

    public void add(JSONObject row) {
        boolean added = false;
        // Linear scan over all rows. A stored row without the key throws and is skipped; if the
        // new row lacks the key, every comparison throws and is logged, and the row is then
        // appended.
        for (int i=0; i<data.length(); i++) {
            try {
                JSONObject jo = data.getJSONObject(i);
                if (row.getString(primaryKey).equals(jo.getString(primaryKey))) {
                    // Replaces the first row with the same key in place, keeping its position.
                    data.put(i, row);
                    added = true;
                    break;
                }
            } catch (JSONException e) {
                Log.w("EasyBrowser", "failed to load row " + i, e);
            }
        }
        if (!added) {
            try {
                // Putting at index length() appends the row at the end.
                data.put(data.length(), row);
            } catch(JSONException e) {
                Log.w("EasyBrowser", "failed to add row " + data.length(), e);
            }
        }
    }

    public JSONArray getRows() {
        return data;
    }

    public void setRows(JSONArray data) {
        this.data = data;
    }

    public void save() {
        try {
            File f = getTableFile();
            if (!f.exists()) {
                // mkdirs creates the db directory and any missing parents; if that fails, the
                // FileWriter below throws and the error is logged.
                f.getParentFile().mkdirs();
            }
            // Overwrites the whole file, written in the platform's default charset.
            FileWriter fw = new FileWriter(f);
            try {
                CopyUtils.copy(data.toString(), fw);
                fw.flush();
            } finally {
                // Closed in finally so the file handle is released even if the copy throws; that
                // exception is then logged below.
                fw.close();
            }
        } catch (Exception e) {
            Log.w("EasyBrowser", "failed to save json table " + name, e);
        }
    }

    private File getTableFile() {
        return this.file;
    }

    /**
     * Each element goes through add, so a row whose key is already present replaces the earlier
     * row instead of being duplicated.
     */
    public void addRows(JSONArray reply) {
        if (reply != null) {
            for (int i=0; i<reply.length(); i++) {
                try {
                    add(reply.getJSONObject(i));
                } catch (JSONException e) {
                    Log.w("EasyBrowser", "failed to add json row " + i, e);
                }
            }
        }
    }

    /**
     * Rebuilds the array without the row at position and returns 1, or returns 0 for a position
     * out of range; the stored rows are replaced only when a row was removed.
     */
    public int deleteRow(int position) {
        int deleted = 0;
        try {
            JSONArray arr = new JSONArray();
            for (int i=0; i<data.length(); i++) {
                if (position != i) {
                    arr.put(data.optJSONObject(i));
                } else {
                    deleted++;
                }
            }
            if (deleted > 0) setRows(arr);
        } catch (Exception e) {
            Log.i("EasyBrowser", "Delete Failed: " + position, e);
        }
        return deleted;
    }

}
