package com.telvonia.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.telvonia.db.IDAOManager;
import com.telvonia.db.nosql.NoSQLDatabase;
import com.telvonia.db.nosql.NoSQLTable;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * DAOManager
 * Responsible for opening and closing the database, as well as "managing" all the data stored.
 * <p>
 * Primary API for testing if the database is open, and performing CRUD operations.
 * </p>
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class DAOManager implements IDAOManager {
    // Parsed table definitions; DAOManager reads the file name, version and tables from here in
    // open() and the nuke flag after it.
    private DAOSchema databaseInfo;
    // Null until open(). Every query, save and delete dereferences it, so they throw
    // NullPointerException if called before open().
    private NoSQLDatabase db = null;

    public DAOManager(DAOSchema info) {
        this.databaseInfo = info;
    }

    public DAOSchema getSchema() {
        return databaseInfo;
    }

    /**
     * Performs a query on the database for a single record.
     *
     * @param type The Java Type managed by that table
     * @param id   The primary key of the record
     * @return A new instance of the record
     */
    public <T> T query(Class<T> type, long id) {
        // Rows are matched on the "_id" column, with the id bound as a string argument. Returns
        // null when no row matches.
        Cursor cursor = db.query(DAOSchema.getTableName(type), null, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        T reply = null;
        // Only the first matching row is read.
        if (cursor.moveToNext()) {
            reply = createInstanceFromCursor(cursor, type);
        }
        // Closing here is fine because the proxy has already copied the row into its own
        // ContentValues.
        cursor.close();

        return reply;
    }

    /**
     * Save the data to the database
     *
     * @param record The current record
     * @return The current record's id
     */
    public <T> long save(T record) {
        // The record must be a proxy from createInstance. Any other object fails this cast with
        // ClassCastException.
        IDAORecord daoRec = (IDAORecord) record;
        // This is the proxy's live ContentValues, not a copy, so anything save puts into it is
        // visible through the record afterwards.
        ContentValues values = daoRec.getContentValues();
        db.save(DAOSchema.getTableName(daoRec.getType()), values);
        return ((IDAORecord) record).getId();
    }

    /**
     * Delete entry from the database
     *
     * @param record The current record
     * @return The number of rows deleted
     */
    public <T> int delete(T record) {
        IDAORecord rec = (IDAORecord) record;
        // A record that was never given an _id reports NEW_RECORD and has no row, so nothing is
        // deleted and 0 is returned.
        if (rec.getId() != IDAORecord.NEW_RECORD) {
            Class<?> type = rec.getType();
            return db.getDatabase().delete(DAOSchema.getTableName(type), "_id = ?", new String[]{String.valueOf(rec.getId())});
        }
        return 0;
    }

    /**
     * Open the database
     *
     * @param context Android Context
     */
    public void open(Context context) {
        // close() does not reset db, so this also throws when a closed manager is opened again.
        if (db != null) {
            throw new UnsupportedOperationException("Can't open the database, since it is already opened.");
        }

        // Each registered record type contributes one TableInfo, which is a NoSQLTable.
        List<NoSQLTable> sqltables = new ArrayList<>(databaseInfo.getTableInfoMap().values());
        this.db = new NoSQLDatabase(context, databaseInfo.getFilename(), sqltables, databaseInfo.getVersion());
        db.open();
        // The flag is cleared before the tables are recreated, so the wipe happens only on the
        // first open of this schema object.
        if (databaseInfo.isNukeEverything()) {
            databaseInfo.setNukeEverything(false);
            Log.d("AEALIB", "** DAO NUKE EVERYTHING **");
            db.recreateAllTables();
        }
    }

    /**
     * Close the database
     */
    public void close() {
        // Does nothing when the manager was never opened or is already closed.
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Delete all records from the database
     *
     * @param table The type to delete
     * @return The number of rows deleted
     */
    public <T> int deleteAll(Class<T> table) {
        return db.deleteAll(DAOSchema.getTableName(table));
    }

    /**
     * Perform a query on the database
     *
     * @param type          The Java Type managed by the table
     * @param selection     The where clause, with embedded question marks
     * @param selectionArgs the list of values to use with the where clause
     * @param groupBy       Optional field for group by clause in the SQL select
     * @param having        Optional field for having clause in the SQL select
     * @param orderBy       Optional field for order  by clause in the SQL select
     * @return The cursor containing the result of the query
     */
    public <T> Cursor query(Class<T> type, String selection, String[] selectionArgs,
                            String groupBy, String having, String orderBy) {
        return db.query(DAOSchema.getTableName(type), null, selection, selectionArgs, groupBy, having, orderBy);
    }

    public NoSQLDatabase getNoSQLDatabase() {
        return db;
    }

    public boolean isOpen() {
        return db == null ? false : db.isOpen();
    }

    /**
     * Returns and opens a query cursor for the entire table contents - be sure to close it when finished
     */
    public <T> Cursor queryAll(Class<T> type) {
        // A null selection returns every row. The caller owns the cursor and must close it.
        return query(type, null, null, null, null, null);
    }
    
    public <T> T create(Class<T> type) {
        return DAOManager.createInstance(type);
    }

    public <T> T createFromCursor(Cursor cursor, Class<T> type) {
        return DAOManager.createInstanceFromCursor(cursor, type);
    }


    /*================================================================================================================*
   *
   * Static Helper Methods
   *
   ==================================================================================================================*/

    /**
     * Create an Instance of a Type using a Cursor
     */
    public static <T> T createInstanceFromCursor(Cursor cursor, Class<T> type) {
        // Reads the row the cursor is currently positioned on. The caller moves the cursor first.
        T reply = createInstance(type);
        ((IDAORecord) reply).updateFromCursor(cursor);
        return reply;
    }

    /**
     * Create an Instance of a Type using ContentValues
     */
    public static <T> T createInstanceFromValues(ContentValues values, Class<T> type) {
        T reply = createInstance(type);
        ((IDAORecord) reply).setContentValues(values);
        return reply;
    }

    /**
     * Create a New instance Of a Type using dynamic proxies
     */
    public static <T> T createInstance(Class<T> type) {
        // Each proxy implements both the record type and IDAORecord, so the casts elsewhere
        // succeed. Each proxy also gets its own handler, so values are never shared between
        // records. Proxy only accepts interfaces, so type must be one.
        @SuppressWarnings("unchecked")
        T tbl = (T) Proxy.newProxyInstance(
                type.getClassLoader(),
                new Class[]{type, IDAORecord.class},
                new DAOProxyTable(type));
        return tbl;
    }

    public static <T> ContentValues getContentValues(T record) {
        return ((IDAORecord) record).getContentValues();
    }

    public static <T> void setContentValues(ContentValues values, T record) {
        ((IDAORecord) record).setContentValues(values);
    }

}
