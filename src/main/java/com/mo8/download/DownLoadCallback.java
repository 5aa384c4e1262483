/*
 * DownloadManager holds one of these by default, and setDownLoadCallback replaces it. A run
 * reports onStart, then onLoading on each whole-percent change, then onFinish or onFailure. A
 * paused or deleted run ends with no final event.
 */
package com.mo8.download;

/**
 * Events of the download tasks, delivered on the main thread. Every method does nothing here, so
 * a user overrides only the events it needs.
 */
public class DownLoadCallback {
	public void onStart(long taskId, String url) {
	}

	/**
	 * @param downloadSpeedKbits speed since the last report, in KB/s
	 * @param progress percent done
	 */
	public void onLoading(long taskId, String url, long totalSize, long currentSize,
			long downloadSpeedKbits, int progress) {
	}

	public void onFinish(long taskId, String url) {
	}

	public void onFailure(long taskId, String url, String msg) {
	}
}
