/*
 * Dialog-style screen that offers to delete leftover files listed in its intent. onCreate reads
 * the label, size, path and media extras and, when a label is present, shows a message with the
 * label and the formatted size. Confirm starts a background thread that calls FileUtils.rmAdvise,
 * passing the media list as well only when the checkbox is unchecked. The screen finishes at once
 * without waiting for that thread. Cancel just finishes.
 */
package com.mo8.appremove;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.utils.FileUtils;
import com.mo8.andashi.utils.FormatUtils;

import java.util.ArrayList;

@ContentView(R.layout.search_advise_clean_dialog)
public class DialogSearchAdviseActivity extends Activity {

	@ViewInject(R.id.cb_media)
	private CheckBox cb_media;
	@ViewInject(R.id.tv_search)
	private TextView tv_search;
	
	/**
	 * Set in onCreate from the intent extras; null if the extra is absent.
	 */
	private ArrayList<String> path;
	private ArrayList<String> media;
	@OnClick({R.id.dialog_uninstall_btn_cancel,R.id.dialog_uninstall_btn_confirm})
	public void deleteAdvise(View view){
		switch (view.getId()) {
		case R.id.dialog_uninstall_btn_cancel:
			finish();
			break;
		case R.id.dialog_uninstall_btn_confirm:
			
			new Thread(){
				@Override
				public void run() {
					
					// The checkbox state is read when the thread runs, not when confirm is
					// clicked.
					if(cb_media.isChecked()){
						FileUtils.rmAdvise(path);
					}else{
						FileUtils.rmAdvise(path,media);
					}
				}				
			}.start();
			
			// The toast is shown before the deletion thread has finished.
			Toast.makeText(getApplicationContext(), "删除完成", Toast.LENGTH_SHORT).show();
			
			finish();
			break;
			
		}

		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title request must precede inject, which sets the content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		Intent recIntent=getIntent();
		String label=recIntent.getStringExtra("label");
		// Defaults to 0 bytes when the extra is missing.
		long size=recIntent.getLongExtra("size", 0);
		path = recIntent.getStringArrayListExtra("path");
		media=recIntent.getStringArrayListExtra("media");
		
		// With no label, the text view keeps the text from its layout.
		if (label != null) {
			tv_search.setText(Html
					.fromHtml("发现<font color=#61A0CE>"
							+ label
							+ "</font>存在<font color=#61A0CE>"
							+ FormatUtils.formatFileSize(size)
							+ "</font>卸载残留文件,建议清理。"));
		}
	}

}
