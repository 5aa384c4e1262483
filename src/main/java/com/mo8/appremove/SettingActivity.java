/*
 * Shows a settings screen whose four switches mirror stored boolean preferences. onCreate reads
 * each stored value into its switch, and each switch's checked-change handler writes the new value
 * back under the same key. The two update switches also log a Flurry event with the new state,
 * while the improvement-plan and vestigital switches only save their value. Tapping the underlined
 * label opens UserPlanActivity, and both the on-screen back button and the system back key close
 * the screen with the same slide animation.
 */
package com.mo8.appremove;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.view.SwitchView;

import java.util.HashMap;

@ContentView(R.layout.activity_setting)
public class SettingActivity extends Activity {
	
	/**
	 * onCreate reads these keys and the change handlers write them, so each switch comes back in
	 * the state it last saved.
	 */
	public static final String SETTINGS_UPDATE_ON_WIFI = "settings_update_on_wifi";
	public static final String SETTINGS_UPDATE_ON_MOBILE = "settings_update_on_mobile";
	public static final String SETTINGS_USER_IMPROVE_PLAN = "settings_user_improve_plan";
	public static final String SETTINGS_UNINSTALL_VESTIGITAL= "settings_uninstall_vestigital";
	
	@ViewInject(R.id.tv_user_plan) TextView tv_user_plan;
	@ViewInject(R.id.settings_update_on_wifi) SwitchView settings_update_on_wifi;
	@ViewInject(R.id.settings_update_on_mobile) SwitchView settings_update_on_mobile;
	@ViewInject(R.id.settings_user_improve_plan) SwitchView settings_user_improve_plan;
	@ViewInject(R.id.settings_uninstall_vestigital) SwitchView settings_uninstall_vestigital;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Comes before ViewUtils.inject, because inject sets the content view from @ContentView
		// and Android rejects window feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		
		String textHtml = "<u>加入用户体验改善计划</u>";
		// The <u> tag makes Html.fromHtml return underlined text, so the label reads as a link.
		tv_user_plan.setText(Html.fromHtml(textHtml));
		
		// Until a value is saved, the Wi-Fi, improvement-plan and vestigital switches default to
		// on and the mobile-network switch defaults to off.
		settings_update_on_wifi.setChecked(SharedPrefreUtils.getBoolean(this, SETTINGS_UPDATE_ON_WIFI, true));
		settings_update_on_mobile.setChecked(SharedPrefreUtils.getBoolean(this, SETTINGS_UPDATE_ON_MOBILE, false));
		settings_user_improve_plan.setChecked(SharedPrefreUtils.getBoolean(this, SETTINGS_USER_IMPROVE_PLAN, true));
		settings_uninstall_vestigital.setChecked(SharedPrefreUtils.getBoolean(this, SETTINGS_UNINSTALL_VESTIGITAL, true));
	}
	
	@OnClick(R.id.tv_user_plan)
	public void userPlan(View view){
		Intent intent = new Intent(this, UserPlanActivity.class);
		startActivity(intent);
		// Called after startActivity so the left-slide pair animates this transition; leaving the
		// screen uses the right-slide pair for the reverse.
		overridePendingTransition(R.anim.tips_left_in, R.anim.tips_left_out);
	}
	
	@OnClick(R.id.back)
	public void back(View v){
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}
	
	@Override
	public void onBackPressed() {
		// Same as back(), so the hardware key and the on-screen button leave with the same
		// animation.
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}
	
	@OnCompoundButtonCheckedChange(R.id.settings_update_on_wifi) 
	public void onSettings_update_on_wifi(CompoundButton buttonView , boolean isChecked){
		SharedPrefreUtils.putBoolean(this, SETTINGS_UPDATE_ON_WIFI, isChecked);
		// The event map encodes the new state as "1" for on and "0" for off, and sends the time
		// both as raw milliseconds and as a FormatUtils date string.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("channel_id", "3003");
		map.put("current_time", System.currentTimeMillis()+"");
		if (isChecked){
			map.put("switch_state", "1");
		}else{
			map.put("switch_state", "0");
		}
		map.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
		FlurryAgent.logEvent("settingspage_wifisilentupgradeswitch", map);
	}
	
	@OnCompoundButtonCheckedChange(R.id.settings_update_on_mobile) 
	public void onSettings_update_on_mobile(CompoundButton buttonView , boolean isChecked){
		// Works like the Wi-Fi handler; only the key and the event name differ.
		SharedPrefreUtils.putBoolean(this, SETTINGS_UPDATE_ON_MOBILE, isChecked);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("channel_id", "3003");
		map.put("current_time", System.currentTimeMillis()+"");
		if (isChecked){
			map.put("switch_state", "1");
		}else{
			map.put("switch_state", "0");
		}
		map.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
		FlurryAgent.logEvent("settingspage_2g3gsilentupgradeswitch", map);
	}
	@OnCompoundButtonCheckedChange(R.id.settings_user_improve_plan) 
	public void onSettings_user_improve_plan(CompoundButton buttonView , boolean isChecked){
		// Only the preference changes here; unlike the two update switches, no analytics event is
		// logged.
		SharedPrefreUtils.putBoolean(this, SETTINGS_USER_IMPROVE_PLAN, isChecked);
	}
	@OnCompoundButtonCheckedChange(R.id.settings_uninstall_vestigital) 
	public void onSettings_sninstall_vestigital(CompoundButton buttonView , boolean isChecked){
		SharedPrefreUtils.putBoolean(this, SETTINGS_UNINSTALL_VESTIGITAL, isChecked);
	}
}
