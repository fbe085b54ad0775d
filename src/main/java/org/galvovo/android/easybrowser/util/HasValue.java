/*
 * Shared string-value contract, implemented here by ASEntryField and ActionItem.
 */
package org.galvovo.android.easybrowser.util;

public interface HasValue {
	String getValue();
	void setValue(String value);
}
