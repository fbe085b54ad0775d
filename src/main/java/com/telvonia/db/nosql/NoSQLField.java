/*
 * Holds the Java type that NoSQLOpenHelper maps to a column's SQLite type.
 */
package com.telvonia.db.nosql;

public class NoSQLField {
    public Class<?> fieldType;

    public NoSQLField(Class<?> type) {
        this.fieldType = type;
    }
}
