/*
 * The footer moves through four states. Normal means a tap or a scroll loads, loading shows
 * progress and ignores taps, finish does nothing, and exception loads only on a tap. startLoadMore
 * is the only way into loading and calls the listener; the caller's stop methods leave it. The
 * list keeps itself as the only real scroll listener and forwards every event to the one a caller
 * sets.
 */
package com.mo8.andashi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mo8.appremove.R;

/**
 * A ListView whose footer (layout xlistview_footer) loads more: a tap on the footer, or a scroll
 * that stops with the footer in sight, calls onLoadMore once until the caller ends the load with
 * stopLoadMore (more can follow), stopLoadFinish (nothing more) or stopLoadException (a tap
 * retries).
 */
public class PushListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onLoadMore();
	}

	private static final int STATE_NORMAL = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_FINISH = 2;
	private static final int STATE_EXCEPTION = 3;

	private IXListViewListener mListener;
	private OnScrollListener mScrollListener;
	private View mFooterContent;
	private TextView mHintView;
	private ProgressBar mProgressBar;
	/**
	 * While false, scrolling to the end never starts a load.
	 */
	private boolean mEnablePullLoad = false;
	private int mState = STATE_NORMAL;

	public PushListView(Context context) {
		super(context);
		initFooter(context);
	}

	public PushListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFooter(context);
	}

	public PushListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFooter(context);
	}

	private void initFooter(Context context) {
		View footer = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mHintView = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mProgressBar = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps while loading or after finish are ignored, so only one load runs at a time.
				if (mState == STATE_NORMAL || mState == STATE_EXCEPTION) {
					startLoadMore();
				}
			}
		});
		// The footer is added with isSelectable false, so the row itself cannot be selected and
		// carries no data object; clicks go to mFooterContent's listener.
		addFooterView(footer, null, false);
		super.setOnScrollListener(this);
		setState(STATE_NORMAL);
		// The footer stays hidden until setPullLoadEnable(true).
		mFooterContent.setVisibility(View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	/** Shows (true) or hides the footer; shown, it is ready to load. */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling resets the state to normal, even during a load or after finish.
			setState(STATE_NORMAL);
			mFooterContent.setVisibility(View.VISIBLE);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the footer loading the first page: with a listener set this loads it now (a retry);
	 * before the listener is set, the caller's own first request is the load in progress.
	 */
	public void setPullLoadEnableFirst(boolean enable) {
		setPullLoadEnable(enable);
		if (enable) {
			startLoadMore();
		}
	}

	public void stopLoadMore() {
		// Only a load in progress returns to normal; called after finish or exception, this
		// changes nothing.
		if (mState == STATE_LOADING) {
			setState(STATE_NORMAL);
		}
	}

	public void stopLoadFinish() {
		// Unlike stopLoadMore, this method and stopLoadException apply from any state, loading
		// included.
		setState(STATE_FINISH);
	}

	public void stopLoadException() {
		setState(STATE_EXCEPTION);
	}

	private void startLoadMore() {
		setState(STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void setState(int state) {
		mState = state;
		// The progress bar and the hint never show together. The loading state leaves the normal
		// hint text set but hidden.
		mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		mHintView.setVisibility(state == STATE_LOADING ? View.GONE : View.VISIBLE);
		switch (state) {
		case STATE_FINISH:
			mHintView.setText(R.string.xlistview_footer_hint_finish);
			break;
		case STATE_EXCEPTION:
			mHintView.setText(R.string.xlistview_footer_hint_exception);
			break;
		default:
			mHintView.setText(R.string.xlistview_footer_hint_normal);
			break;
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A scroll that stops with the footer (the last item) in sight loads the next page.
		if (scrollState == SCROLL_STATE_IDLE && mEnablePullLoad && mState == STATE_NORMAL
				&& getLastVisiblePosition() == getCount() - 1) {
			// getCount counts the footer row too, so this fires only when the footer itself is the
			// last visible item.
			startLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
