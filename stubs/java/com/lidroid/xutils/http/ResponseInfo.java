// Stand-in for the xUtils 2.x ResponseInfo: the reply HttpUtils hands to RequestCallBack.onSuccess.
package com.lidroid.xutils.http;

/**
 * Only the result here; xUtils also gives status code.
 */
public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
