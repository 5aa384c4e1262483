/*
 * Backs the feedback ListView with an in-memory list of FeedBack entries, which FeedBackActivity
 * replaces through clearAll followed by addAll. Each row inflates one of two layouts depending on
 * whether the entry is a reply. An injected ViewHolder then fills the label, content and time from
 * updateTimeStamp using two date patterns.
 */
package com.mo8.appremove;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.mo8.andashi.rest.entites.FeedBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FeedBackAdapter extends BaseAdapter {
	/**
	 * Keeps entries in the order they were added. The reference is final, but the contents change
	 * through add, addAll and clearAll.
	 */
	private final List<FeedBack> feedBackList = new ArrayList<FeedBack>();
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Month-day pattern for the label line. The 24-hour time pattern below goes to the separate
	 * time view.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public FeedBackAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void add(FeedBack feedBack) {
		feedBackList.add(feedBack);
	}

	public void addAll(List<FeedBack> feedBacks) {
		// A null list is ignored, so after clearAll a null query result leaves the adapter empty.
		if (feedBacks != null) {
			feedBackList.addAll(feedBacks);
		}
	}

	public void clearAll() {
		feedBackList.clear();
	}

	@Override
	public int getCount() {
		return feedBackList.size();
	}

	@Override
	public Object getItem(int position) {
		return feedBackList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is never reused. Every call inflates a new row and picks the layout from
		// isReply.
		FeedBack data = feedBackList.get(position);
		View view;
		if (data.isReply()) {
			view = inflater.inflate(R.layout.feedback_reply_item, null);
		} else {
			view = inflater.inflate(R.layout.feedback_item, null);
		}

		ViewHolder holder = new ViewHolder();
		ViewUtils.inject(holder,view);
		holder.init(data);

		return view;
	}

	private class ViewHolder{
		@ViewInject(R.id.tv_label)
		private TextView tv_label;
		@ViewInject(R.id.tv_time)
		private TextView tv_time;
		@ViewInject(R.id.tv_content)
		private TextView tv_content;

		public void init(FeedBack feedBack) {
			// Builds the label from the date plus who wrote it. For example, a user entry stamped
			// 5 March 14:07 gives "03月05日 我", and tv_time shows "14:07".
			tv_label.setText(format.format(feedBack.getUpdateTimeStamp())+" "+ (feedBack.isReply() ? "小安" : "我"));
			tv_content.setText(feedBack.getContent());
			tv_time.setText(timeFormat.format(feedBack.getUpdateTimeStamp()));
		}
	}
}
