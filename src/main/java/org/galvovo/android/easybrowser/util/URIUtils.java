package org.galvovo.android.easybrowser.util;

import java.net.URI;
import java.net.URISyntaxException;

public class URIUtils {
	/**
	 * The query is taken as already encoded and is not encoded again; a port below 0 is left out.
	 */
	public static URI createURI(String scheme, String host, int port, String path, String query, String fragment)
			throws URISyntaxException {
		StringBuilder sb = new StringBuilder();
		if (host != null) {
			if (scheme != null) {
				sb.append(scheme).append("://");
			}
			sb.append(host);
			if (port > 0) {
				sb.append(':').append(port);
			}
		}
		if (path == null || !path.startsWith("/")) {
			sb.append('/');
		}
		if (path != null) {
			sb.append(path);
		}
		if (query != null) {
			sb.append('?').append(query);
		}
		if (fragment != null) {
			sb.append('#').append(fragment);
		}
		return new URI(sb.toString());
	}
}
