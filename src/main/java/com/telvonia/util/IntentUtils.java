/*
 * Builds and starts intents for external apps, turning launch failures into toasts instead of
 * passing the exception to the caller.
 */
package com.telvonia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

public class IntentUtils {

	
	/**
	 * Util class for creating intents and starting external applications
	 * 
	 */
	
	public static Intent createStartMusicPlayerIntent()
	{
		Intent it = null;
		
		// From Froyo on, the music-player action is used. Earlier releases instead get a VIEW
		// intent on an mp3 file URI typed audio/mp3, which resolves to an app that handles that
		// type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			it = new Intent("android.intent.action.MUSIC_PLAYER");
		else {
			it = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse("file:///sdcard/dummy.mp3");
			it.setDataAndType(uri, "audio/mp3");    		    	
		}
		
		return it;
		
	}	
	
	/**
	 * Any exception from startActivity, such as no matching activity, is caught and shown as a
	 * short toast.
	 */
	public static void startMusicPlayer(Activity parentContext)
	{
		try {
			parentContext.startActivity(createStartMusicPlayerIntent());
		} catch (Exception e) {
			Toast.makeText(parentContext, "Failed to launch music player", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	
	/**
	 * Catches every Throwable, not only exceptions, and shows failedMessage as a long toast
	 * through ToastUtil.
	 */
	public static void safeStartActivity(Context ctx, Intent intent, CharSequence failedMessage)
	{
		try {
			ctx.startActivity(intent);
		} catch (Throwable e) {

			ToastUtil.toast(ctx, failedMessage, Toast.LENGTH_LONG);
		}
	}
}
