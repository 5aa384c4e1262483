/*
 * Shared by both slide adapters. It holds the open row's position and panel. Each enable call
 * replaces the toggle's listener with one bound to that row's position and panel.
 */
package com.mo8.appremove.adapter;

import android.view.View;

/**
 * The one open row of a slide adapter: a tap on a row's toggle view opens that row's expandable
 * view and closes the one open before.
 */
class OpenRow {

	/** The open row's position, -1 for none. */
	int position = -1;
	private View view;

	void enable(View toggle, final View target, final int rowPosition, final View.OnClickListener afterTap) {
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the open row closes it. A tap on any other row first hides the panel
				// remembered from the previous open row.
				if (position == rowPosition) {
					target.setVisibility(View.GONE);
					set(-1);
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					target.setVisibility(View.VISIBLE);
					position = rowPosition;
					view = target;
				}
				afterTap.onClick(v);
			}
		});
	}

	/** -1 closes every row (the views follow on the next getView). */
	void set(int position) {
		this.position = position;
		// With the view dropped, the next open hides no panel.
		view = null;
	}
}
