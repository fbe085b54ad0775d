package org.galvovo.android.easybrowser.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.galvovo.android.easybrowser.util.NameValuePair;
import org.galvovo.android.easybrowser.util.URLEncodedUtils;

/**
 * Collects the url, headers and parameters of one HTTP request. Parameters go into the query of a
 * GET and into a form body for postRequest. The connection is opened on first use and the same one
 * is returned after that.
 */
public class RequestBuilder {
	private String url;
	private final List<NameValuePair> headers = new ArrayList<NameValuePair>();
	private final List<NameValuePair> params = new ArrayList<NameValuePair>();
	private int connectTimeout = 0;
	private HttpURLConnection conn = null;
	private InputStream in = null;

	public RequestBuilder(String url) {
		this.url = url;
	}

	/**
	 * Changes the url; the headers and parameters stay.
	 */
	public RequestBuilder setUrl(String url) {
		this.url = url;
		return this;
	}

	public RequestBuilder addHeader(String name, String value) {
		headers.add(new NameValuePair(name, value));
		return this;
	}

	/**
	 * A name may be added more than once; every value is sent.
	 */
	public RequestBuilder addParameter(String name, String value) {
		params.add(new NameValuePair(name, value));
		return this;
	}

	public RequestBuilder setConnectTimeout(int ms) {
		this.connectTimeout = ms;
		return this;
	}

	private HttpURLConnection open(String method) throws IOException {
		String target = url;
		if (!"POST".equals(method) && !params.isEmpty()) {
			target += (target.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
		}
		HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
		c.setRequestMethod(method);
		for (NameValuePair h : headers) {
			c.addRequestProperty(h.getName(), h.getValue());
		}
		if (connectTimeout > 0) {
			c.setConnectTimeout(connectTimeout);
		}
		conn = c;
		return c;
	}

	public HttpURLConnection getConnection() throws IOException {
		if (conn == null) {
			open("GET");
		}
		return conn;
	}

	public RequestBuilder connect() throws IOException {
		getConnection().connect();
		return this;
	}

	/**
	 * Sends the request and waits for the response's status line.
	 */
	public RequestBuilder sendRequest() throws IOException {
		getConnection().getResponseCode();
		return this;
	}

	public RequestBuilder postRequest() throws IOException {
		HttpURLConnection c = open("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = c.getOutputStream();
		try {
			os.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
		} finally {
			os.close();
		}
		return this;
	}

	public InputStream getInputStream() throws IOException {
		if (in == null) {
			in = getConnection().getInputStream();
		}
		return in;
	}

	public void close() throws IOException {
		try {
			if (in != null) {
				in.close();
			}
		} finally {
			in = null;
			if (conn != null) {
				conn.disconnect();
			}
			conn = null;
		}
	}

	public void closeQuietly() {
		try {
			close();
		} catch (IOException e) {
		}
	}
}
