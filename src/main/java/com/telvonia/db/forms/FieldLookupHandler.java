/*
 * Receives the value picked in a field lookup; constants name the field and default-value keys.
 */
package com.telvonia.db.forms;

public interface FieldLookupHandler {
	public static final String FIELDLOOKUP_FIELD = "field";
	public static final String FIELDLOOKUP_DEFAULT_VALUE = "default_value";
	
	public void onValueSelected(String field, String value);
}
