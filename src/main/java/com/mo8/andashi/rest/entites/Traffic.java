/*
 * A database row in table Traffic for one package's traffic in one month. It holds the package
 * name and uid, the bytes received and sent since boot, and the month's mobile-network bytes in
 * each direction. The month is the only period field and is stored as the zero-based
 * Calendar.MONTH value.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 应用每月的流量记录，每个包每月一行
 */
@Table(name = "Traffic")
public class Traffic extends EntityBase {

	/** 包名 */
	@Column(column = "pkgName")
	private String pkgName;

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	@Column(column = "uid")
	private int uid;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	/** 开机以来接收的字节数 */
	@Column(column = "rxTotal")
	private long rxTotal;

	public long getRxTotal() {
		return rxTotal;
	}

	public void setRxTotal(long rxTotal) {
		this.rxTotal = rxTotal;
	}

	/** 开机以来发送的字节数 */
	@Column(column = "txTotal")
	private long txTotal;

	public long getTxTotal() {
		return txTotal;
	}

	public void setTxTotal(long txTotal) {
		this.txTotal = txTotal;
	}

	/** 本月移动网络接收的字节数 */
	@Column(column = "rxMobileBytes")
	private long rxMobileBytes;

	/**
	 * Counts only this month's mobile traffic, unlike rxTotal, which runs from boot.
	 */
	public long getRxMobileBytes() {
		return rxMobileBytes;
	}

	public void setRxMobileBytes(long rxMobileBytes) {
		this.rxMobileBytes = rxMobileBytes;
	}

	/** 本月移动网络发送的字节数 */
	@Column(column = "txMobileBytes")
	private long txMobileBytes;

	public long getTxMobileBytes() {
		return txMobileBytes;
	}

	public void setTxMobileBytes(long txMobileBytes) {
		this.txMobileBytes = txMobileBytes;
	}

	/** Calendar.MONTH, zero-based */
	@Column(column = "monthOfYear")
	private int monthOfYear;

	/**
	 * January is 0 and December is 11, so a month number shown to people is this value plus 1.
	 */
	public int getMonthOfYear() {
		return monthOfYear;
	}

	public void setMonthOfYear(int monthOfYear) {
		this.monthOfYear = monthOfYear;
	}
}
