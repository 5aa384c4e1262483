/*
 * Keeps itself as the list's only scroll listener and passes every event on to the listener a
 * caller sets, so it can refresh the header on each scroll. The header view is taken once from the
 * listener and filled for the top group. It is then measured to the list's inner width, laid out
 * at 0,0, and drawn over the rows after the children in dispatchDraw.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that draws a header on top for the group of the first visible row: the
 * listener gives the header view once and fills it in for that group on every scroll.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

	public interface OnHeaderUpdateListener {
		View getPinnedHeader();

		void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
	}

	private OnHeaderUpdateListener mHeaderUpdateListener;
	private OnScrollListener mScrollListener;
	private View mHeaderView;

	public PinnedHeaderExpandableListView(Context context) {
		super(context);
		// Registering through super bypasses the override below, which only stores the caller's
		// listener.
		super.setOnScrollListener(this);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(this);
	}

	public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
		mHeaderUpdateListener = listener;
		// The header exists only while a listener is set, so updateHeader can call the listener
		// whenever the header is not null.
		mHeaderView = listener == null ? null : listener.getPinnedHeader();
		updateHeader();
		requestLayout();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	/** The group of the first visible row, -1 while the list is empty. */
	private int getFirstVisibleGroup() {
		long packed = getExpandableListPosition(getFirstVisiblePosition());
		return packed == PACKED_POSITION_VALUE_NULL ? -1 : getPackedPositionGroup(packed);
	}

	private void updateHeader() {
		if (mHeaderView == null) {
			return;
		}
		int group = getFirstVisibleGroup();
		if (group >= 0) {
			mHeaderUpdateListener.updatePinnedHeader(mHeaderView, group);
			// The header is measured on every update because its content, and so its height, can
			// change with the group.
			measureHeader();
		}
	}

	private void measureHeader() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Before the first layout the width is 0, so measuring is put off; onLayout calls
		// updateHeader again once the size is known.
		if (width <= 0) {
			return;
		}
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateHeader();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderView != null && getFirstVisibleGroup() >= 0) {
			int save = canvas.save();
			// The header is drawn at the padding corner and does not shift as the next group's row
			// arrives.
			canvas.translate(getPaddingLeft(), getPaddingTop());
			mHeaderView.draw(canvas);
			canvas.restoreToCount(save);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateHeader();
		invalidate();
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
