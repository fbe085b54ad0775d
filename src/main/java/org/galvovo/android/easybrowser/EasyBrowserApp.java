package org.galvovo.android.easybrowser;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.telvonia.download.DownloadActivityTabs;
import com.telvonia.download.DownloadApplication;
import com.telvonia.download.HasUnlockCheck;
import com.telvonia.download.dao.DownloadDAO;
import com.telvonia.unlocker.UnlockActivity;
import com.telvonia.unlocker.Unlockable;
import com.telvonia.util.PackageUtils;

import org.galvovo.android.easybrowser.cache.CacheManager;
import org.galvovo.android.easybrowser.server.EZProxyService;
import org.galvovo.android.easybrowser.server.StreamObject;
import org.galvovo.android.easybrowser.util.FileUtils;
import org.galvovo.android.easybrowser.util.Pair;
import org.galvovo.android.easybrowser.zm.ZipManagerActivity;
import org.galvovo.android.proxy.EnvironmentFields;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The application: holds the service client, the cache, the download application and the
 * credentials, and is the entry point the screens use for searching, downloading, sharing,
 * streaming and the licence.
 */
public class EasyBrowserApp extends Application implements HasUnlockCheck, Unlockable {
	private static final int PROXY_SERVER_PORT = 8089;
	private static EasyBrowserApp instance = null;

	private DownloadApplication downloadApplication;
	private EasynewsClient client;
	private CacheManager cacheManager;
	private String username;
	private String password;

	public static EasyBrowserApp get() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		downloadApplication = new DownloadApplication(this);
		downloadApplication.onCreate();
		resetAuthentication();
		client = new EasynewsClient(getPreferences());
		cacheManager = new CacheManager(this);

		// Every image request passes through the client, so members-host images get Basic auth
		// and thumbnails don't.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new BaseImageDownloader(this) {
					@Override
					protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
						return EasynewsClient.prepareConnection(super.createConnection(url, extra));
					}
				})
				.build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	public void onTerminate() {
		downloadApplication.onTerminate();
		super.onTerminate();
	}

	public SharedPreferences getPreferences() {
		return downloadApplication.getPreferences();
	}

	public EasynewsClient getEasynewsClient() {
		return client;
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	public File getExtCacheDir() {
		return cacheManager.getCacheDir();
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stores the pair in the preferences and uses it from now on.
	 */
	public void updateAuthentication(String user, String pass) {
		getPreferences().edit().putString(C.prefs.username, user).putString(C.prefs.password, pass).commit();
		resetAuthentication();
	}

	/**
	 * Takes the credentials again from the preferences, where the settings screen may have changed
	 * them.
	 */
	public void resetAuthentication() {
		username = getPreferences().getString(C.prefs.username, null);
		password = getPreferences().getString(C.prefs.password, null);
	}

	public boolean isConfigured() {
		return client.isConfigured();
	}

	public void login(Context ctx, final String user, final String pass, final AsyncReply<Boolean> reply) {
		inBackground(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return client.login(user, pass);
			}
		}, reply);
	}

	/**
	 * Runs the work off the UI thread and hands its result or error to the reply on the UI thread.
	 */
	private static <T> void inBackground(final Callable<T> work, final AsyncReply<T> reply) {
		new AsyncTask<Void, Void, T>() {
			private Throwable error;

			@Override
			protected T doInBackground(Void... params) {
				try {
					return work.call();
				} catch (Throwable t) {
					error = t;
					return null;
				}
			}

			@Override
			protected void onPostExecute(T result) {
				if (error != null) {
					reply.onError(error);
				} else {
					reply.onSuccess(result);
				}
			}
		}.execute();
	}

	/**
	 * True once for each new version of the app.
	 */
	public boolean isFirstRun() {
		int version = 0;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("EasyBrowser", "No package info", e);
		}
		int last = getPreferences().getInt(C.prefs.last_version, -1);
		if (last == version) {
			return false;
		}
		getPreferences().edit().putInt(C.prefs.last_version, version).commit();
		return true;
	}

	public void setCallback(Handler.Callback callback) {
		downloadApplication.setHandlerCallback(callback);
	}

	public void search(Context ctx, String msg, EasynewsClient.SearchOptions opts, AsyncReply<JSONObject> reply) {
		new EasynewsSearchBackgroundTask(client, ctx, reply).searchUrl(opts.format(EasynewsClient.url("/")), msg);
	}

	public void searchPage(Context ctx, int page, AsyncReply<JSONObject> reply) {
		new EasynewsSearchBackgroundTask(client, ctx, reply).searchPage(AppInstance.currentSearchQuery, page);
	}

	public JSONObject getLastSearch() {
		return AppInstance.searchData;
	}

	public JSONObject getSearchDetailsFor(int pos) {
		JSONArray data = AppInstance.searchData != null ? AppInstance.searchData.optJSONArray("data") : null;
		return data != null ? data.optJSONObject(pos) : null;
	}

	public int getSearchResultCount() {
		JSONArray data = AppInstance.searchData != null ? AppInstance.searchData.optJSONArray("data") : null;
		return data != null ? data.length() : 0;
	}

	public String getSearchDefaults() {
		return getPreferences().getString(C.prefs.search_defaults, null);
	}

	public void setSearchDefaults(String url) {
		getPreferences().edit().putString(C.prefs.search_defaults, url).commit();
	}

	public void getSavedSearches(Context ctx, final AsyncReply<JSONArray> reply) {
		inBackground(new Callable<JSONArray>() {
			@Override
			public JSONArray call() throws Exception {
				return client.getSavedSearches();
			}
		}, reply);
	}

	public boolean hiresImagesEnabled() {
		return getPreferences().getBoolean(C.prefs.hires_images, false);
	}

	public void addToZipManager(Activity act, int position) {
		List<String> hashes = new ArrayList<String>();
		JSONObject item = getSearchDetailsFor(position);
		if (item != null) {
			hashes.add(item.optString("0"));
		}
		addToZipManager(act, position, hashes);
	}

	public void addToZipManager(Activity act, int position, List<String> hashes) {
		JSONObject item = getSearchDetailsFor(position);
		String name = item != null ? item.optString("10", null) : null;
		String ext = item != null ? item.optString("11", null) : null;
		AddToZipManagerDialogFragment.newInstance(name, ext, hashes)
				.show(((FragmentActivity) act).getSupportFragmentManager(), "zipmanager");
	}

	/**
	 * The native zip manager is a paid feature; locked, or with the native one turned off, the
	 * service's own zip manager page opens in the browser.
	 */
	public void startZipManager(final Activity act) {
		if (!getPreferences().getBoolean(C.prefs.use_native_zip_manager, true)) {
			openWebZipManager(act);
		} else if (!isUnlocked()) {
			LicenseCheck.message(act, "The native Zip Manager is only available in the paid version. Press OK to open the web Zip Manager.",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openWebZipManager(act);
						}
					});
		} else {
			act.startActivity(new Intent(act, ZipManagerActivity.class));
		}
	}

	private void openWebZipManager(Activity act) {
		act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(client.getZipManagerUrl())));
	}

	public void gotoDownloads(Activity act) {
		act.startActivity(new Intent(act, DownloadActivityTabs.class));
	}

	public void downloadItem(String url, Uri destination) {
		DownloadDAO download = downloadApplication.getContentManager().create(DownloadDAO.class);
		download.setDownloadUrl(url);
		download.setLocalFile(destination.toString());
		downloadApplication.callDownloadService("ADD_DOWNLOAD", download, null);
	}

	private File getDir(String key, String def) {
		String path = getPreferences().getString(key, null);
		return path != null ? new File(path) : Environment.getExternalStoragePublicDirectory(def);
	}

	public File getDefaultDownloadDir() {
		return getDir(C.prefs.download_default_dir, Environment.DIRECTORY_DOWNLOADS);
	}

	public File getVideoDownloadDir() {
		return getDir(C.prefs.download_video_dir, EnvironmentFields.Instance.get().DIRECTORY_MOVIES("Movies"));
	}

	public File getAudioDownloadDir() {
		return getDir(C.prefs.download_audio_dir, EnvironmentFields.Instance.get().DIRECTORY_MUSIC("Music"));
	}

	public File getImageDownloadDir() {
		return getDir(C.prefs.download_image_dir, EnvironmentFields.Instance.get().DIRECTORY_PICTURES("Pictures"));
	}

	public File getDocumentDownloadDir() {
		return getDir(C.prefs.download_document_dir, "Documents");
	}

	/**
	 * The folder for the item's type, or, for an unknown type, for its file extension.
	 */
	public File getDefaultDownloadDir(String type, String name) {
		if ("VIDEO".equals(type) || FileUtils.isVideo(name)) {
			return getVideoDownloadDir();
		}
		if ("AUDIO".equals(type) || FileUtils.isAudio(name)) {
			return getAudioDownloadDir();
		}
		if ("IMAGE".equals(type) || FileUtils.isImage(name)) {
			return getImageDownloadDir();
		}
		if (FileUtils.isDocument(name)) {
			return getDocumentDownloadDir();
		}
		return getDefaultDownloadDir();
	}

	public File getDownloadFile(String type, String name) {
		return new File(getDefaultDownloadDir(type, name), name);
	}

	/**
	 * The document tree chosen for a type is remembered under its default folder.
	 */
	private String getDirUriKey(String type, String name) {
		return "saf_tree_" + getDefaultDownloadDir(type, name).getAbsolutePath();
	}

	public Uri getDefaultDownloadDirUri(String type, String name) {
		String uri = getPreferences().getString(getDirUriKey(type, name), null);
		return uri != null ? Uri.parse(uri) : null;
	}

	public void setDefaultDownloadDirUri(String type, String name, Uri treeUri) {
		getPreferences().edit().putString(getDirUriKey(type, name), treeUri.toString()).commit();
	}

	public static String getDownloadURL(JSONObject item) {
		return get().getEasynewsClient().getMediaDownloadUrl(item.optString("0"), item.optString("10"), item.optString("11"));
	}

	public static String getFilename(JSONObject item) {
		return item.optString("10") + item.optString("11");
	}

	public static String getType(JSONObject item) {
		return item.optString("type");
	}

	/**
	 * Looks the title up on the web: a movie's name and year, a series' name, or else the file
	 * name.
	 */
	public void webSearch(JSONObject item) {
		String name = item.optString("10");
		String title = name;
		Pair<String, Integer> movie = ParseUtils.parseMovie(name);
		String series = ParseUtils.parseTVSeries(name);
		if (series != null) {
			title = series;
		} else if (movie != null) {
			title = movie.first + " " + movie.second;
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.imdb.com/find?q=" + Uri.encode(title)));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * "https://host/path" becomes "https://user:pass@host/path", both parts URL-encoded.
	 */
	public String encodeAuthInUrl(String url) {
		int i = url.indexOf("://");
		if (i < 0 || username == null || password == null) {
			return url;
		}
		try {
			return url.substring(0, i + 3) + URLEncoder.encode(username, "UTF-8") + ":"
					+ URLEncoder.encode(password, "UTF-8") + "@" + url.substring(i + 3);
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}

	public int getProxyServerPort() {
		return PROXY_SERVER_PORT;
	}

	public void playVideo(Activity act, JSONObject item) {
		stream(act, getDownloadURL(item), item, "video/*");
	}

	public void playAudioSample(Activity act, JSONObject item) {
		stream(act, client.getAudioSampleUrl(item.optString("0")), item, "audio/*");
	}

	/**
	 * The player gets the local proxy's /stream/ URL, which relays the url with the app's
	 * credentials; with prefs_send_username_password_in_url it gets the url itself with them.
	 */
	private void stream(Activity act, String url, JSONObject item, String mime) {
		Uri target;
		if (getPreferences().getBoolean(C.prefs.prefs_send_username_password_in_url, false)) {
			target = Uri.parse(encodeAuthInUrl(url));
		} else {
			StreamObject so = new StreamObject();
			so.url = url;
			so.data = item.toString();
			so.range = 0;
			EZProxyService.startServer(act, so);
			target = Uri.parse("http://127.0.0.1:" + getProxyServerPort() + "/stream/" + Uri.encode(getFilename(item)));
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(target, mime);
		act.startActivity(i);
	}

	/**
	 * "1:02:03" gives 3723000 ms; "02:03" and "123" are read as minutes and seconds or seconds.
	 * Anything else gives 0.
	 */
	public static long parseRuntime(String runtime) {
		if (runtime == null || runtime.trim().length() == 0) {
			return 0;
		}
		long seconds = 0;
		try {
			for (String part : runtime.trim().split(":")) {
				seconds = seconds * 60 + Long.parseLong(part.trim());
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return seconds * 1000;
	}

	public boolean isAdsDisabled() {
		return isUnlocked();
	}

	public void unlockFeatures(Activity act) {
		act.startActivity(new Intent(act, UnlockActivity.class));
	}

	@Override
	public boolean isUnlocked() {
		return getPreferences().getLong(C.prefs.unlock_time, 0) > 0
				|| PackageUtils.isAppInstalled(this, SearchActivity.FULL_PACKAGE);
	}

	@Override
	public void unlock() {
		getPreferences().edit().putLong(C.prefs.unlock_time, System.currentTimeMillis()).commit();
		downloadApplication.getHandler().sendEmptyMessage(1);
	}

	@Override
	public void lock() {
		getPreferences().edit().remove(C.prefs.unlock_time).commit();
		downloadApplication.getHandler().sendEmptyMessage(0);
	}
}
