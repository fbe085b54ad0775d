package com.telvonia.db.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.telvonia.db.dao.DAOManager;
import com.telvonia.db.nosql.NoSQLDatabase;

public abstract class DAOContentProvider extends ContentProvider
{
	private static final int DIR_MATCHER = 1;
	private static final int ITEM_MATCHER = 2;
	/**
	 * Each instance has its own matcher, filled in the constructor before any request arrives.
	 */
	private UriMatcher sURIMatcher  = new UriMatcher(UriMatcher.NO_MATCH);
	
	private String authority;
	private DAOManager databaseManager;
	private ContentManager tables;
	
	public DAOContentProvider(String authority)
	{
		this.authority = authority;
		this.sURIMatcher.addURI(authority, "*", DIR_MATCHER);
		this.sURIMatcher.addURI(authority, "*/#", ITEM_MATCHER);
	}

	@Override
	public int delete(Uri uri, String where,
		String[] whereArgs)
	{
		int uriType = sURIMatcher.match(uri);
		// The table lookup runs before the match check, so an unmanaged table throws from
		// getTableFromUri before the Unknown URI branch is reached.
		ContentManager.TableData tableInfo = tables.getTableFromUri(uri);
		int rowsDeleted;
		
		switch (uriType)
		{
		case DIR_MATCHER:
			rowsDeleted = getNoSQLDatabase().deleteWhere(tableInfo.table, where, whereArgs);
			break;
			
		case ITEM_MATCHER:
			String id = uri.getLastPathSegment();
			rowsDeleted = getNoSQLDatabase().delete(tableInfo.table, id);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Sent after every delete, even one that removed zero rows.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri)
	{
		ContentManager.TableData tableInfo = tables.getTableFromUri(uri);
		int uriType = sURIMatcher.match(uri);
		// Any result other than DIR, including no match, is given the single-item MIME type.
		return uriType == DIR_MATCHER ? tableInfo.dirMimeType : tableInfo.itemMimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		switch (sURIMatcher.match(uri))
		{
		case DIR_MATCHER:
			ContentManager.TableData tableInfo = tables.getTableFromUri(uri);
			getNoSQLDatabase().save(tableInfo.table, values);
			// Depends on save having stored the row id under _id in these same values, since that
			// id forms the returned Uri.
			long newId = values.getAsLong("_id");
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, newId);

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);				
		}
	}

	@Override
	public boolean onCreate()
	{
		try
		{
			// An already open manager is closed here and reopened further down as the same
			// instance; otherwise the subclass builds a new one.
			if (this.databaseManager != null && this.databaseManager.isOpen())
			{
				android.util.Log.d("AEALIB", "Closing Database for " + this.authority);
				this.databaseManager.close();
			}
			else
			{
				this.databaseManager = this.createDAOManager();
			}
			
			android.util.Log.d("AEALIB", "Opening Content Provider: " + this.authority);
			this.tables = new ContentManager(this.authority, this.databaseManager.getSchema());
			
			// Opened only after the ContentManager has been built from the manager's schema.
			if (!this.databaseManager.isOpen())
				this.databaseManager.open(getContext());
			return true;
		}
		catch (Throwable t)
		{
			// Any failure, including one from createDAOManager, is logged, and onCreate reports
			// false.
			android.util.Log.e("AEALIB", "Failed to open content provider for DAOManager " + this.databaseManager, t);
		}
		return false;
	}

	protected abstract DAOManager createDAOManager();

	public void onDestroy()
	{
		android.util.Log.d("AEALIB", "Destroying content provider: " + this.authority);
		// Errors while closing are ignored, and the manager reference is cleared whatever happens.
		try
		{
			if (this.databaseManager.isOpen())
				this.databaseManager.close();
		}
		catch (Throwable t)
		{
		}
		this.databaseManager = null;
	}
	
	@Override
	public void finalize()
	{
		// A second call after onDestroy hits a null manager inside the try, and the catch swallows
		// the resulting error.
		this.onDestroy();
	}

	@Override
	public Cursor query(Uri uri, String[] projection,
		String selection, String[] selectionArgs, String sortOrder)
	{
		ContentManager.TableData tableInfo = this.tables.getTableFromUri(uri);
		int uriType = sURIMatcher.match(uri);
		Cursor cursor;

		switch (uriType)
		{
		case DIR_MATCHER:
			cursor = getNoSQLDatabase().query(tableInfo.table, projection, selection, selectionArgs, null, null, sortOrder);
			break;
			
		case ITEM_MATCHER:
			String id = uri.getLastPathSegment();
			cursor = getNoSQLDatabase().queryById(tableInfo.table, id);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);				
		}
		
		if (cursor != null)
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values,
		String selection, String[] selectionArgs)
	{
		ContentManager.TableData tableInfo = this.tables.getTableFromUri(uri);
		int rowsUpdated;
		int uriType = sURIMatcher.match(uri);

		switch (uriType)
		{
		case DIR_MATCHER:
			// Table-wide updates skip the NoSQLDatabase and run the selection directly against the
			// underlying SQLite table.
			rowsUpdated = getSQLiteDatabase().update(tableInfo.table, values, selection, selectionArgs);
			break;
			
		case ITEM_MATCHER:
			String id = uri.getLastPathSegment();
			// The id from the Uri is written into values as _id and the whole set is saved; the
			// result is always counted as one row.
			values.put("_id", id);
			getNoSQLDatabase().save(tableInfo.table, values);
			rowsUpdated = 1;
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return rowsUpdated;
	}
	
	protected DAOManager getDAOManager()
	{
		return this.databaseManager;
	}

	protected NoSQLDatabase getNoSQLDatabase()
	{
		return this.databaseManager.getNoSQLDatabase();
	}

	protected SQLiteDatabase getSQLiteDatabase()
	{
		return this.databaseManager.getNoSQLDatabase().getDatabase();
	}
}
