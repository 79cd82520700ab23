// Stand-in for xUtils 2's HttpRequest: the request methods HttpUtils sends with.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	/**
	 * Only POST here, unlike xUtils, which also lists GET, PUT, DELETE and more.
	 */
	public enum HttpMethod {
		POST
	}
}
