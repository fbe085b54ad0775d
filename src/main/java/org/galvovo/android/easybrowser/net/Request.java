/*
 * Static helpers for network use. It builds authenticated requests, displays images through the
 * shared image loader with failure logging, and supplies the browser identity string and a Basic
 * auth header. It also closes streams quietly. Credentials are read from the application object on
 * each call.
 */
package org.galvovo.android.easybrowser.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.telvonia.util.Base64;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.galvovo.android.easybrowser.EasyBrowserApp;
import org.galvovo.android.easybrowser.EasynewsClient;

public class Request {
	/**
	 * The context is unused. The builder goes through the client's request preparation before it
	 * is returned, so callers get it ready to send.
	 */
	public static RequestBuilder get(Context ctx, String url ) {
		RequestBuilder rb = new RequestBuilder(url);
		
		EasynewsClient.prepareRequest(rb);
		return rb;
	}
	

	/**
	 * Same as the two-argument image(): the URL goes to the loader with no listener, so failures
	 * are not logged here.
	 */
	public static void thumb(Context ctx, String url, ImageView view) {
		ImageLoader.getInstance().displayImage(url, view);
	}
	
	public static String getUserAgent() {
		return "Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36";
	}
	
	/**
	 * Joins username and password with a colon, encodes the ISO-8859-1 bytes in Base64 and adds
	 * the scheme prefix; e.g. "a:b" gives "Basic YTpi".
	 */
	public static String createAuthorizationHeader() {
		String auth=null;
		try {
			auth = Base64.encode((EasyBrowserApp.get().getUsername() + ":" + EasyBrowserApp.get().getPassword()).getBytes("8859_1"));
		} catch (UnsupportedEncodingException e) {
			Log.w("EasyBrowser", "Unsuported encoding", e);
			auth = Base64.encode((EasyBrowserApp.get().getUsername() + ":" + EasyBrowserApp.get().getPassword()).getBytes());
		}
		
		return "Basic " + auth;	
	}
	
	/**
	 * Null is ignored and close failures are only logged at debug level, so it can be called from
	 * finally blocks without throwing.
	 */
	public static void close(InputStream is) {
		if ( is!=null ) {
			try {
				is.close();
			} catch (IOException e) {
				Log.d("EasyBrowser", "Unable to close", e);
			}
		}
	}

	public static void image(Context ctx, String url, ImageView view) {
		ImageLoader.getInstance().displayImage(url, view);
	}
	
	public static void image(Context ctx, String url, ImageView view, ImageLoadingListener callback) {
		ImageLoader.getInstance().displayImage(url, view, new LoggingImageLoader(callback));
	}

	public static void image(Context ctx, String url, ImageView view, ImageLoadingListener callback,
			ImageLoadingProgressListener progressListener) {
		// Null display options mean the loader's default options apply to this request.
		ImageLoader.getInstance().displayImage(url, view, null, new LoggingImageLoader(callback), progressListener);
	}


	/**
	 * Wraps an optional caller listener. Each event is forwarded to it when one was given, and
	 * failures are logged with their type first.
	 */
	static class LoggingImageLoader implements ImageLoadingListener {
		private final ImageLoadingListener parent;
		public LoggingImageLoader(ImageLoadingListener parent) {
			this.parent = parent;
		}
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			if ( parent!=null ) {
				parent.onLoadingStarted(imageUri, view);
			}
		}
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (failReason.getType() == FailReason.FailType.DECODING_ERROR) {
				Log.e("EasyBrowser", "Decoding Error: " + imageUri, failReason.getCause());
			} else if (failReason.getType() == FailReason.FailType.IO_ERROR) {
				Log.e("EasyBrowser", "IO Error: " + imageUri, failReason.getCause());
			} else if (failReason.getType() == FailReason.FailType.NETWORK_DENIED) {
				Log.e("EasyBrowser", "Network Error: " + imageUri, failReason.getCause());
			} else if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
				Log.e("EasyBrowser", "Out of Memory Error: " + imageUri, failReason.getCause());
			} else if (failReason.getType() == FailReason.FailType.UNKNOWN) {
				Log.e("EasyBrowser", "Unknown Error: " + imageUri, failReason.getCause());
			}
			// The log entry is written before forwarding, so it exists even if the caller's
			// listener throws.
			if ( parent!=null ) {
				parent.onLoadingFailed(imageUri, view, failReason);
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if ( parent!=null ) {
				parent.onLoadingComplete(imageUri, view, loadedImage);
			}
		}
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			if ( parent!=null ) {
				parent.onLoadingCancelled(imageUri, view);
			}
		}		
	}
}
