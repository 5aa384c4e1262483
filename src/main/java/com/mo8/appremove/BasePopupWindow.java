/*
 * Wraps a focusable PopupWindow that inflates popup_sort, drops it just below an anchor view, and
 * switches the given TextView's background to arrow_2 when shown. It closes on an outside touch,
 * on the MENU key, or through dismiss; callers attach their own dismiss listener.
 */
package com.mo8.appremove;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class BasePopupWindow {
    private Context context;
    private PopupWindow mPopupWindow;
    private TextView tv_icon;

    public BasePopupWindow(final Context context,TextView tv_icon) {
        this.context = context;
        this.tv_icon=tv_icon;
        View contentView = View.inflate(context, R.layout.popup_sort, null);
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置背景图片(不设置背景就无法相应物理按键)
        mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sort_bg));
        // 设置点击窗口外边窗口消失
        mPopupWindow.setOutsideTouchable(true);
        // 设置弹窗动画
        mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        mPopupWindow.update();
        // 设置窗口可触摸
        mPopupWindow.setTouchable(true);
        // 设置窗口获取焦点
        mPopupWindow.setFocusable(true);

        // 设置contentView的Touch事件
        // 设置SHOW_TYPE_POPUPWINDOW界面的物理键盘监听键盘
        contentView.setFocusableInTouchMode(true);

        // Focus in touch mode lets the content view receive key events. MENU dismisses the popup
        // only while it is showing and is consumed; other keys pass on.
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_MENU) && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public void show(View v) {
        // The popup sits 2 pixels below the anchor. Nothing here resets tv_icon, so that falls to
        // a dismiss listener.
        mPopupWindow.showAsDropDown(v, 0, 2);
        tv_icon.setBackgroundResource(R.drawable.arrow_2);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        mPopupWindow.setOnDismissListener(onDismissListener);
    }

    /**
     * Exposes the underlying window for settings this wrapper does not cover.
     */
    public PopupWindow getPop() {
        return mPopupWindow;
    }
}
