/*
 * A database row in table FeedBack holding one feedback message, a flag that tells a server reply
 * from the user's own message, and the reply time.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 反馈记录：用户自己的反馈，或服务器的回复
 */
@Table(name = "FeedBack")
public class FeedBack extends EntityBase {

	/** 内容 */
	@Column(column = "content")
	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** 是否是回复 */
	@Column(column = "reply")
	private boolean reply;

	public boolean isReply() {
		return reply;
	}

	public void setReply(boolean reply) {
		this.reply = reply;
	}

	/** 回复时间（服务器的 ctime，秒），自己的反馈为 0 */
	@Column(column = "date")
	private long date;

	/**
	 * Takes the server's ctime in seconds; the entry is dated by it, so the next sync asks for
	 * replies after it.
	 */
	public void setDate(String date) {
		// Long.parseLong throws NumberFormatException on null or non-numeric text, so the server
		// value must be whole seconds.
		this.date = Long.parseLong(date);
		// Seconds become milliseconds for the entity's timestamp: "120" stores date 120 and
		// timestamp 120000.
		setUpdateTimeStamp(this.date * 1000);
	}
}
