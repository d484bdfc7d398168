/*
 * Rewrites request addresses and builds the watch socket address from one system property. The
 * property is read fresh on every call, so a change takes effect on the next request or
 * connection.
 */
package com.tornenex.tracker.config;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * The one setting that points the app at a server: the system property {@code tracker.server}
 * ("scheme://host:port"). Unset, every address stays the one the code names; set, each request's
 * scheme, host and port are replaced by it and its path is kept.
 */
public class ServerAddress {
	public static final String PROPERTY = "tracker.server";

	public static String resolve(String url) {
		String server = System.getProperty(PROPERTY);
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		// An address without "://", or with no "/" after its host, has no path to keep, so the
		// result is the setting plus "/". An address with path /api/login?x=1 becomes the setting
		// followed by /api/login?x=1, query included.
		int schemeEnd = url.indexOf("://");
		int pathStart = schemeEnd < 0 ? -1 : url.indexOf('/', schemeEnd + 3);
		return server + (pathStart < 0 ? "/" : url.substring(pathStart));
	}

	/**
	 * The watch channel (TCP) that service.IOLoader speaks: the setting's host at its port + 1;
	 * unset, the API server's host at 1214 (beside its HTTPS port 1213). Looked up on connecting.
	 */
	public static InetSocketAddress socketAddress() {
		String server = System.getProperty(PROPERTY);
		if (server == null || server.length() == 0) {
			return InetSocketAddress.createUnresolved("app.tracker-server.example", 1214);
		}
		URI uri = URI.create(server);
		// createUnresolved leaves the name lookup to the code that connects. A setting without a
		// port gives getPort() -1, so the port becomes 0.
		return InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort() + 1);
	}
}
