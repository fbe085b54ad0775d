/*
 * Declares a database manager that is opened with a Context and closed again, exposes its
 * DAOSchema, and creates, saves, queries and deletes records chosen by their class, returning
 * entities, row ids, row counts or Cursors.
 */
package com.telvonia.db;

import android.content.Context;
import android.database.Cursor;

import com.telvonia.db.dao.DAOSchema;

public interface IDAOManager {
	public abstract void open(Context context);
	public abstract void close();
	public abstract boolean isOpen();
	public abstract DAOSchema getSchema();
	
	//region crud functions
	public abstract <T> T create(Class<T> id);
	public abstract <T> T createFromCursor(Cursor c, Class<T> type);
	public abstract <T> long save(T entity);
	public abstract <T> T query(Class<T> id, long pk);
	public abstract <T> int delete(T entity);
	public abstract <T> int deleteAll(Class<T> id);
	public abstract <T> Cursor queryAll(Class<T> id);
	public abstract <T> Cursor query(Class<T> id, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);
	//endregion
}
