/*
 * Shows toasts from a context, catching and printing any Throwable so a failed toast is not passed
 * to the caller.
 */
package com.telvonia.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * Both showShort overloads pass Toast.LENGTH_LONG.
	 */
	public static void showShort(Context ctx, CharSequence msg) {
		toast(ctx,msg,Toast.LENGTH_LONG);
	}
	
	public static void showShort(Context ctx, int msg) {
		toast(ctx,msg,Toast.LENGTH_LONG);
	}
	
	public static void toast(Context ctx, CharSequence msg, int len)
	{
		try {
			Toast.makeText(ctx, msg, len).show();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Here msg is a string resource id, which Toast.makeText resolves.
	 */
	public static void toast(Context ctx, int msg, int len)
	{
		try {
			Toast.makeText(ctx, msg, len).show();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
