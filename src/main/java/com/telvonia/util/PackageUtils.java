/*
 * Checks for an installed package by asking the PackageManager for its application info. A
 * NameNotFoundException means the package is absent, and the returned info itself is discarded.
 */
package com.telvonia.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
	
	public final static boolean isAppInstalled(Context ctx, String pkgName) {
		boolean installed = false;
		try {
			ctx.getPackageManager().getApplicationInfo(pkgName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}
}
