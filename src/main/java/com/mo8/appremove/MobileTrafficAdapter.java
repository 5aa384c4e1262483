package com.mo8.appremove;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.FormatUtils;

import java.util.ArrayList;

/**
 * Mobile traffic ranking rows: icon, label, the mobile bytes this month, and a bar sized against
 * the total given by setTotal (the largest app's bytes).
 */
public class MobileTrafficAdapter extends BaseAdapter {
	private final ArrayList<AppInfo> list;
	private final LayoutInflater inflater;
	private final BitmapUtils iconHelper;
	private long total;

	public MobileTrafficAdapter(Context context, ArrayList<AppInfo> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		iconHelper = IconHelper.getInstance(context);
	}

	public void setTotal(long total) {
		this.total = total;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_ranking, parent, false);
		}
		AppInfo appInfo = list.get(position);
		iconHelper.display((ImageView) convertView.findViewById(R.id.iv_icon), appInfo.getPkgName());
		((TextView) convertView.findViewById(R.id.tv_label)).setText(appInfo.getLabel());
		((TextView) convertView.findViewById(R.id.tv_size)).setText(FormatUtils.formatFileSize(appInfo.getTotalMobileBytes()));
		((ProgressBar) convertView.findViewById(R.id.progress)).setProgress(
				total > 0 ? (int) (appInfo.getTotalMobileBytes() * 100 / total) : 0);
		return convertView;
	}
}
