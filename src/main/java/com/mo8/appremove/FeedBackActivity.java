/*
 * Shows a feedback screen where the user types a problem and an optional QQ contact, sends it by
 * HTTP POST, and lists the latest feedback entries kept in the local database. onCreate restores
 * the drafts that onStop saved, loads up to five rows through syncDbData, and asks StasticManager
 * to refresh a token that the socket callback writes to shared preferences. onSubmit sends only
 * when that stored token and a stored user ID are both present. When the server replies "true",
 * the entry is saved and the list is reloaded. The doSubmitting flag and the disabled button let
 * only one request run at a time.
 */
package com.mo8.appremove;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnFocusChange;
import com.mo8.andashi.rest.entites.FeedBack;
import com.mo8.andashi.rest.svc.DataSyncSvc;
import com.mo8.andashi.utils.NetworkUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.stat.AnLog;
import com.mo8.stat.SocketCallback;
import com.mo8.stat.StasticManager;

import java.util.List;
import java.util.Map;

@ContentView(R.layout.activity_feedback)
public class FeedBackActivity extends Activity {
	/** 用户反馈 */
	public static final  String new_feed_back_count  = "new_feed_back_count";

	@ViewInject(R.id.lv_feedback)
	private ListView lv_feedback;
	@ViewInject(R.id.editText1)
	private EditText et_feedback;
	@ViewInject(R.id.editText2)
	private EditText et_QQ;
	@ViewInject(R.id.btn_feedback_submit)
	private Button btn_feedback_submit;
	@ViewInject(R.id.iv_shadow)
	private ImageView iv_shadow;

	private FeedBackAdapter adapter;

	/**
	 * Set when onSubmit starts. It is cleared on every early exit and in both HTTP callbacks, so a
	 * later tap can submit again.
	 */
	private boolean doSubmitting = false;
	private DbUtils dbUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must run before the field accesses below, or the @ViewInject fields are still null.
		ViewUtils.inject(this);

		et_feedback.setText(SharedPrefreUtils.getString(FeedBackActivity.this,
				"feedback"));
		// Moves the cursor to the end of the restored draft by reading the same preference again
		// to get its length.
		et_feedback.setSelection(SharedPrefreUtils.getString(
				FeedBackActivity.this, "feedback").length());

		et_QQ.setText(SharedPrefreUtils.getString(FeedBackActivity.this,
				"feed_qq"));

		adapter = new FeedBackAdapter(getApplicationContext());
		dbUtils = DbHelper.getDbUtils(this);

		lv_feedback.setAdapter(adapter);
		// Must come after the adapter and dbUtils assignments, because syncDbData uses both.
		syncDbData();

		if (StasticManager.getStasticManager(FeedBackActivity.this)
				.isNewUser()) {
			StasticManager.getStasticManager(FeedBackActivity.this).getUserID();
		}

		// 201 and 8 are the same values that onSubmit sends as app_id and ver_id.
		StasticManager.getStasticManager(this).refreshToken(
				201, 8, new SocketCallback() {

					public void socketReceive(Map<String, Object> map) {
						Object command = map.get("Command");
						try {
							// The command is parsed from its string form. A missing or non-numeric
							// command throws NumberFormatException, which the empty catch
							// swallows.
							int value = Integer.parseInt(String.valueOf(command));
							switch (value) {
							case 6:
								long token = (Long) map.get("token");
								AnLog.e(getClass(),
										"----------------------------------------- token received");
								// A zero token is not written, so any token stored earlier stays
								// in place.
								if (token != 0) {
									// 存token
									SharedPrefreUtils.putLong(
											FeedBackActivity.this, "token",
											token);
								}
								break;
							}
						} catch (Exception e) {
						}
					}

					public void socketDisconnect() {

					}

					public void socketConnected() {

					}
				});
	}

	private void syncDbData() {
		try {
			// The true flag orders by updateTimeStamp descending, so the list shows the five
			// newest rows.
			List<FeedBack> feedBackList = dbUtils.findAll(Selector
					.from(FeedBack.class)
					.orderBy("updateTimeStamp", true)
					.limit(5));
			// Clearing first makes repeated calls replace the list rather than append to it. If
			// findAll throws, the earlier list stays shown.
			adapter.clearAll();
			adapter.addAll(feedBackList);
			if (adapter.getCount() > 0) {
				iv_shadow.setVisibility(View.VISIBLE);
			} else {
				iv_shadow.setVisibility(View.INVISIBLE);
			}
			adapter.notifyDataSetChanged();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@OnClick(R.id.btn_feedback_submit)
	public void onSubmit(View view) {
		// The keyboard is hidden even when the tap is ignored because a submission is already
		// running.
		hideSoftKeyboard();
		if (!doSubmitting) {
			doSubmitting = true;
			// Empty text is rejected and the flag is reset right away, so the user can fill the
			// field and tap again.
			if (et_feedback.getText().length() == 0) {
				ToastUtils.showAnToast(FeedBackActivity.this, "您还没填写反馈的问题哦。");
				doSubmitting = false;
			} else if (NetworkUtils.isConnected(FeedBackActivity.this)) {
				// The token comes from the socket callback in onCreate. The user ID falls back to
				// 0, which the check below treats as missing.
				long token = SharedPrefreUtils.getLong(
						FeedBackActivity.this, "token");
				long userId = StasticManager
						.getStasticManager(FeedBackActivity.this).stasticStore
						.getLong("User_ID", 0);
				AnLog.e(getClass(), (token > 0 ? "token set" : "no token")
						+ " ------------------------------------------- "
						+ userId);
				// 没获取userid和token，提交失败。
				if (userId != 0 && token > 0) {
					btn_feedback_submit.setText(R.string.submiting);// 防止多次提交。
					btn_feedback_submit.setEnabled(false);
					final FeedBack feedBack = new FeedBack();
					// Marked as the user's own entry, so FeedBackAdapter shows it with
					// feedback_item rather than the reply layout.
					feedBack.setReply(false);
					feedBack.setContent(et_feedback.getText().toString());
					// 5000 ms is the connection timeout given to HttpUtils.
					HttpUtils httpUtils = new HttpUtils(5000);
					RequestParams params = new RequestParams();
					params.addBodyParameter("user_id",
							String.valueOf(userId));
					params.addBodyParameter("app_id",
							"201");
					params.addBodyParameter("ver_id",
							"8");
					params.addBodyParameter("channel_id",
							"3003");
					params.addBodyParameter("token", token + "");
					params.addBodyParameter("content", feedBack.getContent());
					params.addBodyParameter("qq", et_QQ.getText().toString());
					httpUtils.send(HttpRequest.HttpMethod.POST,
							"http://guest.feedback.example/feedback/add/", params,
							new RequestCallBack<String>() {
								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									AnLog.e(getClass(),
											"----------------------------------------- responseInfo  "
													+ responseInfo.result);
									// Newlines are stripped and the comparison ignores case. For
									// example "TRUE\n" counts as success, but " true" does not.
									String str = responseInfo.result.replace(
											"\n", "");
									if ("true".equalsIgnoreCase(str)) {
										try {
											// The entry is saved only after the server accepts it.
											// If saving fails, the success toast and field
											// clearing still happen.
											dbUtils.save(feedBack);
										} catch (DbException e) {
											e.printStackTrace();
										}
										syncDbData();
										ToastUtils
												.showAnToast(
														FeedBackActivity.this,
														" 提交成功，感谢您的反馈。");
										// Clearing the fields here means the next onStop stores
										// empty drafts.
										et_feedback.setText("");
										et_QQ.setText("");
									} else {
										ToastUtils.showAnToast(
												FeedBackActivity.this,
												" 提交失败!");
									}
									// Each outcome resets the flag and restores the button that
									// onSubmit disabled.
									doSubmitting = false;
									btn_feedback_submit.setText(R.string.submit);
									btn_feedback_submit.setEnabled(true);
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									ToastUtils.showAnToast(FeedBackActivity.this, " 提交失败。");
									doSubmitting = false;
									btn_feedback_submit.setText(R.string.submit);
									btn_feedback_submit.setEnabled(true);
								}
							});
				} else {
					// Reached when no user ID or token has been stored yet. The button was never
					// disabled, so only the flag is reset.
					ToastUtils.showAnToast(FeedBackActivity.this, " 提交失败, 请稍后!");
					doSubmitting = false;
				}
			} else {
				ToastUtils.showAnToast(FeedBackActivity.this, "  请连接到网络再提交反馈。");
				doSubmitting = false;
			}
		}

	}

	@OnClick(R.id.tv_backico)
	public void onBack(View view) {
		hideSoftKeyboard();
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}

	@Override
	public void onBackPressed() {
		hideSoftKeyboard();
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opening this screen resets the new-feedback count and turns off the "tipshow" flag.
		DataSyncSvc.restoreNewFeedBackCount(this);
		SharedPrefreUtils.putBoolean(FeedBackActivity.this, "tipshow", false);
	}

	@OnFocusChange(R.id.editText1)
	public void quitTextCursor1(View v, boolean hasFocus) {

		// The hint is cleared while the field has focus and restored when focus leaves.
		if (hasFocus) {
			et_feedback.setHint("");
		} else {
			et_feedback.setHint(R.string.said_to_mo8);
		}

	}

	@OnFocusChange(R.id.editText2)
	public void quitTextCursor2(View v, boolean hasFocus) {

		if (hasFocus) {
			et_QQ.setHint("");
		} else {
			et_QQ.setHint(R.string.contacts);
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		// Both branches store the current text, so an emptied field overwrites the old draft with
		// "" and onCreate restores nothing.
		if (et_feedback.getText().length() != 0) {
			SharedPrefreUtils.putString(FeedBackActivity.this, "feedback",
					et_feedback.getText().toString());
		} else if (et_feedback.getText().length() == 0)
			SharedPrefreUtils.putString(FeedBackActivity.this, "feedback", "");

		if (et_QQ.getText().length() != 0) {
			SharedPrefreUtils.putString(FeedBackActivity.this, "feed_qq",
					et_QQ.getText().toString());
		} else if (et_QQ.getText().length() == 0)
			SharedPrefreUtils.putString(FeedBackActivity.this, "feed_qq", "");
	}

	protected void hideSoftKeyboard() {
		// 隐藏虚拟键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		// The window token needed by hideSoftInputFromWindow comes from the focused view, so
		// nothing is done when no view has focus.
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
