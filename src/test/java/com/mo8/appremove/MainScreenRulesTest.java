/*
 * Pins down the rules behind the main screen's actions: the result texts the uninstall progress
 * dialog ends on, how DelayActionHandler queues, drops and recovers actions on its worker thread,
 * and that the default comparators rank apps of one tier as equal. runActions builds a bare
 * activity, wraps the given actions in DialogViewHelper's progress view, and waits until the
 * progress bar is gone or the dialog closes. The Find, OtherFind, PreFind and Step helpers write
 * each phase they reach into a synchronized log, so the log's order shows which actions ran and in
 * what sequence.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.model.sort.DefaultComparator;
import com.mo8.andashi.model.sort.DefaultSystemComparator;
import com.mo8.andashi.utils.action.DelayAction;
import com.mo8.andashi.utils.action.DelayActionHandler;
import com.mo8.andashi.view.DialogUtils;
import com.mo8.appremove.actions.FindActionBase;
import com.mo8.appremove.actions.UninstallActionBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest extends MainScreenTestBase {

	@Test
	public void resultTextsForOneAndSeveralActionsAndFailures() throws Exception {
		rooted(true);
		// Sizes are in bytes: 2 * 1024 * 1024 appears as 2M in the single-action result text.
		runActions(ActionType.Uninstall, new Done("甲", 2 * 1024 * 1024, true));
		assertEquals("甲已卸载成功，释放空间2M。", dialogText(R.id.dialog_uninstall_text_count));

		// With two actions, only the successful one is counted and only its 1M is shown; the
		// failed 3M is left out.
		runActions(ActionType.Remove, new Done("甲", 1024 * 1024, true), new Done("乙", 3 * 1024 * 1024, false));
		assertEquals("成功删除1个软件。", dialogText(R.id.dialog_uninstall_text_count));
		assertEquals("1M", dialogText(R.id.dialog_uninstall_text_size));

		// A lone failure shows a failure message in Color.RED instead of a size.
		runActions(ActionType.Recycle, new Done("丙", 1024, false));
		TextView failed = (TextView) dialog().findViewById(R.id.dialog_uninstall_text_count);
		assertEquals("丙恢复失败", failed.getText().toString());
		assertEquals(Color.RED, failed.getCurrentTextColor());

		// Without root the system uninstaller answers; no result dialog follows.
		rooted(false);
		runActions(ActionType.Uninstall, new Done("丁", 1024, false));
		assertEquals("正在卸载", dialogText(R.id.view_dialog_text_title));
	}

	@Test
	public void repeatedFindActionOnlyTheLastRuns() throws Exception {
		final List<String> log = Collections.synchronizedList(new ArrayList<String>());
		// The expected log shows that "first" never ran once "second" was queued after it, while
		// OtherFind, a subclass of Find, still ran.
		DelayActionHandler handler = new DelayActionHandler();
		handler.addDelayAction(new Find(log, "first"));
		handler.addDelayAction(new Find(log, "second"));
		handler.addDelayAction(new OtherFind(log, "other"));
		// The four entries are the background and done lines of the two actions that run.
		until(() -> log.size() == 4);
		handler.stop();
		assertEquals(Arrays.asList("second", "done second", "other", "done other"), log);
	}

	@Test
	public void defaultSortsTreatAppsOfOneTierAsEqual() {
		AppInfo a = new AppInfo();
		AppInfo b = new AppInfo();
		// Two fresh AppInfo objects must compare as 0 on every call for the full 50 ms, whatever
		// the clock reads during each call.
		for (Comparator<AppInfo> order : Arrays.asList(new DefaultComparator(), new DefaultSystemComparator())) {
			// Long enough for the clock to tick between the two apps' orders.
			for (long end = System.currentTimeMillis() + 50; System.currentTimeMillis() < end;) {
				assertEquals(0, order.compare(a, b));
			}
		}
	}

	@Test
	public void preAndDoActionReachTheirOwnActionWhileTheMainThreadIsBusy() throws Exception {
		final List<String> log = Collections.synchronizedList(new ArrayList<String>());
		DelayActionHandler handler = new DelayActionHandler();
		handler.addDelayAction(new Step(log, "x"));
		handler.addDelayAction(new PreFind(log, "first"));
		handler.addDelayAction(new PreFind(log, "second"));
		// The main looper runs nothing until the worker is through all three.
		while (handler.actionCount() > 0) {
			Thread.sleep(10);
		}
		until(() -> log.size() == 7);
		handler.stop();
		// The worker logs x's and second's background work first; the looper then runs pre x, done
		// x, both pre calls and done second; "first" logs only its preAction, with no background
		// or done entry.
		assertEquals(Arrays.asList("x", "second", "pre x", "done x", "pre first", "pre second", "done second"), log);
	}

	@Test
	public void stopThenAddAndAFailedActionRunEachActionOnce() throws Exception {
		final List<String> log = Collections.synchronizedList(new ArrayList<String>());
		DelayActionHandler handler = new DelayActionHandler();
		// Stopped while an action is at work, and given a new one before that action ends.
		final CountDownLatch release = new CountDownLatch(1);
		handler.addDelayAction(new Step(log, "slow") {
			@Override
			public void doBackground() {
				super.doBackground();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		});
		// Waiting for the background entry makes sure stop lands while slow is still mid-work.
		until(() -> log.contains("slow"));
		handler.stop();
		handler.addDelayAction(new Step(log, "after"));
		// The pause leaves time for any second run of slow before it is released; the frequency
		// check below must still find exactly one.
		Thread.sleep(300);
		release.countDown();
		until(() -> log.contains("done after"));
		assertEquals(1, Collections.frequency(new ArrayList<String>(log), "slow"));

		// An action whose work throws is tried once (kept back 50 ms a try) and still finishes.
		final AtomicInteger tries = new AtomicInteger();
		handler.addDelayAction(new Step(log, "fails") {
			@Override
			public int getDelayTime() {
				return 50;
			}

			@Override
			public void doBackground() {
				tries.incrementAndGet();
				throw new IllegalStateException("no space");
			}
		});
		handler.addDelayAction(new Step(log, "next"));
		until(() -> log.contains("done next"));
		handler.stop();
		// tries stays at 1 even though doBackground threw, and the action's doAction still logs,
		// so the failure neither repeats nor blocks "next".
		assertEquals(1, tries.get());
		assertTrue(log.contains("done fails"));
	}

	/** Runs the actions through a progress dialog, as the pages do, until it gives way. */
	private void runActions(ActionType type, UninstallActionBase... actions) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogUtils progress = new DialogUtils(activity);
		progress.init(R.drawable.icon_actionbar, "正在卸载", new DialogViewHelper(activity)
				.getUninstallProgressContentView(progress, type, Arrays.asList(actions)), null);
		progress.show();
		// Either the dialog closes or the progress bar leaves its content; both end the wait, so
		// the later assertions read the latest dialog's final views.
		until(() -> !dialog().isShowing() || dialog().findViewById(R.id.pb_progress) == null);
	}

	/** An action whose outcome is given. */
	private static class Done extends UninstallActionBase {
		/**
		 * The outcome is fixed here and doBackground does nothing, with zero delay, so the dialog
		 * reaches its result at once; the package name is built from the size.
		 */
		Done(String label, long size, boolean success) {
			appInfo = new AppInfo();
			appInfo.setPkgName("com.example." + size);
			appInfo.setLabel(label);
			appInfo.setApkSize(size);
			this.success = success;
		}

		@Override
		public int getDelayTime() {
			return 0;
		}

		@Override
		public void doBackground() {
		}
	}

	/**
	 * Logs the bare name from its background work and "done name" from doAction, and leaves
	 * preAction to FindActionBase.
	 */
	private static class Find extends FindActionBase {
		final List<String> log;
		final String name;

		Find(List<String> log, String name) {
			this.log = log;
			this.name = name;
		}

		@Override
		public void doBackground() {
			log.add(name);
		}

		@Override
		public void doAction() {
			log.add("done " + name);
		}
	}

	/**
	 * Behaves exactly like Find but is a separate class, which the handler keeps apart from Find
	 * actions when it drops repeated ones.
	 */
	private static class OtherFind extends Find {
		OtherFind(List<String> log, String name) {
			super(log, name);
		}
	}

	/**
	 * Adds a "pre name" entry, so the log shows when each queued action's preAction runs relative
	 * to the others.
	 */
	private static class PreFind extends Find {
		PreFind(List<String> log, String name) {
			super(log, name);
		}

		@Override
		public void preAction() {
			log.add("pre " + name);
		}
	}

	/** A plain action that logs each of its steps. */
	private static class Step extends DelayAction {
		final List<String> log;
		final String name;

		Step(List<String> log, String name) {
			this.log = log;
			this.name = name;
		}

		/**
		 * Zero delay lets the worker take each Step at once, which keeps the tests' waits short.
		 */
		@Override
		public int getDelayTime() {
			return 0;
		}

		@Override
		public void preAction() {
			log.add("pre " + name);
		}

		@Override
		public void doBackground() {
			log.add(name);
		}

		@Override
		public void doAction() {
			log.add("done " + name);
		}
	}
}
