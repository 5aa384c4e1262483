/*
 * Exercises uninstalling user apps from MainActivity's first list. It covers a rooted batch
 * uninstall with its dialog texts and pm calls, and rows leaving once removeAndBroadcast announces
 * the removal. It also covers the bottom bar and the self-app warning after a removal and a
 * re-sort, and the unrooted path that hands a single app to the system uninstaller. Apps come from
 * the base class's install, and every step that waits on background work goes through until or
 * idle.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mo8.andashi.model.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UninstallUserAppsTest extends MainScreenTestBase {

	@Test
	public void rootedBatchUninstallReportsFreedSizeAndRowsFollowRemoval() throws Exception {
		rooted(true);
		// Sizes are 1 MiB, 1 MiB and 2048 bytes, so ticking the first two gives 2M.
		install("com.example.batch.a", "甲", 1024 * 1024, 1000L, false);
		install("com.example.batch.b", "乙", 1024 * 1024, 2000L, false);
		install("com.example.batch.c", "丙", 2048, 3000L, false);
		MainActivity activity = startMain();
		final ListView list = (ListView) activity.findViewById(R.id.ll_app_list);
		until(() -> list.getChildCount() == 3);
		for (String label : new String[] { "甲", "乙" }) {
			// The row index comes from the shown labels, since list order need not match install
			// order.
			list.getChildAt(labels(list).indexOf(label)).findViewById(R.id.cb_check).performClick();
		}
		TextView uninstall = (TextView) activity.findViewById(R.id.btn_uninstall);
		// The button counts the ticked rows.
		assertEquals("卸载(2)", uninstall.getText().toString());

		uninstall.performClick();
		assertEquals("是否卸载所选的2个软件？", dialogText(R.id.dialog_uninstall_text_count));
		// 2M is 1024 × 1024 × 2 bytes for the two ticked apps; 丙 is left out.
		assertEquals("2M", dialogText(R.id.dialog_uninstall_text_size));
		confirm();
		until(() -> "卸载完成".equals(dialogText(R.id.view_dialog_text_title)));
		assertEquals("成功卸载2个软件，释放空间2M。", dialogText(R.id.dialog_uninstall_text_count));
		// User apps go through pm uninstall, where system apps go through disable.
		assertTrue(pmCalls().contains("uninstall com.example.batch.a"));
		assertTrue(pmCalls().contains("uninstall com.example.batch.b"));

		// The device removes them and says so; their rows go.
		removeAndBroadcast("com.example.batch.a");
		removeAndBroadcast("com.example.batch.b");
		// The adapter follows the removals (3 − 2 = 1), and this page's count has no trailing
		// space.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("共1个", ((TextView) activity.findViewById(R.id.tv_user_count)).getText().toString());
	}

	@Test
	public void barComesBackAndACheckedSelfAppRebindsWithoutItsWarning() throws Exception {
		rooted(true);
		install("com.example.bar.a", "Aa", 1000, 1000L, false);
		install("com.example.bar.b", "Bb", 3000, 2000L, false);
		MainActivity activity = startMain();
		final ListView list = (ListView) activity.findViewById(R.id.ll_app_list);
		until(() -> list.getChildCount() == 2);
		AppInfo self = selfApp("Zz");
		// A size of 5000 is above Bb's 3000 and Aa's 1000, so the size sort puts the app itself
		// first.
		self.setApkSize(5000);
		((AppDataListAdapter) list.getAdapter()).addItem(self);
		sortBy(activity, R.id.size_sort);
		assertEquals("[Zz, Bb, Aa]", labels(list).toString());

		// The last row goes; the bar, hidden by the confirm, comes back for the next pick.
		list.getChildAt(2).findViewById(R.id.cb_check).performClick();
		View bar = activity.findViewById(R.id.ll_bottom);
		bar.findViewById(R.id.btn_uninstall).performClick();
		confirm();
		// The bar hides as soon as the dialog is confirmed, before the uninstall ends.
		assertEquals(View.GONE, bar.getVisibility());
		until(() -> "卸载完成".equals(dialogText(R.id.view_dialog_text_title)));
		removeAndBroadcast("com.example.bar.a");
		assertEquals("[Zz, Bb]", labels(list).toString());
		// Ticking the app itself opens its warning; 选择 keeps the tick and brings the bar back.
		list.getChildAt(0).findViewById(R.id.cb_check).performClick();
		assertEquals("选择", dialogText(R.id.view_dialog_btn_cancel));
		dialog().findViewById(R.id.view_dialog_btn_cancel).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());

		// Sorting by name binds the checked Zz into Bb's unchecked row: no warning opens again.
		int dialogs = ShadowDialog.getShownDialogs().size();
		sortBy(activity, R.id.name_sort);
		assertEquals("[Bb, Zz]", labels(list).toString());
		// Zz moves to index 1 and keeps its tick.
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.cb_check)).isChecked());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	/** Picks a sort in the user page's order popup. */
	private void sortBy(MainActivity activity, int sort) {
		activity.findViewById(R.id.tv_order).performClick();
		// The popup is the app's latest popup window; idle lets the list redraw in the new order.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(sort).performClick();
		idle();
	}

	@Test
	public void unrootedRowUninstallAsksTheSystemUninstaller() throws Exception {
		rooted(false);
		install("com.example.row.a", "单个", 4096, 1000L, false);
		MainActivity activity = startMain();
		final ListView list = (ListView) activity.findViewById(R.id.ll_app_list);
		until(() -> list.getChildCount() == 1);
		// iv_uninstall is the row's own uninstall, which asks about that app alone.
		list.getChildAt(0).findViewById(R.id.iv_uninstall).performClick();
		assertEquals("是否卸载单个 ？", dialogText(R.id.dialog_uninstall_text_count));
		confirm();

		// The intent is not started at once, so it is awaited.
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent delete = shadowOf(activity).getNextStartedActivity();
		// Without root the app asks the system uninstaller, using ACTION_DELETE and a package:
		// uri.
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.row.a", delete.getDataString());
	}
}
