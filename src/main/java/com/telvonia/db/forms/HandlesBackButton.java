/*
 * Contract for a component that reports whether it handled a back press.
 */
package com.telvonia.db.forms;

public interface HandlesBackButton {
	boolean onBackPressed();
}
