// Replacement for xUtils' HttpRequest: only its HttpMethod, the method HttpUtils.send uses.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		/**
		 * Only GET and POST exist here, while xUtils also lists PUT, DELETE and others.
		 */
		GET, POST
	}
}
