/*
 * Wraps Message.obtain, which reuses a pooled Message, putting the page index in what and the
 * payload in obj.
 */
package com.mo8.appremove.actions;

import android.os.Message;

/**
 * 处理一些Handler的消息 减少重复的代码
 */
public class ActionMessage {
	private ActionMessage() {
	}

	public static Message obtain(int pageIndex, Object obj) {
		Message msg = Message.obtain();
		msg.what = pageIndex;
		msg.obj = obj;
		return msg;
	}
}
