/*
 * Common base for the find actions, giving a delay of 100 and a four-second time-window test.
 */
package com.mo8.appremove.actions;

import com.mo8.andashi.utils.action.DelayAction;

public abstract class FindActionBase extends DelayAction {

	@Override
	public void preAction() {
		super.preAction();
	}

	@Override
	public int getDelayTime() {
		return 100;
	}

	/**
	 * Compares the absolute gap to 4000 ms. For example, with begin at 10000 and now at 13500 the
	 * gap is 3500, so the result is true; at 14001 it is false.
	 */
	public boolean isSendTime(long begin) {
		return Math.abs(begin - System.currentTimeMillis()) <= 4 * 1000L;
	}
}
