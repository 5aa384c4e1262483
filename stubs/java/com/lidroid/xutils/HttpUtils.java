// Stand-in for xUtils 2 (com.lidroid.xutils), written from this app's calls.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTP over HttpURLConnection, so the JVM's proxy settings apply. */
public class HttpUtils {
	private final int timeout;

	public HttpUtils() {
		this(15000);
	}

	/** Connect and read timeout in milliseconds. */
	public HttpUtils(int timeout) {
		this.timeout = timeout;
	}

	public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	/** Sends on a background thread and answers on the main thread. */
	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		// Returns nothing, where xUtils 2 returns an HttpHandler that can cancel the request;
		// callBack only ever gets onSuccess or onFailure.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String result = open(method, url, params).readString();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<String>(result));
						}
					});
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
							callBack.onFailure(error, e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	/** Sends on the calling thread; a failed connection or an error status throws HttpException. */
	public ResponseStream sendSync(HttpMethod method, String url) throws HttpException {
		return open(method, url, null);
	}

	private ResponseStream open(HttpMethod method, String url, RequestParams params) throws HttpException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod(method.name());
			if (params != null) {
				byte[] body = params.getBody();
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			if (status >= 300) {
				String message = status + " " + connection.getResponseMessage();
				connection.disconnect();
				// The status is kept only in the message text here, while xUtils 2's HttpException
				// can also carry it as an exception code.
				throw new HttpException(message);
			}
			return new ResponseStream(connection);
		} catch (IOException e) {
			throw new HttpException(e);
		}
	}
}
