/*
 * Registers and unregisters HandlesBackButton objects for back-press notifications.
 */
package com.telvonia.widgets.fc;

import com.telvonia.db.forms.HandlesBackButton;

public interface BackButtonManager {
	void registerForOnBackPressed(HandlesBackButton h);
	void unregisterForOnBackPressed(HandlesBackButton h);
}
