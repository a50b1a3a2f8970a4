// Stand-in for the xUtils 2.x HttpException: the error HttpUtils hands to RequestCallBack.onFailure.
package com.lidroid.xutils.exception;

/**
 * No status code here, unlike xUtils' getExceptionCode().
 */
public class HttpException extends Exception {

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
