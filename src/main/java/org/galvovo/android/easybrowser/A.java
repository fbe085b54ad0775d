/*
 * Holds one shared log tag string for the app.
 */
package org.galvovo.android.easybrowser;

public class A {
	public static final String TAG = "EasyBrowser";
}
