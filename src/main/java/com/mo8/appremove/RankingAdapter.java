/*
 * Base adapter for ranking lists. A subclass says how to get a package name, a label, a figure and
 * a bar length from one item, and getView puts these into a list_item_ranking row, loading the
 * icon through the shared IconHelper instance. The list reference passed in is kept as it is, so
 * the rows follow whatever the caller later puts in it.
 */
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

import java.util.ArrayList;

/** Ranking rows (layout list_item_ranking): icon, label, figure, and a bar sized against the largest. */
abstract class RankingAdapter<T> extends BaseAdapter {
	protected final ArrayList<T> list;
	private final LayoutInflater inflater;
	private final BitmapUtils iconHelper;

	RankingAdapter(Context context, ArrayList<T> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		iconHelper = IconHelper.getInstance(context);
	}

	abstract String pkgName(T item);

	abstract CharSequence label(T item);

	abstract String figure(T item);

	/** The bar's length, 0 to 100. */
	abstract int bar(T item);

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
		// The position serves as the id, so an id names a different item once the list changes
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when the list offers one. Every view in it is set below on each
		// call, so nothing from its previous item stays.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_ranking, parent, false);
		}
		T item = list.get(position);
		// The icon is found by the package name alone, so items with one package show one icon.
		iconHelper.display((ImageView) convertView.findViewById(R.id.iv_icon), pkgName(item));
		((TextView) convertView.findViewById(R.id.tv_label)).setText(label(item));
		((TextView) convertView.findViewById(R.id.tv_size)).setText(figure(item));
		((ProgressBar) convertView.findViewById(R.id.progress)).setProgress(bar(item));
		return convertView;
	}
}
