/*
 * Robolectric tests of custom list and text widgets, all built on a plain Activity. They cover the
 * slide adapter's rule of one open row and the pinned header that tracks the first visible group.
 * They also cover PushListView's load-more footer states, the end of the MemoryLinearLayout count
 * animation, and DotAnimationTextView's thread stopping with its screen. Widgets are driven by
 * clicks, selection or the activity lifecycle. The main looper is idled where layout or posted
 * work must run before an assertion.
 */
package com.mo8.andashi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mo8.appremove.R;
import com.mo8.appremove.adapter.Mo8AbsSlideListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

	/**
	 * JUnit makes a new test instance per method, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void slideAdapterKeepsOneRowOpen() {
		final List<View> taps = new ArrayList<View>();
		// Child 0 of a row serves as the toggle and child 1 as the detail, matching what row()
		// builds. expand_OnClick records each tap so the total can be counted.
		Mo8AbsSlideListAdapter adapter = new Mo8AbsSlideListAdapter() {
			public int getCount() { return 2; }
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) { return null; }
			public View getExpandToggleButton(View row) { return ((ViewGroup) row).getChildAt(0); }
			public View getExpandableView(View row) { return ((ViewGroup) row).getChildAt(1); }
			public void expand_OnClick(View view) { taps.add(view); }
		};
		View[] rows = { row(), row() };
		// Each row is registered with its position; the clicks below rely on this having hooked up
		// the toggle.
		adapter.enableFor(rows[0], 0);
		adapter.enableFor(rows[1], 1);

		adapter.getExpandToggleButton(rows[0]).performClick();
		// Opening row 1 while row 0 is open must close row 0, leaving only row 1's detail visible.
		adapter.getExpandToggleButton(rows[1]).performClick();
		assertEquals(1, adapter.getLastOpenPosition());
		assertEquals(View.GONE, adapter.getExpandableView(rows[0]).getVisibility());
		assertEquals(View.VISIBLE, adapter.getExpandableView(rows[1]).getVisibility());

		// Tapping the open row again closes it, and the last open position goes back to -1.
		adapter.getExpandToggleButton(rows[1]).performClick();
		assertEquals(-1, adapter.getLastOpenPosition());
		assertEquals(View.GONE, adapter.getExpandableView(rows[1]).getVisibility());
		// expand_OnClick runs on every tap, whether it opens or closes a row: three taps give 3.
		assertEquals(3, taps.size());
	}

	private View row() {
		LinearLayout row = new LinearLayout(activity);
		row.addView(new TextView(activity));
		View detail = new View(activity);
		// The detail starts hidden, as a closed row.
		detail.setVisibility(View.GONE);
		row.addView(detail);
		return row;
	}

	@Test
	public void pinnedHeaderFollowsFirstVisibleGroup() {
		PinnedHeaderExpandableListView list = new PinnedHeaderExpandableListView(activity);
		list.setAdapter(new BaseExpandableListAdapter() {
			public int getGroupCount() { return 2; }
			public int getChildrenCount(int g) { return 30; }
			public Object getGroup(int g) { return g; }
			public Object getChild(int g, int c) { return c; }
			public long getGroupId(int g) { return g; }
			public long getChildId(int g, int c) { return c; }
			public boolean hasStableIds() { return false; }
			public View getGroupView(int g, boolean expanded, View convertView, ViewGroup parent) { return text("group " + g); }
			public View getChildView(int g, int c, boolean last, View convertView, ViewGroup parent) { return text("child " + c); }
			public boolean isChildSelectable(int g, int c) { return true; }
		});
		final TextView header = new TextView(activity);
		header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		list.setOnHeaderUpdateListener(new PinnedHeaderExpandableListView.OnHeaderUpdateListener() {
			public View getPinnedHeader() { return header; }
			// The header text is written from the group position, so the test reads which group
			// the list treats as first visible.
			public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
				((TextView) headerView).setText("group " + firstVisibleGroupPos);
			}
		});
		activity.setContentView(list);
		list.expandGroup(0);
		list.expandGroup(1);
		// Idling runs the pending layout and scroll callbacks that update the header.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("group 0", header.getText().toString());

		// Selecting child 5 of group 1 scrolls group 1 to the top, so it becomes the first visible
		// group.
		list.setSelectedChild(1, 5, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("group 1", header.getText().toString());
	}

	private TextView text(String s) {
		TextView view = new TextView(activity);
		view.setText(s);
		// A fixed 60 px height makes scroll positions predictable: group 0 with its 30 children
		// takes 31 × 60 = 1860 px.
		view.setHeight(60);
		return view;
	}

	@Test
	public void loadMoreFooterStates() {
		PushListView list = new PushListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1));
		// The list wraps the adapter in a HeaderViewListAdapter. With an empty ArrayAdapter,
		// position 0 is the footer.
		View footer = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
		View content = footer.findViewById(R.id.xlistview_footer_content);
		TextView hint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		View progress = footer.findViewById(R.id.xlistview_footer_progressbar);
		final int[] loads = { 0 };

		// The page's own first request is the load in progress until the listener is set.
		list.setPullLoadEnableFirst(true);
		// Before any listener is set, the first load shows as in progress.
		assertEquals(View.VISIBLE, progress.getVisibility());
		list.setXListViewListener(new PushListView.IXListViewListener() {
			public void onLoadMore() { loads[0]++; }
		});
		// Stopping the load puts the footer back to its normal hint, ready for a click.
		list.stopLoadMore();
		assertEquals(activity.getString(R.string.xlistview_footer_hint_normal), hint.getText().toString());
		content.performClick();
		// The second click comes while the first load is still running and is ignored, so only one
		// load is counted.
		content.performClick();
		assertEquals(1, loads[0]);

		list.stopLoadFinish();
		// In the finished state a click starts no load.
		content.performClick();
		assertEquals(activity.getString(R.string.xlistview_footer_hint_finish), hint.getText().toString());
		assertEquals(1, loads[0]);

		list.stopLoadException();
		assertEquals(activity.getString(R.string.xlistview_footer_hint_exception), hint.getText().toString());
		// The exception state lets a click retry, which makes 2 loads.
		content.performClick();
		assertEquals(2, loads[0]);

		list.setPullLoadEnableFirst(true);
		// Now that a listener is set, enabling the first load calls onLoadMore at once, giving 3.
		assertEquals(3, loads[0]);
		list.setPullLoadEnable(false);
		// Disabling pull-load hides the footer content entirely.
		assertEquals(View.GONE, content.getVisibility());
	}

	@Test
	public void memoryAnimationToANearFigureEnds() throws Exception {
		MemoryLinearLayout memory = new MemoryLinearLayout(activity, null);
		// The static flag is set as if an animation were running; the loop below waits for the
		// animation to clear it.
		MemoryLinearLayout.isSetting = true;
		// 50 bytes from 0 is a step under one byte.
		memory.setTextAnimation(50);
		// Polling every 20 ms with a 5 s limit turns an animation that never ends into a failure
		// rather than a hang.
		long end = System.currentTimeMillis() + 5000;
		while (MemoryLinearLayout.isSetting) {
			assertTrue("animation never ends", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void dotThreadEndsWithItsScreen() throws Exception {
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		// Threads present before the view is created are recorded, so the new animation thread can
		// be found by difference.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		screen.get().setContentView(new DotAnimationTextView(screen.get()));
		Thread dots = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The thread is matched by the suffix of its nested class name.
			if (!before.contains(thread) && thread.getClass().getName().endsWith("DotAnimationTextView$AnimationThread")) {
				dots = thread;
			}
		}
		assertTrue(dots.isAlive());
		// Taking the screen through destroy must end the thread; join waits up to 2 s before the
		// check.
		screen.pause().stop().destroy();
		dots.join(2000);
		assertFalse(dots.isAlive());
	}
}
