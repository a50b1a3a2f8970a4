// Stand-in for the xUtils 2.x HttpRequest, only for its HttpMethod enum (the app uploads with POST).
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		/**
		 * Only POST here; xUtils also has GET, PUT, DELETE and others.
		 */
		POST
	}
}
