// Stand-in for xUtils 2 (com.lidroid.xutils), written from this app's calls.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	/** The response body. */
	public final T result;

	/**
	 * Keeps only the body, where xUtils 2's ResponseInfo also gives status and headers.
	 */
	public ResponseInfo(T result) {
		this.result = result;
	}
}
