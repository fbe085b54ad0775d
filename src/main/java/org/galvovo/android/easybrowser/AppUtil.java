/*
 * Static helpers for ads and the soft keyboard. Ad configuration runs once per process, while the
 * enabled flag is reapplied from the app's setting on every initAds call.
 */
package org.galvovo.android.easybrowser;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import com.telvonia.ads.AdManager;

public class AppUtil {
	private static boolean initialized = false;

	private static void init() {
		if ( ! initialized ) {
			AdManager.getInstance().configure("YOUR_AD_UNIT_ID", null);
			initialized = true;
		}
	}
	
	public static void initAds(Activity act) {
		init();
		AdManager.getInstance().setEnabled(! EasyBrowserApp.get().isAdsDisabled() );
	}

	public static void hideKeyboard(Activity context) {
		// With no focused view there is no window token to hide from, so it returns quietly.
		if ( context == null || context.getCurrentFocus() == null ) return;
	    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(
	            Activity.INPUT_METHOD_SERVICE);
	    inputManager.hideSoftInputFromWindow(
	            context.getCurrentFocus().getWindowToken(),
	            InputMethodManager.HIDE_NOT_ALWAYS);
	}	
}
