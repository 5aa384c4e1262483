/*
 * Wraps one Dialog built from view_dialog and keeps a process-wide count of the dialogs shown
 * through this class. A caller creates it, fills it with init, shows it with show, and ends it
 * with close or through the callback. The buttons do nothing until init has set a callback. Each
 * instance joins the count at most once per showing and leaves it on close or when the Dialog is
 * dismissed any other way.
 */
package com.mo8.andashi.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mo8.appremove.R;

/**
 * The app's dialog on the layout view_dialog: icon, title, a content view given by the caller,
 * and confirm and cancel buttons that hand the dialog to a DialogCallBack.
 */
public class DialogUtils {

	public interface DialogCallBack {
		void confirm(DialogUtils dialogUtils);

		void cancel(DialogUtils dialogUtils);
	}

	/** Dialogs showing now; find actions wait while any is (DelayActionHandler polls it). */
	private static volatile int showingCount = 0;

	private final Context mContext;
	private final Dialog dialog;
	private final View layout;
	private final ImageView iv_icon;
	private final TextView tv_title;
	private final LinearLayout ll_content;
	private final Button btn_confirm;
	private final Button btn_cancel;
	private View contentView;
	private DialogCallBack callBack;
	/**
	 * True while this instance is included in showingCount. It keeps show and the two dismiss
	 * paths from counting one dialog twice.
	 */
	private boolean counted = false;

	public DialogUtils(Context context) {
		mContext = context;
		dialog = new Dialog(context, R.style.dialog);
		layout = LayoutInflater.from(context).inflate(R.layout.view_dialog, null);
		iv_icon = (ImageView) layout.findViewById(R.id.view_dialog_iv_icon);
		tv_title = (TextView) layout.findViewById(R.id.view_dialog_text_title);
		ll_content = (LinearLayout) layout.findViewById(R.id.view_dialog_ll_content);
		btn_confirm = (Button) layout.findViewById(R.id.view_dialog_btn_confirm);
		btn_cancel = (Button) layout.findViewById(R.id.view_dialog_btn_cancel);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Neither button dismisses the dialog itself; the callback must call close if the
				// dialog should go.
				if (callBack != null) {
					callBack.confirm(DialogUtils.this);
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callBack != null) {
					callBack.cancel(DialogUtils.this);
				}
			}
		});
		// A dismissal that does not come through close, such as the back key, is taken off the
		// count here.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				uncount();
			}
		});
		dialog.setContentView(layout);
	}

	public void init(int iconRes, String title, View contentView, DialogCallBack callBack) {
		iv_icon.setImageResource(iconRes);
		tv_title.setText(title);
		this.contentView = contentView;
		this.callBack = callBack;
		// Each init clears the previous content view, so reusing one instance for another message
		// replaces the content rather than stacking it.
		ll_content.removeAllViews();
		if (contentView != null) {
			ll_content.addView(contentView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public void show() {
		// A second show while this instance is still counted adds nothing.
		if (!counted) {
			counted = true;
			showingCount++;
		}
		dialog.show();
	}

	public void close() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// dismiss also reaches onDismiss, so uncount can run twice; the counted flag makes the
		// second call do nothing.
		uncount();
	}

	private void uncount() {
		if (counted) {
			counted = false;
			showingCount--;
		}
	}

	public static boolean hasDialogShow() {
		// True while any instance has been shown and not yet closed or dismissed.
		return showingCount > 0;
	}

	public View getContentView() {
		return contentView;
	}

	public void setConfirmEnabled(boolean enabled) {
		btn_confirm.setEnabled(enabled);
	}

	/** false: the back key no longer closes the dialog; only its buttons do. */
	public void setCancelEnabled(boolean enabled) {
		setCancelable(enabled);
	}

	public void setCancelable(boolean flag) {
		dialog.setCancelable(flag);
	}

	public void setConfirmLabel(String label) {
		btn_confirm.setText(label);
	}

	public void setCancelLabel(String label) {
		btn_cancel.setText(label);
	}

	/** Bold or plain text on the cancel button. */
	public void setCancelTextStyle(boolean bold) {
		btn_cancel.setTextAppearance(mContext, bold ? R.style.text_bold : R.style.text_unbold);
	}

	/** The warning colour, for dialogs that delete this app itself. */
	public void setColor(Context context) {
		tv_title.setTextColor(context.getResources().getColor(R.color.view_light_red));
		btn_confirm.setTextColor(context.getResources().getColor(R.color.view_light_red));
	}
}
