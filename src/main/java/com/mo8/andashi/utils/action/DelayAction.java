package com.mo8.andashi.utils.action;

import java.util.LinkedList;

public abstract class DelayAction {
	/**
	 * 获取 延时的时间 ，单位毫秒
	 * @return 
	 */
	abstract public int getDelayTime();
	
	/**
	 * 准备执行任务
	 */
	public void preAction(){
	}
	
	/**
	 * 执行的任务
	 */
	abstract public void doAction();
	
	/**
	 * 在线程种唤醒UI线程执行 ，执行后队列移除
	 */
	abstract public void doBackground();
	
	/**执行完后是否自动移到当前任务
	 * @return
	 */
	public boolean autoPoll(){
		return true;
	}
	/**
	 * DelayActionHandler sets this to its own queue just before it posts preAction.
	 */
	protected LinkedList<DelayAction> backgroundQueue;
}
