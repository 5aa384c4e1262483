/*
 * Checked exception at the base of the download code, built with or without a detail message.
 */
package com.mo8.download.exception;

/**
 * 下载异常
 *
 */
public class DLException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造下载异常
	 */
	public DLException() {
		super();

	}

	/**
	 * 构造下载异常
	 * @param detailMessage
	 */
	public DLException(String detailMessage) {
		super(detailMessage);

	}

}
