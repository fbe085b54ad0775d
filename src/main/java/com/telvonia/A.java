/*
 * Defines the log tag that AdManager passes to its Log.w warnings.
 */
package com.telvonia;

public class A {
	public static final String TAG = "AEALIB";
}
