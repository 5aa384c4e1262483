/*
 * Database row for one download, mapped by the xUtils annotations. DownloadManager sets the
 * package-private fields directly, while outside callers use the getters. Being transient, speed
 * is 0 after a reload until the first progress report.
 */
package com.mo8.download;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

/**
 * One download, kept in the database. Status: 0 waiting, 1 downloading, 2 paused, 5 failed to
 * connect, 6 failed while transferring, 8 finished (9 is set by callers on a deleted task).
 */
@Table(name = "download_task")
public class DownloadTask {
	@Column(column = "id")
	long id;
	@Column(column = "url")
	String url;
	@Column(column = "label")
	String label;
	@Column(column = "packageName")
	String packageName;
	@Column(column = "iconURL")
	String iconURL;
	@Column(column = "versionName")
	String versionName;
	@Column(column = "savepath")
	String savepath;
	@Column(column = "status")
	int status;
	@Column(column = "totalSize")
	long totalSize;
	@Column(column = "progress")
	int progress;
	/**
	 * KB/s of the last progress report.
	 */
	@Transient
	long speed;

	public long getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public String getSavepath() {
		return savepath;
	}

	public String getPackageName() {
		return packageName;
	}
}
