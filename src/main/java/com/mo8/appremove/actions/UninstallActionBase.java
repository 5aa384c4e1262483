/*
 * Base for the uninstall actions. It holds the target AppInfo and a success flag that subclasses
 * set in doBackground. It reports the start and finish of each action to an optional CallBack,
 * passing the current size of the inherited background queue.
 */
package com.mo8.appremove.actions;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.action.DelayAction;

public abstract class UninstallActionBase extends DelayAction {

	public static interface CallBack{
		public void preAction(AppInfo appInfo,int backgroundQueueSize);
		public void finishAction(AppInfo appInfo,int backgroundQueueSize,boolean success);
	}

	protected AppInfo appInfo;
	private CallBack callBack;
	protected boolean success;
	
	@Override
	public void preAction() {
		if(callBack != null){
			callBack.preAction(appInfo, backgroundQueue.size());
		}
	}

	@Override
	public void doAction() {
		if(callBack != null){
			callBack.finishAction(appInfo, backgroundQueue.size(), success);
		}
	}
	
	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}
	
	public AppInfo getAppInfo(){
		return appInfo;
	}

}
