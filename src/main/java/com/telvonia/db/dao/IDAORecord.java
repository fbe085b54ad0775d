package com.telvonia.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

/** Base Interface from which all Dynamic Object Proxies use */
public interface IDAORecord {
	/**
	 * Reported by getId when no _id is stored. Records with this id have no row yet, and delete
	 * removes nothing for them.
	 */
	long NEW_RECORD = -1L;

	long getId();

    void setId(long id);

	/** Get the contents of the table as ContentValues */
	ContentValues getContentValues();

	/** Set the contents of the table from ContentValues */
	void setContentValues(ContentValues values);

    /**
     * Update the contents of Table using the cursor
     */
	void updateFromCursor(Cursor cursor);

	/** Get the type of data being manipulated by this interface */
	Class<?> getType();
}
