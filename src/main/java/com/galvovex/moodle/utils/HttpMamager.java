/*
 * Sends POST requests with xUtils and relays the response text to listeners held on a single
 * shared instance. Because the listeners are fields of that instance, the ones set most recently
 * receive the result of every request, including requests started before they were set. Success
 * goes to both listeners; failure goes only to the ResponseListener.
 */
package com.galvovex.moodle.utils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class HttpMamager {
	private static HttpMamager SingleInstance = null;

	private ResponseListener mResponseListener = null;
	private SuccessListener mSuccessListener = null;

	private HttpMamager() {

	}

	public static HttpMamager getInstance() {
		if (null == SingleInstance) {
			SingleInstance = new HttpMamager();
		}
		return SingleInstance;
	}

	/**
	 * 以POST方法发送数据
	 * 
	 * @param url
	 * @param params
	 *            post参数
	 */
	public void doPost(String url, RequestParams params) {
		// Only onSuccess and onFailure forward anything; the start and progress callbacks are
		// ignored.
		send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current,
					boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (null != mResponseListener) {
					mResponseListener.onSuccess(responseInfo.result);
				}
				if (null != mSuccessListener) {
					mSuccessListener.onSuccess(responseInfo.result);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// The HttpException is dropped, and only its message text reaches the listener.
				if (null != mResponseListener) {
					mResponseListener.onFailure(msg);
				}

			}
		});
	}

	private void send(HttpRequest.HttpMethod method, String url, RequestParams 
			params, final RequestCallBack<String> callBack) {
		// Each request uses a new HttpUtils with default settings, not HttpHelper's configured
		// client, so that client's timeouts and cookie store do not apply.
		HttpUtils http = new HttpUtils();
		// Null params become an empty RequestParams before sending.
		if (null == params) {
			params = new RequestParams();
		}
		http.send(method, url, params, callBack);
	}

	public void setSuccessListener(SuccessListener l) {
		this.mSuccessListener = l;
	}

	public void setResponseListener(ResponseListener l) {
		this.mResponseListener = l;
	}

	public interface ResponseListener {
		public void onSuccess(String rtString);

		public void onFailure(String msg);

	}

	public interface SuccessListener {
		public void onSuccess(String rtString);
	}
}
