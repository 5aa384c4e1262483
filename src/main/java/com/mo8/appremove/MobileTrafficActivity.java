/*
 * Lists apps ranked by the mobile data they used in the current month. onCreate shows the loading
 * view, sets the header with the stored start date, binds the adapter to listData, and starts
 * GetMobileThread. That thread reads the month's Traffic rows, builds an AppInfo for each app with
 * nonzero usage, sorts them, and posts message 0. handlerTraffic then shows either the list or the
 * empty view. listData is filled on the worker thread and shown only after that message arrives.
 */
package com.mo8.appremove;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.Traffic;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@ContentView(R.layout.activity_mobile_traffic)
public class MobileTrafficActivity extends Activity {
	private Context context;
	private MobileTrafficAdapter mobileTrafficAdapter;
	@ViewInject(R.id.ll_mobile_list)
	private ListView listView;
	private ArrayList<AppInfo> listData = new ArrayList<AppInfo>();
	@ViewInject(R.id.tv_mobile_date)
	private TextView tv_mobile_date;
	@ViewInject(R.id.ll_null_msg)
	private RelativeLayout llLayoutNull;
	@ViewInject(R.id.ll_loading)
	private LinearLayout llLayoutLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		context = this;
		showLoading();
		tv_mobile_date.setText("锁屏流量消耗排行榜("
				+ SharedPrefreUtils.getMobileTrafficDate(context) + "开始统计)：");
		mobileTrafficAdapter = new MobileTrafficAdapter(context, listData);
		listView.setAdapter(mobileTrafficAdapter);
		GetMobileThread mobileThread = new GetMobileThread();
		mobileThread.start();
	}

	class GetMobileThread extends Thread {
		public void run() {
			DbUtils du = DbHelper.getDbUtils(context);
			try {
				List<Traffic> traffics = du.findAll(Selector
						.from(Traffic.class).where("monthOfYear",
								"=", Calendar.getInstance().get(Calendar.MONTH)));
				if (traffics != null) {
					for (Traffic traffic : traffics) {
						// This app's own package is left out of the ranking.
						if (!traffic.getPkgName().equals(
								"com.mo8.appremove")) {
							long total = traffic.getRxMobileBytes()
									+ traffic.getTxMobileBytes();
							// Apps with zero total are skipped, and so are apps for which
							// loadAppInfo returns null.
							if (total > 0) {
								AppInfo appInfo = AppUtils.loadAppInfo(context,
										traffic.getPkgName());
								if (appInfo != null) {
									appInfo.setTotalMobileBytes(total);
									listData.add(appInfo);
								}
							}
						}
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}

			// Sorting before posting leaves the largest user at index 0, which the handler relies
			// on.
			Collections.sort(listData, new MobileTrafficComparator());
			handlerTraffic.obtainMessage(0).sendToTarget();
		}
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and can
	 * touch the views.
	 */
	Handler handlerTraffic = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(listData.size()>0){
					tv_mobile_date.setVisibility(View.VISIBLE);
					// The first entry's total becomes the adapter's reference. For example, totals
					// 300 and 100 give a reference of 300.
					mobileTrafficAdapter.setTotal(listData.get(0).getTotalMobileBytes());
					mobileTrafficAdapter.notifyDataSetChanged();
					showListview();
				}else{
					tv_mobile_date.setVisibility(View.INVISIBLE);
					showNullMsg();
				}
				
			// Case 0 falls through to here, which only breaks.
			default:
				break;
			}

		}
	};

	private void showListview() {
		listView.setVisibility(View.VISIBLE);
		llLayoutNull.setVisibility(View.GONE);
		llLayoutLoading.setVisibility(View.GONE);
	}

	private void showLoading() {
		listView.setVisibility(View.GONE);
		llLayoutNull.setVisibility(View.GONE);
		llLayoutLoading.setVisibility(View.VISIBLE);
	}

	private void showNullMsg() {
		listView.setVisibility(View.GONE);
		llLayoutNull.setVisibility(View.VISIBLE);
		llLayoutLoading.setVisibility(View.GONE);
	}

	@OnClick(R.id.iv_backico)
	public void back(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	class MobileTrafficComparator implements Comparator<AppInfo> {

		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			// Orders entries by descending total. For example, lhs 100 and rhs 300 give a diff of
			// 200 and return 1, so lhs sorts after rhs. The sign is mapped to -1, 0 or 1 rather
			// than cast.
			long diff = rhs.getTotalMobileBytes() - lhs.getTotalMobileBytes();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}

	}
}
