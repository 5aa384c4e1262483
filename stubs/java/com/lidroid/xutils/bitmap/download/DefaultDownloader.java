// Stand-in for xUtils 2 (com.lidroid.xutils), written from this app's calls.
package com.lidroid.xutils.bitmap.download;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches image bytes for BitmapUtils; subclasses may read other sources. */
public class DefaultDownloader {
	private Context context;

	public Context getContext() {
		return context;
	}

	/** BitmapUtils sets its context on the downloader it is given. */
	public void setContext(Context context) {
		this.context = context;
	}

	/** How long a loaded image stays valid, in milliseconds. */
	public long getDefaultExpiry() {
		return 30L * 24 * 60 * 60 * 1000;
	}

	/** Writes the bytes at uri to outputStream; returns when they expire, or -1 on failure. */
	public long downloadToStream(String uri, OutputStream outputStream, BitmapUtils.BitmapLoadTask<?> task) {
		HttpURLConnection connection = null;
		try {
			// Reads only URLs and ignores task, whereas xUtils 2 also reads file paths and assets/
			// entries, takes expiry from the Expires header and reports progress to task.
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}
				outputStream.flush();
			} finally {
				in.close();
			}
			return System.currentTimeMillis() + getDefaultExpiry();
		} catch (Exception e) {
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
