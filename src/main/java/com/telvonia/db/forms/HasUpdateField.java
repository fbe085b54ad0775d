/*
 * Pushes a new value into a named field; ContentItemFragment implements it.
 */
package com.telvonia.db.forms;

public interface HasUpdateField {
	public void updateField(String fieldName, String value);
}
