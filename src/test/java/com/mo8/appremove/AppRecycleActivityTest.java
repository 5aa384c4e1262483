/*
 * Tests the recycle-bin screen. When rooted, its rows come from SysAppUninstall records in
 * DbHelper's database. Restoring or deleting a row for good goes through a confirm dialog, ends
 * with a result dialog, removes the row and records a pm command. A batch delete of ticked rows
 * hides the bottom bar until a new row is ticked. When not rooted, the list instead shows system
 * apps the user has disabled.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mo8.andashi.rest.entites.SysAppUninstall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppRecycleActivityTest extends MainScreenTestBase {

	@Test
	public void rootedBinListsRestoresAndDeletesForever() throws Exception {
		rooted(true);
		// Records are saved before any screen starts, so the first load sees both.
		recycled("com.example.bin.keep", "留下");
		recycled("com.example.bin.gone", "删掉");
		MainActivity main = startMain();
		// The recorded intent from ll_recycle is reused below to build AppRecycleActivity as the
		// main screen would open it.
		main.findViewById(R.id.ll_recycle).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(AppRecycleActivity.class.getName(), open.getComponent().getClassName());

		AppRecycleActivity activity = Robolectric.buildActivity(AppRecycleActivity.class, open).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.ll_app_list);
		// Rows appear after the click returns, so the test waits until both are laid out.
		until(() -> list.getChildCount() == 2);
		TextView count = (TextView) activity.findViewById(R.id.tv_recycle_count_text);
		assertEquals("回收站中共有2个软件", count.getText().toString());

		row(list, "留下").findViewById(R.id.btn_recycle).performClick();
		assertEquals("是否恢复留下 ？", dialogText(R.id.dialog_uninstall_text_count));
		confirm();
		// The restore ends after the click, so the test waits for the result dialog's title.
		until(() -> "恢复完成".equals(dialogText(R.id.view_dialog_text_title)));
		assertEquals("留下已恢复。", dialogText(R.id.dialog_uninstall_text_count));
		// A restore enables the package again.
		assertTrue(pmCalls().contains("enable com.example.bin.keep"));
		// The restored app leaves the list, so only the other label remains.
		assertEquals("[删掉]", labels(list).toString());

		row(list, "删掉").findViewById(R.id.btn_uninstall).performClick();
		confirm();
		until(() -> "删除完成".equals(dialogText(R.id.view_dialog_text_title)));
		assertEquals("删掉已彻底删除。", dialogText(R.id.dialog_uninstall_text_count));
		assertTrue(pmCalls().contains("uninstall com.example.bin.gone"));
		// With the last row deleted, the adapter is empty and the empty message shows. Both
		// records are gone from the database: one was restored, the other deleted.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_null_msg).getVisibility());
		assertEquals(0, DbHelper.getDbUtils(app).findAll(SysAppUninstall.class).size());
	}

	@Test
	public void barComesBackForANewSelectionAfterABatchDelete() throws Exception {
		rooted(true);
		recycled("com.example.bin.a", "甲");
		recycled("com.example.bin.b", "乙");
		recycled("com.example.bin.c", "丙");
		AppRecycleActivity activity = Robolectric.buildActivity(AppRecycleActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.ll_app_list);
		until(() -> list.getChildCount() == 3);
		row(list, "乙").findViewById(R.id.cb_check).performClick();
		row(list, "丙").findViewById(R.id.cb_check).performClick();
		View bar = activity.findViewById(R.id.ll_bottom);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.findViewById(R.id.btn_uninstall).performClick();
		confirm();
		// The bar hides as soon as the delete is confirmed, before the delete finishes.
		assertEquals(View.GONE, bar.getVisibility());
		until(() -> "删除完成".equals(dialogText(R.id.view_dialog_text_title)));
		assertEquals("[甲]", labels(list).toString());

		row(list, "甲").findViewById(R.id.cb_check).performClick();
		// A new tick after a batch delete must show the bar again.
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void unrootedBinListsUserDisabledSystemApps() throws Exception {
		rooted(false);
		install("com.example.bin.off", "已停用", 4096, 1000L, true);
		install("com.example.bin.on", "在用", 4096, 1000L, true);
		// Only one package is disabled; the enabled one must stay out of the list.
		app.getPackageManager().setApplicationEnabledSetting("com.example.bin.off",
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
		AppRecycleActivity activity = Robolectric.buildActivity(AppRecycleActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.ll_app_list);
		until(() -> list.getChildCount() == 1);
		assertEquals("[已停用]", labels(list).toString());
		// In the unrooted list each row offers a turn-on button.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btn_turn_on).getVisibility());
	}

	/** A recycle-bin row as UninstallSystemAppAction saves it. */
	private void recycled(String pkg, String label) throws Exception {
		SysAppUninstall row = new SysAppUninstall();
		row.setPkgName(pkg);
		row.setLabel(label);
		// The apk path points into the cache dir; no file is created there.
		row.setFilePath(new File(app.getCacheDir(), pkg + ".apk").getPath());
		DbHelper.getDbUtils(app).save(row);
	}

	private static View row(ListView list, String label) {
		// A missing label gives index -1, and ViewGroup.getChildAt returns null for it.
		return list.getChildAt(labels(list).indexOf(label));
	}
}
