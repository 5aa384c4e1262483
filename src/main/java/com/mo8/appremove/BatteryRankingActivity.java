/*
 * Shows a ranked list of per-app battery usage. onCreate injects the views, shows the loading
 * panel, binds the adapter to the shared listData list and starts GetBatteryThread. That thread
 * reads battery stats from BatteryInfo and drops entries whose default package is a core app or
 * this app. It adds the rest to listData and posts message 0. handlerBattery then shows either the
 * list or the empty-message panel, depending on whether listData has any entries.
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

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.utils.ObtainListUtils;
import com.mo8.appremove.battery.BatteryInfo;
import com.mo8.appremove.battery.BatterySipper;
import com.mo8.stat.AnLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@ContentView(R.layout.activity_battery_ranking)
public class BatteryRankingActivity extends Activity {

	@ViewInject(R.id.ll_battery_list)
	private ListView listView;
	@ViewInject(R.id.ll_null_msg)
	private RelativeLayout llLayoutNull;
	@ViewInject(R.id.ll_loading)
	private LinearLayout llLayoutLoading;
	@ViewInject(R.id.tv_battery_date)
	private TextView tv_battery_date;


	private Context context;
	private BatteryRankingAdapter batteryRankingAdapter;
	/**
	 * Handed to the adapter in onCreate and filled in place by the worker thread, never replaced,
	 * so new entries appear once notifyDataSetChanged runs.
	 */
	private  ArrayList<BatterySipper> listData = new ArrayList<BatterySipper>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		context=this;
		// The loading panel stays visible until the handler receives message 0 from the worker
		// thread.
		showLoading();
		
		
		batteryRankingAdapter = new BatteryRankingAdapter(context, listData);

		listView.setAdapter(batteryRankingAdapter);
		GetBatteryThread	batteryThread = new GetBatteryThread();
		batteryThread.start();
	}
	/**
	 * Created as a field while the activity is constructed, so it binds to that thread's looper
	 * and handleMessage runs there rather than on the worker.
	 */
	Handler handlerBattery = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// An empty result, for example when every sipper belongs to a core app, hides the
				// date label and shows the null-message panel instead of the list.
				if(listData.size()>0){
					tv_battery_date.setVisibility(View.VISIBLE);
					batteryRankingAdapter.notifyDataSetChanged();
					showListview();
				}else{
					tv_battery_date.setVisibility(View.INVISIBLE);
					showNullMsg();
				}
				break;
				
				
			default:
				break;
			}
		};
		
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

	@OnClick(R.id.btn_back)
	public void back(View v){
		finish();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	class GetBatteryThread extends Thread{

		@Override
		public void run() {
			BatteryInfo info=new BatteryInfo(context);
			List<BatterySipper> mList=info.getBatteryStats();
			// Package names to exclude; a sipper whose default package name is in this set is
			// never added to listData.
			HashSet<String> hashSet=ObtainListUtils.getCoreAppList(context);
			// skip core apps and this app itself
			hashSet.add("com.mo8.appremove");
			if(info.testType == 1){
				AnLog.e(getClass(),"testType = 1");
				for (BatterySipper batterySipper : mList) {
					AnLog.e(getClass(),batterySipper.toString());
					if(!hashSet.contains(batterySipper.getDefaultPackageName())){
						listData.add(batterySipper);
					}
				}
			}else{
				AnLog.e(getClass(),"testType = "+info.testType);
				for (BatterySipper batterySipper : mList) {
					AnLog.e(getClass(),batterySipper.toString());
					if(!hashSet.contains(batterySipper.getDefaultPackageName())){
						listData.add(batterySipper);
					}
				}
			}
			
			
			// Posted only after the loop ends, so the handler sees listData already filled.
			handlerBattery.obtainMessage(0).sendToTarget();
		}
		
	}

}
