/*
 * A checked DLException that signals the file is already downloaded, so it need not be fetched
 * again.
 */
package com.mo8.download.exception;

/**
 * 文件已下载，不需要重新下载异常
 *
 */
public class FileAlreadyExistException extends DLException {
	private static final long serialVersionUID = 1L;

	public FileAlreadyExistException(String detailMessage) {
		super(detailMessage);
	}
	

}
