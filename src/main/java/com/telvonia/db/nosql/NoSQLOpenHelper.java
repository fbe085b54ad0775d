package com.telvonia.db.nosql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class NoSQLOpenHelper extends SQLiteOpenHelper {
    /**
     * The list handed in by NoSQLDatabase; getTables returns it as is.
     */
    private List<NoSQLTable> tables;

    public NoSQLOpenHelper(Context context, String dbFileName, List<NoSQLTable> tables, int version) {
        super(context, dbFileName, null, version);
        this.tables = tables;

        // Table and field logging runs only when debug logging is enabled for the "AEALIB" tag.
        if (Log.isLoggable("AEALIB", Log.DEBUG)) {
            for (NoSQLTable t : tables) {
                Log.d("AEALIB", "NOSQL TABLE: " + t.tableName);
                for (String s : t.fields) {
                    Log.d("AEALIB", "   ---  " + s);
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (NoSQLTable t : tables) {
            addTable(t, db);
        }
    }

    public void addTable(NoSQLTable t, SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();

        // "if not exists" lets upgradeTable call this for an existing table without an error.
        // Example: a table ("notes", "title", "pages") with pages typed Integer builds "create
        // table if not exists notes(_id integer primary key autoincrement, title text, pages
        // integer)".
        sb.append("create table if not exists ").append(t.tableName).append("(");
        sb.append(NoSQLDatabase.ID_FIELD).append(" integer primary key autoincrement");
        for (String f : t.fields) {
            sb.append(", ").append(f).append(" ").append(getDBFieldType(t, f));
        }
        sb.append(")");
        Log.d("AEALIB", sb.toString());
        db.execSQL(sb.toString());
    }


    private String getDBFieldType(NoSQLTable t, String f) {
        // A field with no extraFieldInfo entry, or with a null type, becomes text.
        NoSQLField fi = t.extraFieldInfo.get(f);
        if (fi != null) {
            if (fi.fieldType == null || fi.fieldType == String.class)
                return "text";
            if (fi.fieldType == int.class || fi.fieldType == Integer.class ||
                fi.fieldType == long.class || fi.fieldType == Long.class) {
                return "integer";
            }
            // Booleans and Dates also get integer columns.
            if (fi.fieldType == boolean.class || fi.fieldType == Boolean.class) {
                return "integer";
            }
            if (fi.fieldType == Date.class) {
                return "integer";
            }
            if (fi.fieldType == float.class || fi.fieldType == Float.class ||
                fi.fieldType == double.class || fi.fieldType == Double.class) {
                return "real";
            }
            // Any other type falls back to text.
            return "text";
        }
        return "text";
    }

    public List<String> getColumns(NoSQLTable t, SQLiteDatabase db) {
        String sql = "pragma table_info(" + t.tableName + ")";
        // Column 1 of each table_info row is the column name, and names are upper-cased so
        // comparisons ignore case. A table that does not exist returns no rows, so the list comes
        // back empty.
        Cursor c = db.rawQuery(sql, null);
        List<String> columns = new ArrayList<String>();
        while (c.moveToNext()) {
            columns.add(c.getString(1).toUpperCase());
        }
        c.close();
        return columns;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("AEALIB", "Upgrading NoSQL Database to " + newVersion);

        // Every declared table goes through upgradeTable, whatever the old and new version numbers
        // are.
        for (NoSQLTable t : tables) {
            upgradeTable(t, db);
        }
    }

    public void upgradeTable(NoSQLTable t, SQLiteDatabase db) {
        List<String> oldColumns = getColumns(t, db);

        // An empty column list means the table does not exist yet, so it is created whole.
        if (oldColumns.size() == 0) {
            addTable(t, db);
        } else {
            for (int i = 0; i < oldColumns.size(); i++) {
                oldColumns.set(i, oldColumns.get(i).toUpperCase());
            }
            for (String f : t.fields) {
                // Fields are compared upper-cased, so a field that differs from an existing column
                // only in case is not added again.
                if (!oldColumns.contains(f.toUpperCase())) {
                    addColumns(t, f, db);
                }
            }
        }
    }

    public void addColumns(NoSQLTable t, String f, SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();

        // Each missing field costs one alter statement, since add column appends a single column.
        sb.append("alter table ").append(t.tableName)
                .append(" add column ")
                .append(f).append(" ").append(getDBFieldType(t, f));
        Log.d("AEALIB", sb.toString());
        db.execSQL(sb.toString());
    }


    public NoSQLTable getTable(String table) {
        for (NoSQLTable t : this.tables) {
            // Matching ignores case; returns null when no table has that name.
            if (table.equalsIgnoreCase(t.tableName))
                return t;
        }
        return null;
    }

    public List<NoSQLTable> getTables() {
        return tables;
    }

    public void recreateAllTables(SQLiteDatabase db) {
        Log.w("AEALIB", "** NUKING DATABASE **");
        // Only tables in the list are dropped; onCreate then recreates them empty.
        for (NoSQLTable t : tables) {
            String drop = "drop table if exists " + t.tableName;
            Log.d("AEALIB", drop);
            db.execSQL(drop);
        }
        this.onCreate(db);
    }
}
