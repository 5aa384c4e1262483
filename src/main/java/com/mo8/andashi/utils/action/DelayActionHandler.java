package com.mo8.andashi.utils.action;

import android.os.Handler;
import android.os.Message;

import com.lidroid.xutils.util.LogUtils;
import com.mo8.andashi.view.DialogUtils;
import com.mo8.appremove.actions.FindActionBase;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * A worker thread takes actions in order from backgroundQueue. preAction and doAction run on this
 * handler's thread through messages.
 */
public class DelayActionHandler extends Handler{
	private static final int MSG_PRE_ACTION = 0;
	private static final int MSG_DO_ACTION = 1;
	
	private final LinkedList<DelayAction> backgroundQueue = new LinkedList<DelayAction>();
	private final ConcurrentLinkedDeque<DelayAction> actionQueue = new ConcurrentLinkedDeque<DelayAction>();
	
	private volatile DelayThread delayThread ;
	private volatile boolean stopped=true;
	
	
	
	public DelayActionHandler() {
	}
	
	public synchronized void addDelayAction(DelayAction action){
		backgroundQueue.addLast(action);
		start();
	}
	
	public synchronized int actionCount() {
		return backgroundQueue.size();
	}
	
	public synchronized DelayAction getDelayAction(int position) {
		return backgroundQueue.get(position);
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Messages that arrive after stop are dropped.
		if(stopped){
			return;
		}
		try {
			DelayAction delayAction = null;
			switch (msg.what) {
			case MSG_PRE_ACTION:
				delayAction = (DelayAction) msg.obj;
				if (delayAction != null) {
					delayAction.preAction();
				}
				break;
			case MSG_DO_ACTION:
				delayAction = actionQueue.poll();
				if (delayAction != null) {
					delayAction.doAction();
				}
				break;
			}
		} catch (Throwable e) {
			LogUtils.e(e.getMessage(), e);
		}
	}
	
	public void stop(){
		stopped = true;
	}
	
	/**
	 * addDelayAction calls this on every add. A new thread starts only while the handler is
	 * stopped; it waits for the one it replaces to finish its action and end.
	 */
	public synchronized void start(){
		if(stopped){
			// Cleared before the thread starts, so its loop can't see the old value and end at once.
			stopped=false;
			delayThread = new DelayThread();
			delayThread.start();
		}
	}
	
	private class DelayThread extends Thread{
		private final Thread previous = delayThread;

		@Override
		public void run() {
			try {
				if (previous != null) {
					previous.join();
				}
			} catch (InterruptedException e) {
			}
			while (!stopped && delayThread == this) {
				if (actionCount() > 0) {
					try {
						DelayAction action = getDelayAction(0);
						action.backgroundQueue = backgroundQueue;
						actionQueue.addLast(action);
						DelayActionHandler.this.obtainMessage(MSG_PRE_ACTION, action).sendToTarget();
						
						int delayTime = action.getDelayTime();
						if (delayTime > 0) {
							Thread.sleep(delayTime);
						}
						
						// Find actions wait until no dialog is showing, checking every 50 ms.
						boolean isFindAction = action instanceof FindActionBase;
						if (isFindAction) {
							while(DialogUtils.hasDialogShow()) {
								try {Thread.sleep(50);} catch (Throwable e) {}
							}
						}
						// When the next queued action is a find action of the same class, this
						// action skips both doBackground and doAction. A run of such actions
						// therefore completes only its last one.
						boolean doNext = false;
						if (actionCount()>1) {
							DelayAction nextAction = getDelayAction(1);
							if (nextAction!=null&&nextAction instanceof FindActionBase) {
								doNext = nextAction.getClass().equals(action.getClass());
							}
						}
						
						if (!doNext) {
							// An action whose work fails is still taken off and gets its doAction.
							try {
								action.doBackground();
							} catch (Throwable e) {
								LogUtils.e(e.getMessage(), e);
							}
						}
						// When autoPoll returns false, the action stays at the head of the queue
						// and runs again on the next pass.
						if (action.autoPoll()) {
							synchronized (DelayActionHandler.this) {
								backgroundQueue.poll();
							}
						}
						if (!doNext) {
							DelayActionHandler.this.sendEmptyMessage(MSG_DO_ACTION);
						} else {
							actionQueue.pollLast();
						}
						
					} catch (Throwable e) {
						LogUtils.e(e.getMessage(), e);
					}
				} else {
					try {Thread.sleep(100);} catch (Throwable e) {}
				}
			}
			// Both queues are emptied only after the loop sees stopped, and not by a worker that a
			// newer one has replaced (the actions added since are the newer one's).
			synchronized (DelayActionHandler.this) {
				if (delayThread == this) {
					backgroundQueue.clear();
					actionQueue.clear();
				}
			}
		}
	}
}
