/*
 * Builds URLs for the members host and runs HTTP calls against it, turning replies into org.json
 * objects through a ReplyFactory. A search parses a query string into SearchOptions, sets page
 * size and a default sort from SharedPreferences, and builds an https URI on the chosen search
 * path. It then tries a file cache keyed by that URL before calling the network up to twice. Valid
 * results (a non-empty "data" array) are tagged with "search_url" and cached. Every
 * HttpURLConnection here is obtained through openConnection, which calls resetAuthentication on
 * the app and then prepareConnection to add headers and a connect timeout.
 */
package org.galvovo.android.easybrowser;

import android.content.SharedPreferences;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.galvovo.android.easybrowser.net.Request;
import org.galvovo.android.easybrowser.net.RequestBuilder;
import org.galvovo.android.easybrowser.util.HttpResponseException;
import org.galvovo.android.easybrowser.util.HttpUtils;
import org.galvovo.android.easybrowser.util.IOUtils;
import org.galvovo.android.easybrowser.util.NameValuePair;
import org.galvovo.android.easybrowser.util.NumberUtil;
import org.galvovo.android.easybrowser.util.StringUtil;
import org.galvovo.android.easybrowser.util.URIUtils;
import org.galvovo.android.easybrowser.util.URLEncodedUtils;
import org.galvovo.android.easybrowser.zm.ZipManagerController;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EasynewsClient {

	// The hosts can be pointed elsewhere, for example at a local stand-in, by system properties.
	public static final String BASE_URL = System.getProperty("easybrowser.members.host", "members.easynews.com");
	/**
	 * Besides building thumbnail URLs, this host marks connections that prepareConnection must not
	 * give an Authorization header.
	 */
	public static final String BASE_THUMBNAIL_URL = System.getProperty("easybrowser.thumbnails.host", "th.easynews.com");

	private static final String OLD_SEARCH_URL = "/2.0/search/search";
	/**
	 * Used unless prefs_use_legacy_search is true, in which case getSearchPath returns the older
	 * path above.
	 */
	private static final String NEW_SEARCH_URL = "/2.0/search/solr-search/";
	
	/**
	 * Shared instances passed to call to choose how the reply body is parsed.
	 */
	public static ReplyFactory<JSONArray> JSONARRAY_FACTORY = new JSONArrayFactory();
	public static ReplyFactory<JSONObject> JSONOBJECT_FACTORY = new JSONObjectFactory();
	
	public static String url(String path) {
		return "https://" + BASE_URL + path;
	}

	public static String searchDomain() {
		return BASE_URL;
	}

	/**
	 * Turns the UTF-8 reply body read by call into the caller's result type.
	 */
	public static interface ReplyFactory<T> {
		public T create(String data) throws JSONException;
	}

	public static final class JSONArrayFactory implements ReplyFactory<JSONArray> {
		public JSONArray create(String data) throws JSONException {
			return new JSONArray(data);
		}
	}
	public static final class JSONObjectFactory implements ReplyFactory<JSONObject> {
		public JSONObject create(String data) throws JSONException {
			// A null or empty body yields null rather than an exception; the two-argument search
			// treats a null reply as a reason to try again.
			if (TextUtils.isEmpty(data))
				return null;
			try {
				return new JSONObject(data);
			} catch(Throwable t) {
				Log.d("EasyBrowser","Failed to Parse: " + data);
				// A reply that is not JSON fails like any other JSON error, so callers handle it.
				throw new JSONException("Failed to Parse Json Reply: "+ data);
			}
		}
	}
	
	/**
	 * Read on every request, so a changed preference applies to the next call without building a
	 * new client.
	 */
	private SharedPreferences prefs = null;

	public EasynewsClient(SharedPreferences prefs) {
		this.prefs = prefs;
	}
	
	public String getSearchPath() {
		if(prefs.getBoolean("prefs_use_legacy_search", false))
			return OLD_SEARCH_URL;
		return NEW_SEARCH_URL;
	}
	
	/**
	 * The API reply is an array whose element at index 1 is the user object; a shorter array, an
	 * IO error or a JSON error each become an HttpResponseException with code 204.
	 */
	public JSONObject getUserInfo() throws HttpResponseException {
		
		String url = prepareProtocol(url("/2.0/api/user"));
		try {
			JSONArray jarr = call(url,JSONARRAY_FACTORY);
			if(jarr == null || jarr.length() < 2)
				throw new HttpResponseException(204,"Failed to return a valid user info response");
			
			return jarr.getJSONObject(1);
		} catch (IOException e) {
			throw new HttpResponseException(204,"IO Error: " + e.getMessage());
		} catch (JSONException e) {
			throw new HttpResponseException(204,"No user info at position 1: " + e.getMessage());
		}

	}
	
	/**
	 * resetAuthentication is called on the app before the connection is opened and
	 * prepareConnection reads the username and password.
	 */
	public static HttpURLConnection openConnection(String url) throws MalformedURLException, IOException {
		EasyBrowserApp.get().resetAuthentication();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		return prepareConnection(conn);
	}

	/**
	 * Authorization is added only when both username and password are non-null and the URL does
	 * not contain the thumbnail host; the 3000 ms limit covers connecting only, not reading.
	 */
	public static HttpURLConnection prepareConnection(HttpURLConnection conn) throws MalformedURLException, IOException {
		// do not add the basic authentication if they are trying to use the thumbnail URL
		if(!conn.getURL().toString().contains(BASE_THUMBNAIL_URL) && EasyBrowserApp.get().getUsername() != null && 
		   EasyBrowserApp.get().getPassword() != null)
			conn.addRequestProperty("Authorization",Request.createAuthorizationHeader());
		conn.addRequestProperty("User-Agent",Request.getUserAgent());
		conn.setConnectTimeout(3000);
		return conn;
	}
	
	/**
	 * Adds the same headers and timeout as prepareConnection for the RequestBuilder path, without
	 * the thumbnail-host exception.
	 */
	public static RequestBuilder prepareRequest(RequestBuilder req) {
		if(EasyBrowserApp.get().getUsername() != null && 
		   EasyBrowserApp.get().getPassword() != null)
			req.addHeader("Authorization", Request.createAuthorizationHeader());
		req.addHeader("User-Agent",Request.getUserAgent());
		req.setConnectTimeout(3000);
		return req;
	}
	
	/**
	 * Execute a call against EasyNews, generally these will return JSON arrays
	 * 
	 * @param url
	 * @param factory
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws JSONException
	 */
	protected static <T> T call(String url, ReplyFactory<T> factory) throws MalformedURLException, IOException, JSONException {
		// The stream and connection are released in finally whether parsing succeeds or throws.
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = EasynewsClient.openConnection(url);
			conn.connect();
			int code = conn.getResponseCode();
			Log.d("EasyBrowser", "EasyNews Client: ResponseCode: " + code + "; Message: " + conn.getResponseMessage());
			// Only codes from 200 to 399 reach the body: 404 throws with the server's message,
			// while 304 is read and parsed.
			if(code < 200 || code >= 400)
				throw new HttpResponseException(code,conn.getResponseMessage());
			
			is = conn.getInputStream();
			String value = IOUtils.toString(is, "UTF-8");
			return factory.create(value);
		} finally {
			IOUtils.closeQuietly(is);
			if(conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Execute a search at EasyNews applying the current preferences for page count
	 * 
	 * @param uri
	 * @return
	 * @throws HttpResponseException
	 */
	public JSONObject search(String uri) throws HttpResponseException {
		// Set the users current preference
		SearchOptions opts = new SearchOptions(uri);
		// The page size preference always overrides any pby already in the query.
		opts.setValue("pby", prefs.getString("prefs_pagesize","40"));
		// The default sort, xtime with direction "-", is applied only when s1 is absent or empty,
		// so an explicit sort survives.
		if(StringUtil.isEmpty(opts.getValue("s1"))) {
			opts.setValue("s1", "xtime");
			opts.setValue("s1d", "-");
		}
		URI u = null;
		try {
			u = URIUtils.createURI("https", searchDomain(), -1, getSearchPath(), URLEncodedUtils.format(opts, "UTF-8"), null);
		} catch (Exception e) {
			throw new HttpResponseException(400,"Bad Request Uri");
		}
		try {
			// The full URL is handed to the two-argument search as its query; SearchOptions
			// re-parses it there, and page "1" forces the first page.
			return search(u.toURL().toExternalForm(),"1");
		} catch (MalformedURLException e) {
			throw new HttpResponseException(400,"Bad Request");
		}
	}
	
	private String getProtocol() {
		return prefs.getBoolean("prefs_use_secure_site", false) ? "https" : "http";
	}
	
	/**
	 * Runs a search for a query string or URL, where page selects pno and a blank page means the
	 * page after the one in the query. It returns the cached result when fresh, else the network
	 * reply, and throws HttpResponseException when no results come back.
	 */
	public JSONObject search(String query, String page) throws HttpResponseException {
		SearchOptions opts = new SearchOptions(query);
		opts.setValue("pby", prefs.getString("prefs_pagesize","40"));
		if(StringUtil.isEmpty(opts.getValue("s1"))) {
			opts.setValue("s1", "xtime");
			opts.setValue("s1d", "-");
		}
		
		// A blank page advances from the query's own pno: with pno=3 the request asks for page 4.
		if(page == null || page.trim().length() == 0) {
			page = opts.getValue("pno");
			int p = NumberUtil.toInt(page,0);
			page = String.valueOf(p + 1);
		}
		opts.setValue("pno", page);

		URI uri  = null;
		try {
			// The scheme is https here regardless of prefs_use_secure_site.
			uri = URIUtils.createURI("https", searchDomain(), -1, getSearchPath(), URLEncodedUtils.format(opts, "UTF-8"), null);
		} catch (Exception e) {
			throw new HttpResponseException(400,"Bad Request: " + e.getMessage());
		}
		String uriStr = null;
		try {
			uriStr = uri.toURL().toExternalForm();
		} catch (MalformedURLException e1) {
			throw new HttpResponseException(400,"Bad Request: " + e1.getMessage());
		}

		JSONObject jo = null;
		
		// The cache key is the full URL string, so each page, size and sort combination has its
		// own entry.
		if(prefs.getBoolean("prefs_cache_search_results", true)) {
			// One hour in milliseconds (3,600,000): a file modified 30 minutes ago is reused, one
			// modified 2 hours ago is deleted and fetched again.
			long expiry = 1000 * 60 * 60;
			// try to load our cached file first
			File result = EasyBrowserApp.get().getCacheManager().getCachedFile(uriStr);
			if(result != null && result.exists()) {
				if(System.currentTimeMillis() - result.lastModified() < expiry) {
					try {
						String data = IOUtils.toString(result);
						jo = new JSONObject(data);
						// Cached JSON without a non-empty data array is treated as bad; the catch
						// deletes the file and the search falls through to the network.
						if(!isValidSearch(jo))
							throw new Exception("Cached data was invalid");
						// put replaces the search_url already stored in the cached copy with the
						// current URL string.
						jo.put("search_url", uriStr);
						return jo;
					} catch (Exception e) {
						Log.e("EasyBrowser", "Failed to load cached version, removing cache for " + uriStr, e);
						if(!result.delete()) {
							Log.e("EasyBrowser", "Failed to remove cache for " + result);
						}
					}
				} else {
					if(!result.delete()) {
						Log.w("EasyBrowser", "Failed to delete expired cached item " + result);
					}
				}
			}
		}
				
		// if we made it here we must perform a search from the network
		jo = null;
		// At most two attempts: a null reply, an IOException or a JSONException lead to one retry;
		// an HttpResponseException is rethrown at once; a malformed URL ends the loop.
		for (int i = 0; i <= 1; i++) {
			try {
				jo = call(uriStr,JSONOBJECT_FACTORY);
				if(jo != null)
					break;
				Log.d("EasyBrowser","Null Reply From server is Null, which is odd... let's retry.");
			} catch (HttpResponseException r) {
				Log.e("EasyBrowser", "Http Search Failed: Url: " + uri.toASCIIString() + 
										"; Reply: " + jo, r);
				throw r;
			} catch (MalformedURLException e) {
				Log.e("EasyBrowser", "Malformed Search Failed: Url: " + uri.toASCIIString() + 
						"; Reply: " + jo, e);
				break;
			} catch (IOException e) {
				Log.e("EasyBrowser", "IOException Search Failed: Url: " + uri.toASCIIString() + 
						"; Reply: " + jo, e);
			} catch (JSONException e) {
				Log.e("EasyBrowser","JSONException Search Failed: Url: " + uri.toASCIIString() + 
						"; Reply: " + jo, e);
			}
		}
		
		// Reached with jo still null when both attempts failed, which reports as 204 just like an
		// empty result set.
		if(!isValidSearch(jo)) {
			Log.e("EasyBrowser", "Not Results: Url: " + uri.toASCIIString() + 
					"; Reply: " + jo);
			throw new HttpResponseException(204,"No results for search");
		}
		try {
			// The returned object and its cached copy carry the URL they came from.
			jo.putOpt("search_url", uriStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Caching happens only after validation, so replies with no results are never written to
		// the cache.
		if(prefs.getBoolean("prefs_cache_search_results", true)) {
			// cache this for later use
			try {
				EasyBrowserApp.get().getCacheManager().cacheData(uriStr, jo.toString());
			} catch(Exception e) {
				Log.w("EasyBrowser", "Failed to cache data for " + uriStr, e);
			}
		}
		
		return jo;
	}
	
	/**
	 * True only when "data" is a non-empty array; a null object, a missing key or a non-array
	 * value all give false.
	 */
	private boolean isValidSearch(JSONObject jo) {
		boolean actualResults = false;
		if(jo != null) {
			JSONArray jarr = jo.optJSONArray("data");
			actualResults = jarr == null || jarr.length() == 0 ? false : true;
		}
		return actualResults;
	}
		
	/**
	 * Uses the first three characters as directory levels: "abcdef" gives "a/b/c"; null or shorter
	 * than four characters gives "".
	 */
	public String getHashDir(String hash) {
		if(hash != null && hash.length() >= 4) 
			return hash.charAt(0) + "/" + hash.charAt(1) + "/" + hash.charAt(2);	
		return "";
	}
	
	/**
	 * Scheme follows prefs_use_secure_site (http by default); hash "abcd1234" gives
	 * <scheme>://<thumb host>/thumbnails-abc/pr-abcd1234.jpg/th-abcd1234.jpg.
	 */
	public String getVideoSmallThumbnail(String baseUrl, String hash) {
		if(hash != null && hash.length() >= 4)
			return getProtocol() + "://" + BASE_THUMBNAIL_URL + "/thumbnails-" + hash.substring(0, 3) + "/pr-" + hash + ".jpg/th-" + hash + ".jpg";
		return null;
	}
	
	/**
	 * Same folder as the small thumbnail but without the pr- segment:
	 * /thumbnails-abc/th-abcd1234.jpg.
	 */
	public String getVideoThumbnail(String baseUrl, String hash) {
		if(hash != null && hash.length() >= 4)
			return getProtocol() + "://" + BASE_THUMBNAIL_URL + "/thumbnails-" + hash.substring(0, 3) + "/th-" + hash + ".jpg";
		return null;
	}
	
	/**
	 * The hash is appended without URL encoding and given an .mp3 suffix.
	 */
	public String getAudioSampleUrl(String hash) {
		return prepareProtocol(url("/old/preview/?f=" + hash + ".mp3"));
	}

	/**
	 * "VIDEO" maps to the small thumbnail and "IMAGE" to the plain one; any other type, a null
	 * argument or a hash under four characters gives null.
	 */
	public String getPreviewImage(String type, String baseUrl, String hash) {
		String previewUrl = null;
		if(type != null && baseUrl != null && hash != null && hash.length() >= 4) {
			if(type.equals("VIDEO")) {
				previewUrl = getVideoSmallThumbnail(baseUrl, hash);
			} else if(type.equals("IMAGE")) {
				previewUrl = getVideoThumbnail(baseUrl, hash);
			}
		}
		return previewUrl;
	}
	
	/**
	 * Only the file name is encoded: hash "h", filename "my file" and ext ".avi" give
	 * /dl/h.avi/my+file.avi. If encoding fails, the raw name is used.
	 */
	public String getMediaDownloadUrl(String hash, String filename, String ext) {
		String name = filename + ext;
		try {
			name = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.w("EasyBrowser", "Failed to encode the name", e);
		}
		
		return prepareProtocol(url("/dl/" + hash + ext + "/" + name));
	}
	
	/**
	 * Determines if the user is configured properly
	 * @return
	 */
	public boolean isConfigured() {
		// Both stored values must be non-empty for the client to count as configured.
		return !StringUtil.isEmpty(prefs.getString("prefs_username", null)) &&
			   !StringUtil.isEmpty(prefs.getString("prefs_password", null));
	}
	
	/**
	 * username and password only appear in the log; the request carries whatever credentials
	 * openConnection adds. The method returns true or throws: a status HttpUtils.isOK rejects
	 * keeps its own code, while URL and IO problems become code 400.
	 */
	public Boolean login(String username, String password) throws HttpResponseException {
		String url = prepareProtocol(url("/2.0/"));
		HttpURLConnection conn = null;
		try {
			conn = EasynewsClient.openConnection(url);
			conn.connect();

			if(!HttpUtils.isOK(conn.getResponseCode())) {
				Log.e("EasyBrowser","HTTP Status not OK: " + HttpUtils.isOK(conn.getResponseCode()) + 
									"; " + conn.getResponseCode() +
									"; " + conn.getResponseMessage());
				throw new HttpResponseException(conn.getResponseCode(),conn.getResponseMessage());
			}
		
			Log.i("EasyBrowser","User logged in " + username);
			return true;
		} catch (HttpResponseException r) {
			Log.e("EasyBrowser","HTTP ERROR: " + url, r);
			throw r;
		} catch (MalformedURLException e) {
			Log.e("EasyBrowser", "MALFORMED URL: " + url, e);
			throw new HttpResponseException(400,e.getMessage());
		} catch (IOException e) {
			Log.e("EasyBrowser","IOException; URL: " + url, e);
			throw new HttpResponseException(400,e.getMessage());
		} finally {
			if(conn != null)
				conn.disconnect();
		}
	}
	
	public File getExtCacheDir() {
		return EasyBrowserApp.get().getCacheManager().getCacheDir();
	}
		
	/**
	 * Updates a (or create a new) Easynews Cloud Zip File with a list of hashes
	 * @param hashes
	 * @param q
	 * @throws HttpResponseException
	 */
	public void addToZipManager(List<String> hashes, String qname, String q) throws HttpResponseException {
		String url = prepareProtocol(url("/old/zipmanager.html"));

		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		
		// Hashes become form fields named by index, so ["x","y"] with the fixed fields encodes as
		// 0=x&1=y&submit=ZIP&zipque0=q&nameZipQ0=qname.
		for(int i = 0; i < hashes.size(); i++) {
			formparams.add(new NameValuePair(String.valueOf(i),hashes.get(i)));
		}
		formparams.add(new NameValuePair("submit","ZIP"));
		formparams.add(new NameValuePair("zipque0",q));
		formparams.add(new NameValuePair("nameZipQ0",qname));
		String urlParameters = URLEncodedUtils.format(formparams, "UTF-8");

		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.addRequestProperty("X-Requested-With", "XMLHttpRequest");
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			// The body must be written before connect and getInputStream; getInputStream completes
			// the exchange, and an error status surfaces there as an IOException that becomes code
			// 500.
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
		
			conn.connect();
			conn.getInputStream();
			
		} catch (MalformedURLException e) {
			throw new HttpResponseException(500,"URL Error: " + e.getMessage());
		} catch (IOException e) {
			throw new HttpResponseException(500,"IO Error: " + e.getMessage());
		} finally {
			if(conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Only the literal "http:" prefix is swapped, and only when prefs_use_secure_site is true;
	 * otherwise the URL is returned unchanged.
	 */
	public String prepareProtocol(String url) {
		if(prefs.getBoolean("prefs_use_secure_site", false)) {
			return url.replace("http:", "https:");
		}
		return url;
	}
	
	public String getZipManagerUrl() {
		return prepareProtocol(url("/2.0/tools/zip-manager"));
	}
	
	/**
	 * getUserInfo errors propagate as they are; a user object without savedSearches becomes 404.
	 */
	public JSONArray getSavedSearches() throws HttpResponseException {
		JSONObject jo = getUserInfo();
		try {
			return jo.getJSONArray("savedSearches");
		} catch (JSONException e) {
			throw new HttpResponseException(404,"Saved Searches Not Found: " + e.getMessage());
		}
	}
	
	/**
	 * Returns null on any failure, which is only logged; the body is parsed without checking the
	 * response code first.
	 */
	public JSONArray loadZipManager() {
		JSONArray zipManagerJSON = null;

		String url = prepareProtocol(url("/2.0/tools/zip-manager"));
		HttpURLConnection conn = null;
		try {
			conn = EasynewsClient.openConnection(url);
			conn.connect();
			zipManagerJSON = ZipManagerController.parseZipManagerList(conn.getInputStream());
		} catch(Exception e) {
			Log.e("EasyBrowser", "Failed opening Zip Manager", e);
		} finally {
			if(conn != null)
				conn.disconnect();
		}
		return zipManagerJSON;
	}
	
	/**
	 * Tracks a list of parameter submitted in the search request to EasyNews and
	 * can be used track changes to the search query and build a new query
	 */
	public static class SearchOptions extends ArrayList<NameValuePair> {

		private static final long serialVersionUID = 1L;

		public SearchOptions(String url) {
			if(url != null) {
				// A bare query string starting with '?' is given a scheme and host so parseUrl can
				// read it as a full URL.
				if(url.startsWith("?"))
					url = "http://fakeurl" + url;
				
				UrlQuerySanitizer q = new UrlQuerySanitizer();
				q.setUnregisteredParameterValueSanitizer(new UrlQuerySanitizer.IllegalCharacterValueSanitizer(2047));
				// Unregistered names are accepted, so every parameter in the query is kept, with
				// values passed through the sanitizer set above.
				q.setAllowUnregisteredParamaters(true);
				q.parseUrl(url);
				List<UrlQuerySanitizer.ParameterValuePair> pairs = q.getParameterList();
				for(UrlQuerySanitizer.ParameterValuePair nvp: pairs) {
					add(new NameValuePair(nvp.mParameter,nvp.mValue));
				}
			}
		}
				
		/**
		 * Returns this list itself, so changes made through it change these options.
		 */
		public List<NameValuePair> getQuery() {
			return this;
		}
		
		public boolean contains(String id) {
			return get(id) != null;
		}
		
		public NameValuePair get(String id) {
			if(id != null) {
				for(Iterator<NameValuePair> i = iterator();i.hasNext();) {
					NameValuePair p = i.next();
					if(id.equals(p.getName()))
						return p;
				}
			}
			return null;
		}
		
		public String getValue(String id) {
			NameValuePair p = get(id);
			return p != null ? p.getValue() : null;
		}
		
		/**
		 * Collects every pair with the name, in order; no match gives an empty array, and a null
		 * id gives null.
		 */
		public NameValuePair[] getArray(String id) {
			if(id == null)
				return null;
			
			ArrayList<NameValuePair> vals = new ArrayList<NameValuePair>();
			for(NameValuePair p : this) {
				if(id.equals(p.getName()))
					vals.add(p);
			}
			return vals.toArray(new NameValuePair[0]);
		}
		
		public void clear(String id) {
			if(id == null)
				return;
			
			// Removal goes through the iterator so the list can shrink during the loop; every pair
			// with the name is removed.
			for(Iterator<NameValuePair> i = iterator(); i.hasNext(); ) {
				NameValuePair p = i.next();
				if(id.equals(p.getName()))
					i.remove();
			}
		}
		
		/**
		 * Appends even when the name already exists, creating a repeated parameter.
		 */
		public NameValuePair add(String id, String value) {
			NameValuePair p = new NameValuePair(id,value);
			add(p);
			return p;
		}
		
		/**
		 * Replaces only the first pair with the name, at its own index, so order is kept:
		 * [a=1,b=2,a=3] with setValue("a","9") becomes [a=9,b=2,a=3]. An absent name is appended.
		 */
		public NameValuePair setValue(String id, String value) {
			NameValuePair p = get(id);
			if(p == null) {
				p = new NameValuePair(id,value);
				add(p);
			} else {
				int i = indexOf(p);
				p = new NameValuePair(id,value);
				remove(i);
				add(i,p);
			}
			return p;
		}
		
		public String format(String baseUrl) {
			// Encodes every pair in list order, repeats included, after a '?' added to baseUrl.
			return baseUrl + "?" + URLEncodedUtils.format(this,"UTF-8");
		}
	}	
}
