package com.mo8.appremove;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.mo8.appremove.battery.BatterySipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Battery ranking rows, largest percent first: icon, label, percent of the battery used, and a bar
 * sized against the largest percent.
 */
public class BatteryRankingAdapter extends BaseAdapter {
	private final ArrayList<BatterySipper> list;
	private final LayoutInflater inflater;
	private final PackageManager pm;
	private final BitmapUtils iconHelper;

	public BatteryRankingAdapter(Context context, ArrayList<BatterySipper> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		pm = context.getPackageManager();
		iconHelper = IconHelper.getInstance(context);
	}

	/** Ranks the list by percent, largest first, before the rows are drawn again. */
	@Override
	public void notifyDataSetChanged() {
		Collections.sort(list, new Comparator<BatterySipper>() {
			@Override
			public int compare(BatterySipper lhs, BatterySipper rhs) {
				return Double.compare(rhs.getPercentOfTotal(), lhs.getPercentOfTotal());
			}
		});
		super.notifyDataSetChanged();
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
		BatterySipper sipper = list.get(position);
		String pkgName = sipper.getDefaultPackageName();
		double max = list.get(0).getPercentOfTotal();
		iconHelper.display((ImageView) convertView.findViewById(R.id.iv_icon), pkgName);
		((TextView) convertView.findViewById(R.id.tv_label)).setText(label(pkgName));
		((TextView) convertView.findViewById(R.id.tv_size)).setText(String.format("%.1f%%", sipper.getPercentOfTotal()));
		((ProgressBar) convertView.findViewById(R.id.progress)).setProgress(
				max > 0 ? (int) (sipper.getPercentOfTotal() * 100 / max) : 0);
		return convertView;
	}

	/** The app's label, or the package name when it is not installed. */
	private CharSequence label(String pkgName) {
		try {
			return pm.getApplicationInfo(pkgName, 0).loadLabel(pm);
		} catch (PackageManager.NameNotFoundException e) {
			return pkgName;
		}
	}
}
