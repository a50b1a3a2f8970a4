// Stand-in for the xUtils 2.x HttpUtils (com.lidroid.xutils.HttpUtils): sends the RequestParams files as a
// multipart/form-data request over HttpURLConnection on a background thread and calls the RequestCallBack on the
// main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils {
	private final int timeout;

	/** timeout: connect and read timeout in milliseconds. */
	public HttpUtils(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Unlike xUtils, whose send is generic in the result type and returns an HttpHandler that can
	 * cancel the request, this stub takes only String callbacks and returns nothing.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		callBack.onStart();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String body = request(method, url, params, callBack, main);
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<String>(body));
						}
					});
				} catch (final HttpException e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				} catch (final IOException e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(new HttpException(e), e.getMessage());
						}
					});
				}
			}
		}, "HttpUtils");
		thread.setDaemon(true);
		thread.start();
	}

	private String request(HttpRequest.HttpMethod method, String url, RequestParams params,
			final RequestCallBack<String> callBack, Handler main) throws IOException, HttpException {
		String boundary = "----xUtilsFormBoundary" + System.currentTimeMillis();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestMethod(method.name());
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		long total = 0;
		OutputStream out = connection.getOutputStream();
		try {
			for (Map.Entry<String, File> part : params.getFileParams().entrySet()) {
				File file = part.getValue();
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				total += copy(new FileInputStream(file), out);
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}
		final long sent = total;
		// onLoading fires once, after the whole body is written, with total and current both equal
		// to the file bytes sent; xUtils reports upload progress repeatedly while it writes.
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(sent, sent, true);
			}
		});
		int code = connection.getResponseCode();
		if (code < 200 || code >= 300) {
			String message = code + " " + connection.getResponseMessage();
			connection.disconnect();
			throw new HttpException(message);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(connection.getInputStream(), body);
		return body.toString("UTF-8");
	}

	private static long copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			long count = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				count += n;
			}
			return count;
		} finally {
			in.close();
		}
	}
}
