package app.core;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URL helpers for the browser.
 */
public final class UrlUtils {
	private UrlUtils() {
	}

	/**
	 * Returns the URL without user info and without tracking query parameters (utm_*, fbclid,
	 * gclid); an unchanged URL comes back equal, an unparsable one or null gives null.
	 */
	public static String sanitize(String url) {
		if (url == null) {
			return null;
		}
		try {
			URI uri = new URI(url);
			if (uri.isOpaque() || uri.getRawAuthority() == null) {
				return url;
			}
			String query = uri.getRawQuery();
			StringBuilder kept = new StringBuilder();
			if (query != null) {
				for (String part : query.split("&")) {
					String name = part.contains("=") ? part.substring(0, part.indexOf('=')) : part;
					if (name.startsWith("utm_") || name.equals("fbclid") || name.equals("gclid")) {
						continue;
					}
					if (kept.length() > 0) {
						kept.append('&');
					}
					kept.append(part);
				}
			}
			if (uri.getRawUserInfo() == null && (query == null || kept.length() == query.length())) {
				return url;
			}
			StringBuilder out = new StringBuilder();
			String authority = uri.getRawAuthority();
			String host = uri.getHost() != null ? uri.getHost() : authority.substring(authority.lastIndexOf('@') + 1);
			out.append(uri.getScheme()).append("://").append(host);
			if (uri.getPort() != -1) {
				out.append(':').append(uri.getPort());
			}
			if (uri.getRawPath() != null) {
				out.append(uri.getRawPath());
			}
			if (kept.length() > 0) {
				out.append('?').append(kept);
			}
			if (uri.getRawFragment() != null) {
				out.append('#').append(uri.getRawFragment());
			}
			return out.toString();
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
