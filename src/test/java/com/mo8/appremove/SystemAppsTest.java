/*
 * Exercises the system apps page of MainActivity: its grouped list, the unrooted path where
 * ticking is refused and the turn-off button opens the app's system settings, and the rooted path
 * where uninstalling disables the package and records it in the recycle bin table. It also covers
 * the warning for the app itself and the sort popup. Apps are installed through the base class
 * with true as the last argument, and each test locates the page with systemPage before reading
 * its list. The row helpers scan only the children the list has laid out, so they return null or
 * miss rows until the background load has drawn them.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.SysAppUninstall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemAppsTest extends MainScreenTestBase {

	@Test
	public void unrootedShowsGroupsRootToastAndTurnOff() throws Exception {
		rooted(false);
		// The two apps fall into different groups, each counted as one in its header.
		install("com.android.email", "电子邮件", 4096, 1000L, true);
		install("com.android.settings", "设置", 4096, 1000L, true);
		MainActivity activity = startMain();
		final View page = systemPage(activity);
		final ExpandableListView list = (ExpandableListView) page.findViewById(R.id.ll_app_list);
		// Group headers carry tv_group and child rows carry tv_label; waiting on a header covers
		// the background load.
		until(() -> texts(list, R.id.tv_group).contains("系统核心软件(1个)"));
		assertTrue(texts(list, R.id.tv_group).contains("预装与系统软件(1个)"));
		// This page's count ends in a space, unlike the user page's 共2个.
		assertEquals("共2个 ", ((TextView) page.findViewById(R.id.tv_user_count)).getText().toString());

		View row = rowOf(list, "电子邮件");
		assertEquals("建议停用", ((TextView) row.findViewById(R.id.tv_tips)).getText().toString());
		CheckBox check = (CheckBox) row.findViewById(R.id.cb_check);
		check.performClick();
		// Without root the tick is undone within the same click, and the toast gives the reason.
		assertFalse(check.isChecked());
		assertEquals("手机未获取root权限，无法卸载系统软件", toastText(R.id.view_tv_content));

		row.findViewById(R.id.btn_turn_off).performClick();
		// peek leaves the intent queued, unlike getNextStartedActivity.
		Intent details = shadowOf(activity).peekNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.android.email", details.getDataString());
		// The guide toast appears later than the settings screen, and 400 ms of looper time is
		// enough for it. It uses another layout, hence the other id.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals("请在打开的页面中点击“停用”", toastText(R.id.lock_screen_clean_text));
	}

	@Test
	public void rootedUninstallPutsAppIntoRecycleBin() throws Exception {
		rooted(true);
		install("com.android.email", "电子邮件", 4096, 1000L, true);
		final View page = systemPage(startMain());
		final ExpandableListView list = (ExpandableListView) page.findViewById(R.id.ll_app_list);
		until(() -> rowOf(list, "电子邮件") != null);
		rowOf(list, "电子邮件").findViewById(R.id.cb_check).performClick();
		page.findViewById(R.id.btn_uninstall).performClick();
		assertEquals("是否将所选的1个软件放入回收站？", dialogText(R.id.dialog_uninstall_text_count));
		confirm();

		// The uninstall runs in the background, and the dialog's title changes when it ends.
		until(() -> "卸载完成".equals(dialogText(R.id.view_dialog_text_title)));
		assertEquals("电子邮件已卸载成功。", dialogText(R.id.dialog_uninstall_text_count));
		// A system app is disabled through pm rather than uninstalled.
		assertTrue(pmCalls().contains("disable com.android.email"));
		// The recycle bin entry is a SysAppUninstall row in DbHelper's database, looked up by
		// package name.
		SysAppUninstall recycled = DbHelper.getDbUtils(app).findFirst(
				Selector.from(SysAppUninstall.class).where("pkgName", "=", "com.android.email"));
		assertEquals("电子邮件", recycled.getLabel());
	}

	@Test
	public void selfAppWarningSelectKeepsTheRowAndCancelUnticksIt() throws Exception {
		rooted(true);
		install("com.android.email", "电子邮件", 4096, 1000L, true);
		final View page = systemPage(startMain());
		final ExpandableListView list = (ExpandableListView) page.findViewById(R.id.ll_app_list);
		until(() -> rowOf(list, "电子邮件") != null);
		AppInfo self = selfApp("安大师");
		AppSystemListAdapter adapter = (AppSystemListAdapter) list.getExpandableListAdapter();
		// The app itself is added straight into the adapter instead of being installed, and
		// notifyDataSetChanged draws its row.
		adapter.addItem(self);
		adapter.notifyDataSetChanged();
		until(() -> rowOf(list, "安大师") != null);
		CheckBox check = (CheckBox) rowOf(list, "安大师").findViewById(R.id.cb_check);
		check.performClick();
		// In this warning the cancel button is labelled 选择 and keeps the tick, with the bottom bar
		// shown.
		assertEquals("选择", dialogText(R.id.view_dialog_btn_cancel));
		dialog().findViewById(R.id.view_dialog_btn_cancel).performClick();
		assertTrue(check.isChecked());
		assertEquals(View.VISIBLE, page.findViewById(R.id.ll_bottom).getVisibility());

		// The first click unticks the row. The second ticks it again and opens the warning anew,
		// whose confirm button, labelled 取消, takes the tick away.
		check.performClick();
		check.performClick();
		assertEquals("取消", dialogText(R.id.view_dialog_btn_confirm));
		confirm();
		assertFalse(check.isChecked());
	}

	@Test
	public void sortPopupReordersSystemApps() throws Exception {
		rooted(true);
		install("com.example.sys.c", "Cc", 5000, 2000L, true);
		install("com.example.sys.a", "Aa", 1000, 1000L, true);
		install("com.example.sys.b", "Bb", 3000, 3000L, true);
		final View page = systemPage(startMain());
		final ExpandableListView list = (ExpandableListView) page.findViewById(R.id.ll_app_list);
		until(() -> labels(list).size() == 3);
		TextView order = (TextView) page.findViewById(R.id.tv_order);
		// sortsFollow from the base class gets the order view and a supplier of the current
		// labels, so it can reread them after each sort.
		sortsFollow(order, () -> labels(list).toString());
	}

	/** The system apps page, the one with the expandable list. */
	private static View systemPage(MainActivity activity) {
		ViewGroup pager = (ViewGroup) activity.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The user page's ll_app_list is not an ExpandableListView, so the type picks this
			// page; null is returned when the pager has not built it.
			if (pager.getChildAt(i).findViewById(R.id.ll_app_list) instanceof ExpandableListView) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	private static View rowOf(ViewGroup list, String label) {
		// Returns null rather than throwing, so until can poll it while the rows load.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_label);
			if (text != null && label.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static List<String> texts(ViewGroup list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View text = list.getChildAt(i).findViewById(id);
			// Children without the id, such as the other kind of row, are skipped.
			if (text != null) {
				texts.add(((TextView) text).getText().toString());
			}
		}
		return texts;
	}

	private static String toastText(int id) {
		// Throws a NullPointerException when no toast has been shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(id)).getText().toString();
	}
}
