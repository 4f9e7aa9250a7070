// Stands in for xUtils 2 (com.lidroid.xutils) in this app: handle returned by HttpUtils.send/download.
package com.lidroid.xutils.http;

public class HttpHandler<T> {
}
