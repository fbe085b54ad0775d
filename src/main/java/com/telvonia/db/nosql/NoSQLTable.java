/*
 * Declares a table name, its field columns and optional per-field types that choose column types.
 */
package com.telvonia.db.nosql;

import java.util.HashMap;
import java.util.Map;

public  class NoSQLTable {
    public String tableName;
    public String[] fields;
    /**
     * Maps a field name to its type; fields missing here get text columns.
     */
    public Map<String, NoSQLField> extraFieldInfo = new HashMap<String, NoSQLField>();

    public NoSQLTable(String table, String... fields) {
        this.tableName = table;
        this.fields = fields;
    }
}
