/*
 * Both methods inflate a layout with the caller's context, set its text view, and show it as a
 * short custom toast built on the application context.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mo8.appremove.R;

/**
 * Short toasts on the app's own layouts.
 */
public class ToastUtils {

	/** A toast on the layout view_toast. */
	public static void showAnToast(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_toast, null);
		((TextView) view.findViewById(R.id.view_tv_content)).setText(text);
		Toast toast = new Toast(context.getApplicationContext());
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/** A toast on the layout lock_screen_clean, 80dp above the bottom (density turns dp to px). */
	public static void showToastClean(Context context, String text, float density) {
		View view = LayoutInflater.from(context).inflate(R.layout.lock_screen_clean, null);
		((TextView) view.findViewById(R.id.lock_screen_clean_text)).setText(text);
		Toast toast = new Toast(context.getApplicationContext());
		toast.setView(view);
		// The offset is in pixels: a density of 2.0 places the toast 160 pixels above the bottom,
		// centred horizontally.
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (80 * density));
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
}
