/*
 * Process-wide static state: the last search data and query, and one shared EventBus.
 */
package org.galvovo.android.easybrowser;

import org.galvovo.android.easybrowser.util.EventBus;
import org.json.JSONObject;

public class AppInstance {
	public static JSONObject searchData = null;
	public static String currentSearchQuery = null;
	public static EventBus eventBus = new EventBus();
	
}
