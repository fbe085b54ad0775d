/*
 * Starts a lookup for a schema field; DAOForm's lookup buttons call it.
 */
package com.telvonia.db.forms;

import com.telvonia.db.dao.DAOSchema;

public interface HasPerformLookup {
	public void performLookup(final DAOSchema.FieldInfo i, final String DefaultValue);
}
