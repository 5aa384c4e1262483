// Stand-in for xUtils 2 (com.lidroid.xutils), written from this app's calls.
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** The body of a successful response, read once. */
public class ResponseStream {
	private final HttpURLConnection connection;

	public ResponseStream(HttpURLConnection connection) {
		this.connection = connection;
	}

	/** The whole body in the response's charset, UTF-8 when none is named. */
	public String readString() throws IOException {
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			String contentType = connection.getContentType();
			int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
			String charset = at < 0 ? "UTF-8" : contentType.substring(at + 8).split(";")[0].trim().replace("\"", "");
			return out.toString(charset);
		} finally {
			in.close();
			connection.disconnect();
		}
	}
}
