/*
 * Enlarges a view's touch target with a TouchDelegate set on its parent.
 */
package com.mo8.andashi.utils;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

/**
 * View helpers.
 */
public class ViewTools {

	/**
	 * Widens the view's touch area by the given pixels on each side, through a TouchDelegate on
	 * its parent (set once the parent is laid out).
	 */
	public static void increaseClickRegion(final View view, final int left, final int top, final int right, final int bottom) {
		final View parent = (View) view.getParent();
		if (parent == null) {
			return;
		}
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				view.getHitRect(rect);
				// A hit rect of 10,10,50,50 with 20 added on each side becomes -10,-10,70,70.
				rect.left -= left;
				rect.top -= top;
				rect.right += right;
				rect.bottom += bottom;
				// A parent holds only one TouchDelegate, so this replaces any delegate set before,
				// including one for a sibling.
				parent.setTouchDelegate(new TouchDelegate(rect, view));
			}
		});
	}
}
