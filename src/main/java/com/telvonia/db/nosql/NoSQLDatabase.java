/*
 * Wraps one SQLiteDatabase whose tables come from a list of NoSQLTable definitions, each keyed by
 * an "_id" column. The constructor only builds the NoSQLOpenHelper. open() must be called before
 * any query, update, save or delete, because those methods use the sqlite field directly. Table
 * definitions live in the helper's list, which getTable, getDefinedColumns and upgradeTable read
 * or change.
 */
package com.telvonia.db.nosql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class NoSQLDatabase {
    private NoSQLOpenHelper helper;
    /**
     * Null until open() runs; then holds the helper's writable database.
     */
    private SQLiteDatabase sqlite;

    public final static String ID_FIELD = "_id";
    /**
     * Selection for the id-based methods, with the id bound as its only argument.
     */
    public final static String ID_WHERE = ID_FIELD + " = ?";

    public NoSQLDatabase(Context ctx, String dbfilename, List<NoSQLTable> tables, int version) {
        helper = new NoSQLOpenHelper(ctx, dbfilename, tables, version);
    }

    public int update(String table, String id, ContentValues values) {
        // Returns the number of rows changed, 0 when no row has that id.
        return sqlite.update(table, values, ID_WHERE, new String[] { id });
    }

    public int updateWhere(String table, ContentValues values, String where, String[] whereArgs) {
        return sqlite.update(table, values, where, whereArgs);
    }

    /**
     * An open connection is kept. Otherwise it fetches the writable database, which creates or
     * upgrades the schema as needed.
     */
    public void open() {
        if (sqlite == null || !sqlite.isOpen()) {
            this.sqlite = helper.getWritableDatabase();
        }
    }

    public void close() {
        if (sqlite != null) {
            sqlite.close();
        }
    }

    public SQLiteDatabase getDatabase() { return this.sqlite; }
    public boolean isOpen() { return sqlite.isOpen(); }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return sqlite.rawQuery(sql, selectionArgs);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy, String limit) {
        return sqlite.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy) {
        return sqlite.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public void save(String table, ContentValues values) {
        if (values.containsKey(ID_FIELD)) {
            // When values already holds "_id", that row is updated in place and the changed-row
            // count is discarded.
            sqlite.update(table, values, ID_WHERE, new String[] { values.getAsString(ID_FIELD) });
        } else {
            // Otherwise the row is inserted and the new row id, or -1 if SQLiteDatabase.insert
            // fails, is stored in values as "_id". Saving the same ContentValues again therefore
            // updates that row.
            values.put(ID_FIELD, sqlite.insert(table, null, values));
        }
    }

    public Cursor queryAll(String tableName) {
        // Null columns and clauses return every column of every row.
        return this.sqlite.query(tableName, null, null, null, null, null, null);
    }

    public int deleteAll(String tableName) {
        // A null where clause deletes every row; the count removed is returned.
        return sqlite.delete(tableName, null, null);
    }

    public Cursor queryById(String tableName, String id) {
        return this.query(tableName, null, ID_WHERE, new String[] { id }, null, null, null);
    }

    public int delete(String tableName, String id) {
        return this.sqlite.delete(tableName, ID_WHERE, new String[] { id });
    }

    public int deleteWhere(String tableName, String where, String[] whereArgs) {
        return this.sqlite.delete(tableName, where, whereArgs);
    }

    public NoSQLTable getTable(String table) throws Exception {
        // The helper matches the name without regard to case.
        NoSQLTable t = helper.getTable(table);
        if (t == null) {
            throw new Exception("Unknown Table: " + table);
        }
        return t;
    }

    public List<String> getDefinedColumns(String table) throws Exception {
        // Names come from the live schema, upper-cased, not from the declared fields.
        return helper.getColumns(getTable(table), sqlite);
    }

    public void upgradeTable(NoSQLTable table) {
        // First creates the table or adds its missing columns in SQLite, then syncs the in-memory
        // list. A table with the same name (case ignored) is replaced; otherwise the new one is
        // appended. getTables returns the helper's own list, so later getTable calls see the new
        // definition.
        helper.upgradeTable(table, sqlite);
        List<NoSQLTable> tables = helper.getTables();
        NoSQLTable oldTable = helper.getTable(table.tableName);
        if (oldTable != null) {
            for (int i = 0; i < tables.size(); i++) {
                if (table.tableName.equalsIgnoreCase(tables.get(i).tableName)) {
                    tables.set(i, table);
                    break;
                }
            }
        } else {
            tables.add(table);
        }

    }

    public void recreateAllTables() {
        // Drops and rebuilds every table in the helper's list, losing all rows.
        helper.recreateAllTables(sqlite);
    }
}
