/*
 * Base for flat lists whose rows each carry a toggle and a hidden panel. A subclass supplies those
 * two views and a tap hook, and enableFor hands them to an OpenRow that tracks the single open
 * row. Rows are recycled, so getView must call enableFor on every call to rebind the listener to
 * the current position.
 */
package com.mo8.appremove.adapter;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * A list adapter whose rows open a detail panel: a tap on a row's toggle view opens that row's
 * expandable view and closes the one open before, so at most one row is open.
 */
public abstract class Mo8AbsSlideListAdapter extends BaseAdapter {

	private final OpenRow openRow = new OpenRow();

	/** The view in the row that opens and closes it. */
	public abstract View getExpandToggleButton(View parent);

	/** The view in the row that is shown while the row is open. */
	public abstract View getExpandableView(View parent);

	/** Called after each tap on a toggle view. */
	public abstract void expand_OnClick(View view);

	/** Wires the row's toggle view for the row now showing position; call from getView. */
	public void enableFor(View parent, int position) {
		// expand_OnClick runs after OpenRow has updated visibility and position, so the hook reads
		// the new state.
		openRow.enable(getExpandToggleButton(parent), getExpandableView(parent), position,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						expand_OnClick(v);
					}
				});
	}

	/** The open row's position, -1 for none. */
	public int getLastOpenPosition() {
		return openRow.position;
	}

	/** -1 closes every row (the views follow on the next getView). */
	public void setLastOpenPosition(int position) {
		// Also forgets the remembered panel, so the next tap hides nothing old.
		openRow.set(position);
	}
}
