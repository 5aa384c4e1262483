// Stand-in for xUtils 2 (com.lidroid.xutils), written from this app's calls.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	/**
	 * Only GET and POST here; xUtils' HttpMethod also has PUT, DELETE, HEAD and others.
	 */
	public enum HttpMethod {
		GET, POST
	}
}
