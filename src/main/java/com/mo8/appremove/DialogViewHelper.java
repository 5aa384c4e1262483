/*
 * Builds the content views for the app-management dialogs: update notes, confirmation prompts for
 * uninstall, move to recycle bin, permanent delete and restore, warnings, and a progress view for
 * a batch of uninstall-style actions. Most builders inflate a layout and then call
 * ViewUtils.inject, which rebinds the annotated fields to the views of the layout just inflated,
 * so those fields always refer to the most recent layout. The progress builder stores the batch's
 * type, size and counters on the helper, hooks an ActionCallBack into every action and queues the
 * actions on the shared ProgressHandler. As the actions report back, the callback updates the bar;
 * after the last one it closes the progress dialog and opens a result dialog.
 */
package com.mo8.appremove;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.andashi.utils.action.DelayActionHandler;
import com.mo8.andashi.view.DialogUtils;
import com.mo8.appremove.actions.UninstallActionBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-batch state in instance fields, so each helper tracks one progress batch at a time; a
 * new call to getUninstallProgressContentView overwrites the previous batch's counters.
 */
public class DialogViewHelper {
	@ViewInject(R.id.dialog_uninstall_text_count)
	private TextView dialog_uninstall_text_count;
	@ViewInject(R.id.dialog_uninstall_text_size)
	private TextView dialog_uninstall_text_size;
	
	@ViewInject(R.id.dialog_uninstall_total_description_layout)
    private LinearLayout dialog_uninstall_total_description_layout;
	@ViewInject(R.id.dialog_uninstall_total_text_description)
    private TextView dialog_uninstall_total_text_description;
	
	/**
	 * Progress dialog passed in by the caller; the callback closes it once the last action
	 * finishes.
	 */
	private DialogUtils dialogUtils;
	private ActionType actionType;
	/**
	 * Number of actions in the current batch; it is both the progress bar maximum and the
	 * denominator of the "done/total" label.
	 */
	private int actionCount;
	/**
	 * Sum of getApkSize() over successful actions only, shown as freed space in the result dialog.
	 */
	private long totalFileSize;
	private int failureCount;
	/**
	 * Set only for single-action batches and read only when actionCount is 1, so a leftover value
	 * from an earlier batch is never displayed.
	 */
	private String appLabel;

	@ViewInject(R.id.pb_progress)
	private ProgressBar pb_progress;
	@ViewInject(R.id.tv_progress_label)
	private TextView tv_progress_label;
	@ViewInject(R.id.tv_progress_count)
	private TextView tv_progress_count;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	
	/**
	 * Static, so every helper instance queues its actions on this same handler.
	 */
	public static final DelayActionHandler ProgressHandler = new DelayActionHandler();
    
    public DialogViewHelper(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }
    
    /**
     * The three strings go into the update_info1..3 text views in argument order.
     */
    public View getUpdateContentView(String description, String info, String weight) {
        View contentView = mLayoutInflater.inflate(R.layout.dialog_update, null);
        TextView tv_description = (TextView) contentView.findViewById(R.id.update_info1);
        tv_description.setText(description);
        TextView tv_info = (TextView) contentView.findViewById(R.id.update_info2);
        tv_info.setText(info);
        TextView tv_weight = (TextView) contentView.findViewById(R.id.update_info3);
        tv_weight.setText(weight);
        return contentView;
    }
    
    /**
     * The count is wrapped in a font tag so it renders highlighted inside the question, and the
     * size is formatted by FormatUtils.
     */
    public View getUninstallContentView(int countChecked, long sizeChecked) {
    	View contentView = mLayoutInflater.inflate(R.layout.dialog_uninstall, null);
    	ViewUtils.inject(this, contentView);
    	dialog_uninstall_text_count.setText(Html.fromHtml("是否卸载所选的" + "<font color=#61A0CE>" + countChecked  + "个软件</font>？"));
    	dialog_uninstall_text_size.setText(FormatUtils.formatFileSize(sizeChecked));
    	return contentView;
    }
    
    /**
     * Takes sizeChecked but does not display it; only the count appears in the prompt.
     */
    public View getSysUninstallContentView(int countChecked, long sizeChecked) {
        View contentView = mLayoutInflater.inflate(R.layout.dialog_sys_uninstall, null);
        ViewUtils.inject(this, contentView);
        dialog_uninstall_text_count.setText(Html.fromHtml("是否将所选的" + "<font color=#61A0CE>" + countChecked  + "个软件</font>放入回收站？"));
        return contentView;
    }
    
    public View getRemoveSysAppContentView(int countChecked, long sizeChecked) {
        View contentView = mLayoutInflater.inflate(R.layout.dialog_remove, null);
        ViewUtils.inject(this, contentView);
        dialog_uninstall_text_count.setText(Html.fromHtml("是否彻底删除" + "<font color=#61A0CE>" + countChecked  + "个软件</font>？"));
        return contentView;
    }
    
    public View getRecycleAppContentView(int countChecked, long sizeChecked) {
        View contentView = mLayoutInflater.inflate(R.layout.dialog_recycle, null);
        ViewUtils.inject(this, contentView);
        dialog_uninstall_text_count.setText(Html.fromHtml("是否恢复所选的" + "<font color=#61A0CE>" + countChecked  + "个软件</font>？"));
        return contentView;
    }
    
    public View getUninstallWarningContentView() {
    	View contentView = mLayoutInflater.inflate(R.layout.dialog_tips, null);
    	return contentView;
    }

    public View getDeleteApkFileWarningContentView() {
        View contentView = mLayoutInflater.inflate(R.layout.dialog_delete_tips, null);
        return contentView;
    }

    
    /**
     * Tapping the description text calls MainActivity.updateAndashi().
     */
    public View getUninstallSelfWarningContentView() {
    	View contentView = mLayoutInflater.inflate(R.layout.dialog_uninstall_self, null);
    	ViewUtils.inject(this, contentView);
    	TextView tv_description = (TextView) contentView.findViewById(R.id.dialog_uninstall_text_description);
    	tv_description.setText(Html.fromHtml(mContext.getString(R.string.try_andashi)));
    	tv_description.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			MainActivity.updateAndashi();
    		}
    	});
    	return contentView;
    }
    
    /**
     * Reuses the self-uninstall layout but writes a fixed string resource into the count view
     * instead of the clickable description.
     */
    public View getUninstallAndashiWarningContentView() {
    	View contentView = mLayoutInflater.inflate(R.layout.dialog_uninstall_self, null);
    	ViewUtils.inject(this, contentView);
    	TextView tv_description = (TextView) contentView.findViewById(R.id.dialog_uninstall_text_count);
    	tv_description.setText(R.string.uninstall_tips_andashi);
    	return contentView;
    }
    
	/**
	 * Wraps a single action in a one-element list so both entry points share the batch logic,
	 * which also makes appLabel available for the single-app result message.
	 */
	public View getUninstallProgressContentView(DialogUtils dialogUtils, ActionType actionType, UninstallActionBase action) {
		List<UninstallActionBase> list = new ArrayList<UninstallActionBase>();
		list.add(action);
		return getUninstallProgressContentView(dialogUtils, actionType, list);
	}

	/**
	 * Counters are reset here rather than in the constructor, so a helper can be reused for
	 * another batch.
	 */
	public View getUninstallProgressContentView(DialogUtils dialogUtils, ActionType actionType, List<UninstallActionBase> actions) {
		this.dialogUtils = dialogUtils;
		this.actionType = actionType;
		this.actionCount = actions.size();
		this.totalFileSize = 0;
		this.failureCount = 0;
		if (actions.size() == 1) {
			this.appLabel = actions.get(0).getAppInfo().getLabel();
		}
		View contentView = mLayoutInflater.inflate(R.layout.dialog_progress, null);
		// Injection must happen before the ActionCallBack is built, because its constructor sets
		// the max on pb_progress.
		ViewUtils.inject(this, contentView);
		// One callback instance is shared by all actions, so the counters it updates accumulate
		// across the whole batch.
		ActionCallBack actionCallBack = new ActionCallBack();
		for (UninstallActionBase action : actions) {
			action.setCallBack(actionCallBack);
		}
		// Callbacks are attached in a separate loop before any action is queued, so no queued
		// action can start without its callback.
		for (UninstallActionBase action : actions) {
			ProgressHandler.addDelayAction(action);
		}
		return contentView;
	}
	
	/**
	 * Inner class that writes directly to the helper's fields and views.
	 */
	class ActionCallBack implements UninstallActionBase.CallBack {
		
		ActionCallBack() {
			pb_progress.setMax(actionCount);
		}
		
		@Override
		public void preAction(AppInfo appInfo, int actionLeft) {
			tv_progress_label.setText(appInfo.getLabel());
			tv_progress_count.setText((actionCount - actionLeft) + "/" + actionCount);
			pb_progress.setProgress(actionCount - actionLeft);
		}
		
		@Override
		public void finishAction(AppInfo appInfo, int actionLeft, boolean success) {
			if (success) {
				totalFileSize += appInfo.getApkSize();
			} else {
				++failureCount;
			}
			// The bar and label are forced to full here, since preAction never reaches
			// actionCount.
			if (actionLeft == 0) {
				tv_progress_count.setText(actionCount + "/" + actionCount);
				pb_progress.setProgress(actionCount);
				dialogUtils.close();
				// This local DialogUtils shadows the field and holds the new result dialog.
				DialogUtils dialogUtils = new DialogUtils(mContext);
				String title = null;
				View contentView = null;
				switch (actionType) {
				case Uninstall:
				    // Without root no result dialog is shown, although the progress dialog has
				    // already been closed above.
				    if (!ShellUtils.hasRooted()) {
				        return;
				    }
					title = mContext.getString(R.string.uninstall_finish);
					contentView = mLayoutInflater.inflate(R.layout.dialog_uninstall_finish, null);
					// Reinjecting rebinds the shared view fields to the result layout, so the
					// writes below go to that layout and not to the progress view.
					ViewUtils.inject(DialogViewHelper.this, contentView);
					// With three actions and one failure the batch message reports 2 apps
					// (actionCount - failureCount).
					if (actionCount == 1) {
						if (failureCount == 0) {
							dialog_uninstall_text_count.setText(Html.fromHtml("<font color=#61A0CE>" + appLabel + "</font>已卸载成功，释放空间<font color=#61A0CE>" + FormatUtils.formatFileSize(totalFileSize) + "</font>。"));
						} else {
							dialog_uninstall_text_count.setText(mContext.getString(R.string.uninstall_failure_label, appLabel));
							dialog_uninstall_text_count.setTextColor(Color.RED);
						}
					} else {
						dialog_uninstall_text_count.setText(Html.fromHtml("成功卸载<font color=#61A0CE>" + (actionCount-failureCount) + "个软件</font>，释放空间<font color=#61A0CE>" + FormatUtils.formatFileSize(totalFileSize) + "</font>。"));
					}
					 // A stored summary string is shown in an extra section only when
					 // getTotalUninstall returns non-null; otherwise that section keeps its layout
					 // default.
					 String tipsUninstallTotal = SharedPrefreUtils.getTotalUninstall(mContext);
				        if (tipsUninstallTotal != null) {
				            dialog_uninstall_total_description_layout.setVisibility(View.VISIBLE);
				            dialog_uninstall_total_text_description.setText(Html.fromHtml(tipsUninstallTotal));
				        }
					break;
                // Same outcome logic as Uninstall, but there is no root check and no freed-space
                // figure.
                case SysUninstall:
                    title = mContext.getString(R.string.uninstall_finish);
                    contentView = mLayoutInflater.inflate(R.layout.dialog_sys_uninstall_finish, null);
                    ViewUtils.inject(DialogViewHelper.this, contentView);
                    if (actionCount == 1) {
                        if (failureCount == 0) {
                            dialog_uninstall_text_count.setText(Html.fromHtml("<font color=#61A0CE>" + appLabel + "</font>已卸载成功。"));
                        } else {
                            dialog_uninstall_text_count.setText(mContext.getString(R.string.uninstall_failure_label, appLabel));
                            dialog_uninstall_text_count.setTextColor(Color.RED);
                        }
                    } else {
                        dialog_uninstall_text_count.setText(Html.fromHtml("成功卸载<font color=#61A0CE>" + (actionCount-failureCount) + "个软件</font>。"));
                    }
                     String tipsSysUninstallTotal = SharedPrefreUtils.getTotalUninstall(mContext);
                        if (tipsSysUninstallTotal != null) {
                            dialog_uninstall_total_description_layout.setVisibility(View.VISIBLE);
                            dialog_uninstall_total_text_description.setText(Html.fromHtml(tipsSysUninstallTotal));
                        }
                    break;
				case Remove:
				    title = mContext.getString(R.string.remove_finish);
                    // Uses the same finish layout as Uninstall and fills its size view with the
                    // freed space.
                    contentView = mLayoutInflater.inflate(R.layout.dialog_uninstall_finish, null);
                    ViewUtils.inject(DialogViewHelper.this, contentView);
                    if (actionCount == 1) {
                        if (failureCount == 0) {
                            dialog_uninstall_text_count.setText(Html.fromHtml("<font color=#61A0CE>" + appLabel + "</font>已彻底删除。"));
                        } else {
                            dialog_uninstall_text_count.setText(mContext.getString(R.string.remove_failure_label, appLabel));
                            dialog_uninstall_text_count.setTextColor(Color.RED);
                        }
                    } else {
                        dialog_uninstall_text_count.setText(Html.fromHtml("成功删除<font color=#61A0CE>" + (actionCount-failureCount) + "个软件</font>。"));
                    }
                    dialog_uninstall_text_size.setText(FormatUtils.formatFileSize(totalFileSize));
				    break;
				case Recycle:
				    title = mContext.getString(R.string.recycle_finish);
                    contentView = mLayoutInflater.inflate(R.layout.dialog_recycle_finish, null);
                    ViewUtils.inject(DialogViewHelper.this, contentView);
                    if (actionCount == 1) {
                        if (failureCount == 0) {
                            dialog_uninstall_text_count.setText(Html.fromHtml("<font color=#61A0CE>" + appLabel + "</font>已恢复。"));
                        } else {
                            dialog_uninstall_text_count.setText(mContext.getString(R.string.recycle_failure_label, appLabel));
                            dialog_uninstall_text_count.setTextColor(Color.RED);
                        }
                    } else {
                        dialog_uninstall_text_count.setText(Html.fromHtml("成功恢复<font color=#61A0CE>" + (actionCount-failureCount) + "个软件</font>。"));
                    }
				    break;
				default:
					break;	
				}
				// Both buttons simply close the result dialog; cancelling it by other means is
				// turned off right after.
				dialogUtils.init(
                        R.drawable.icon_actionbar, 
                        title, 
                        contentView, 
                        new DialogUtils.DialogCallBack() {
                            
                            @Override
                            public void confirm(DialogUtils dialogUtils) {
                                dialogUtils.close();
                            }
                            
                            @Override
                            public void cancel(DialogUtils dialogUtils) {
                                dialogUtils.close();
                            }
                        }
                    );
				dialogUtils.setCancelEnabled(false);
				dialogUtils.show();
			}
		}
	}
}
