/*
 * Shows an about screen with the app's version name and a button that opens a web page through a
 * view intent. xUtils injection lays out the screen, binds the version label and wires the click
 * handlers. The back icon and the system back key both close the screen with the same slide
 * animation.
 */
package com.mo8.appremove;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_about)
public class AboutActivity extends Activity
{

	private final String TALK_URL = "http://url.vendor.example/talk"; 
	private final String WEIBO_URL = "http://url.vendor.example/weibo";
	
	@ViewInject(R.id.tv_vcode)
	private TextView tv_vcode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must come before inject, which sets the content view from @ContentView; requesting
		// a window feature after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		// Stays null if the package lookup fails, which selects the fallback string resource
		// below.
		String vcode = null;
		try
		{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
			vcode = pinfo.versionName; 
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		if(vcode != null){
			// For example, version name "1.2" is shown as "V1.2".
			tv_vcode.setText("V"+vcode);
		}else{
			tv_vcode.setText(getResources().getString(R.string.version_string));
		}
	}

	@OnClick(R.id.bt_weibo)
	public void onclickMicroblog(View view)
	{
		Intent intent = new Intent();
		intent.setData(Uri.parse(WEIBO_URL));
		intent.setAction(Intent.ACTION_VIEW);
		try{
			// The catch covers devices with no app able to handle the view intent; a short toast
			// is shown instead of crashing.
			startActivity(intent);
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), "请检查手机是否装有浏览器", Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.iv_back)
	public void back(View v){
		finish();
		// Called right after finish so the closing screen uses this slide animation instead of the
		// default one.
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}
	
	@Override
	public void onBackPressed() {
	    finish();
	    overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}
}
