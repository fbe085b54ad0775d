package com.telvonia.db.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.telvonia.db.dao.DAOManager;
import com.telvonia.db.dao.DAOSchema;
import com.telvonia.db.dao.IDAORecord;

import java.util.HashMap;
import java.util.Map;

public class ContentManager 
{
	/**
	 * One entry per managed table: its name plus the directory and single-item MIME types the
	 * provider reports for it.
	 */
	public static class TableData
	{
		public String table;
		public String dirMimeType;
		public String itemMimeType;
	}
	
	private String authority;
	private DAOSchema databaseInfo;
	/**
	 * Keyed by the name DAOSchema.getTableName returns; filled once in the constructor and only
	 * read afterwards.
	 */
	private Map<String,TableData> tables = new HashMap<String,TableData>();
	
	public ContentManager(String authority, DAOSchema dbInfo)
	{
		this.authority = authority;
		this.databaseInfo = dbInfo;
		this.tables.clear();
		// The schema's table list is read only here, so a class must be in it at construction time
		// to be usable later.
		for (Class<?> t : this.databaseInfo.getTables())
		{
			TableData md = new TableData();
			md.table = DAOSchema.getTableName(t);
			// For authority x.y and table NOTE this gives vnd.android.cursor.dir/vnd.x.y.NOTE, and
			// the item type below ends in the same suffix.
			md.dirMimeType = "vnd.android.cursor.dir/vnd." + authority + "." + md.table;
			md.itemMimeType = "vnd.android.cursor.item/vnd." + authority + "." + md.table;
			Log.d("AEALIB", "ContentProvider[" + this.getAuthority() + "]: Managing Table: [" + md.table + "] for class [" + t.getName() + "]");
			// Two classes with the same table name share one key, and the later put replaces the
			// earlier entry.
			this.tables.put(md.table, md);
		}
	}

	public String getAuthority()
	{
		return authority;
	}
	
	public ContentManager.TableData getTableFromUri(Uri uri)
	{
		String table = uri.getPathSegments().get(0).toUpperCase();
		ContentManager.TableData tableInfo = this.tables.get(table);
		if (tableInfo == null)
			throw new IllegalArgumentException("No managed table for [" + uri.getLastPathSegment() + "] in uri [" + uri.toString() + "]");
		return tableInfo;
	}

	//region table info
	private <T> ContentManager.TableData getData(Class<T> type)
	{
		// Resolves a class to its table name and fails fast when that class was not in the schema
		// at construction.
		String table = DAOSchema.getTableName(type);
		ContentManager.TableData tableInfo = this.tables.get(table);
		if (tableInfo == null)
			throw new IllegalArgumentException("No managed table for [" + DAOSchema.getTableName(type) + "] for Type [" + type.getName() + "]");
		return tableInfo;
	}
	
	//region gettablexxx; table/dir uri and mime types
	public <T> Uri getTableUri(T record)
	{
		// The record must implement IDAORecord, and its getType(), not the generic T, picks the
		// table.
		return this.getTableUri(this.getData(((IDAORecord)record).getType()).table);
	}
	public <T> Uri getTableUri(Class<T> type)
	{
		return this.getTableUri(this.getData(type).table);
	}
	public Uri getTableUri(String table)
	{
		return Uri.parse("content://" + this.getAuthority() + "/" + table);
	}
	//endregion

	//region getrecord: item uri
	public <T> Uri getRecordUri(T record)
	{
		return ContentUris.withAppendedId(getTableUri(record), ((IDAORecord)record).getId());
	}
	public Uri getRecordUri(String table, long id)
	{
		return ContentUris.withAppendedId(getTableUri(table), id);
	}
	public <T> Uri getRecordUri(Class<T> type, long id)
	{
		return this.getRecordUri(this.getData(type).table, id);
	}
	//endregion
	//endregion

	//region crud functions
	public <T> T create(Class<T> type)
	{
		return DAOManager.createInstance(type);
	}

	public <T> T createFromCursor(Cursor c, Class<T> type)
	{
		return DAOManager.createInstanceFromCursor(c, type);
	}

	public <T> long save(Context context, T entity)
	{
		long id = ((IDAORecord)entity).getId();
		// NEW_RECORD marks a record not yet stored, so it is inserted; any other id is updated.
		if (id == IDAORecord.NEW_RECORD)
			((IDAORecord)entity).setId(ContentUris.parseId(insert(context, entity)));
		else
			update(context, entity);
		// After an insert, getId() reports the new row id from the Uri that insert returned.
		return ((IDAORecord)entity).getId();
	}

	//region crud: insert
	public <T> Uri insert(Context context, T entity)
	{
		// The record's ContentValues go out unchanged; the Uri that comes back ends with the new
		// row id.
		ContentValues cv = ((IDAORecord)entity).getContentValues();
		return context.getContentResolver().insert(getTableUri(entity), cv);
	}
	//endregion

	//region crud: delete
	public <T> int deleteAll(Context context, Class<T> type)
	{
		// Null selection on the table Uri asks the provider to delete every row of that table.
		return context.getContentResolver().delete(getTableUri(type), null, null);
	}

	public <T> int delete(Context context, T entity)
	{
		return context.getContentResolver().delete(getRecordUri(entity), null, null);
	}
	public <T> int delete(Context context, Class<T> type, long pk)
	{
		return context.getContentResolver().delete(getRecordUri(type, pk), null, null);
	}

	public <T> int deleteWhere(Context context, Class<T> type, String where, String...whereArgs)
	{
		return context.getContentResolver().delete(getTableUri(type), where, whereArgs);
	}
	//endregion

	//region crud: query
	public <T> T query(Context context, Class<T> type, long primaryKey)
	{
		// Reads only the first row: returns null when the item Uri matches nothing, and the
		// finally block closes the cursor either way.
		Cursor c = context.getContentResolver().query(getRecordUri(type, primaryKey), null, null,null, null);
		try
		{
			T result = null;
			if (c.moveToNext())
			{
				result = createFromCursor(c, type);
			}
			return result;
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	public <T> Cursor queryAll(Context context, Class<T> type)
	{
		return context.getContentResolver().query(getTableUri(type), null, null, null, null);
	}
	public <T> Cursor queryAll(Context context, Class<T> type, String sortOrder)
	{
		return context.getContentResolver().query(getTableUri(type), null, null, null, sortOrder);
	}
	public <T> Cursor queryAll(Context context, Class<T> type, String sortOrder, String...fields)
	{
		return context.getContentResolver().query(getTableUri(type), fields, null, null, sortOrder);
	}

	/**
	 * The parameters come in a different order from ContentResolver.query: criteria is the
	 * selection and sortOrder goes last in the call.
	 */
	public <T> Cursor query(Context context, Class<T> type, String[] fields, String sortOrder, String criteria, String...criteriaValues)
	{
		return context.getContentResolver().query(getTableUri(type), fields, criteria, criteriaValues, sortOrder);
	}
	public <T> Cursor query(Context context, Class<T> type, String sortOrder, String criteria, String...criteriaValues)
	{
		return context.getContentResolver().query(getTableUri(type), null, criteria, criteriaValues, sortOrder);
	}

	public <T> Cursor queryWhere(Context context, Class<T> type, String[] fields, String where, String...whereArgs)
	{
		return context.getContentResolver().query(getTableUri(type), fields, where, whereArgs, null);
	}
	public <T> Cursor queryWhere(Context context, Class<T> type, String where, String...whereArgs)
	{
		return queryWhere(context, type, null, where, whereArgs);
	}

	public <T> T queryOneWhere(Context context, Class<T> type, String where, String...whereArgs)
	{
		// Uses all columns and no sort order, so with several matches which row comes first is up
		// to the provider.
		Cursor cursor = queryWhere(context, type, null, where, whereArgs);
		try
		{
			T item = null;
			// Only the first match becomes an entity; null means no row matched, and the cursor is
			// closed in every case.
			if (cursor.moveToFirst())
			{
				item = createFromCursor(cursor, type);
			}
			return item;
		}
		finally
		{
			cursor.close();
		}
	}
	//endregion

	//region crud: update
	public <T> int update(Context context, T entity)
	{
		int rows = 0;
		long pk = ((IDAORecord)entity).getId();
		// Same NEW_RECORD rule as save: an unsaved entity is inserted and counted as one row.
		if (pk == IDAORecord.NEW_RECORD)
		{
			// The Uri insert returns is dropped here, so the entity keeps NEW_RECORD; save is the
			// path that writes the new id back.
			this.insert(context, entity);
			rows = 1;
		}
		else
		{
			ContentValues cv = ((IDAORecord)entity).getContentValues();
			// Returns the provider's count for the item Uri, normally 0 or 1.
			rows = context.getContentResolver().update(getRecordUri(entity), cv, null, null);
		}
		return rows;
	}

	public <T> int updateWhere(Context context, T entity, String where, String...whereArgs)
	{
		((IDAORecord)entity).getContentValues().remove("_id");
		// Goes to the table Uri, so where and whereArgs pick the rows; _id is removed from the
		// values first because the where clause can match many rows.
		return context.getContentResolver().update(getTableUri(entity), ((IDAORecord)entity).getContentValues(), where, whereArgs);
	}
	//endregion
	//endregion

	public DAOSchema getSchema()
	{
		// The same DAOSchema given to the constructor, from which the table map was built.
		return this.databaseInfo;
	}
}
