// Stands in for xUtils 2 (com.lidroid.xutils) in this app: holder of the request methods the app uses.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		GET, POST
	}
}
