/*
 * Tests the dialog that offers to clean residue left by an uninstalled app. The intent carries a
 * label, a size in bytes, residue paths and media paths. The text shows the label and the
 * formatted size. Confirming deletes the residue but keeps the media unless cb_media is ticked.
 * Deletion finishes after the click, so the tests poll the file system, and rm runs through the su
 * named by su.path.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mo8.andashi.utils.FormatUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DialogSearchAdviseActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File residue;
	/**
	 * media is the photos folder inside residue, so keeping media means the residue folder is only
	 * partly deleted.
	 */
	private File media;

	@Before
	public void setUp() throws Exception {
		// A rooted device: the su stand-in runs the rm.
		System.setProperty("su.path", new File("stubs/bin/su").getAbsolutePath());
		residue = tmp.newFolder("sdcard", "weather");
		new File(residue, "cache.dat").createNewFile();
		media = new File(residue, "photos");
		media.mkdir();
		new File(media, "a.jpg").createNewFile();
	}

	@After
	public void tearDown() {
		// Clearing the property keeps later test classes from inheriting this su path.
		System.clearProperty("su.path");
	}

	private DialogSearchAdviseActivity start() {
		ArrayList<String> path = new ArrayList<String>();
		path.add(residue.getAbsolutePath());
		ArrayList<String> mediaPaths = new ArrayList<String>();
		mediaPaths.add(media.getAbsolutePath());
		// The size is 1536 × 1024 = 1572864 bytes; the assertion formats it with FormatUtils
		// instead of a fixed string.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogSearchAdviseActivity.class)
				.putExtra("label", "天气").putExtra("size", 1536L * 1024)
				.putStringArrayListExtra("path", path).putStringArrayListExtra("media", mediaPaths);
		return Robolectric.buildActivity(DialogSearchAdviseActivity.class, intent).setup().get();
	}

	private static void waitFor(File file, boolean exists) throws Exception {
		// Polls every 50 ms until the file's existence matches, failing after 10 s.
		for (long end = System.currentTimeMillis() + 10000; file.exists() != exists; Thread.sleep(50)) {
			assertTrue("timed out on " + file, System.currentTimeMillis() < end);
		}
	}

	@Test
	public void confirmDeletesResidueButKeepsMedia() throws Exception {
		DialogSearchAdviseActivity activity = start();
		assertEquals("发现天气存在" + FormatUtils.formatFileSize(1536L * 1024) + "卸载残留文件,建议清理。",
				((TextView) activity.findViewById(R.id.tv_search)).getText().toString());

		activity.findViewById(R.id.dialog_uninstall_btn_confirm).performClick();
		// The test waits on cache.dat, not the folder, because the folder still holds the kept
		// photos.
		waitFor(new File(residue, "cache.dat"), false);
		assertTrue(new File(media, "a.jpg").exists());
		assertEquals("删除完成", ShadowToast.getTextOfLatestToast());
		// After the delete, the dialog shows its toast and finishes itself.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tickedBoxDeletesMediaToo() throws Exception {
		DialogSearchAdviseActivity activity = start();
		((CheckBox) activity.findViewById(R.id.cb_media)).setChecked(true);
		activity.findViewById(R.id.dialog_uninstall_btn_confirm).performClick();
		// With the box ticked, the whole residue folder goes, along with the media inside it.
		waitFor(residue, false);
		assertFalse(media.exists());
	}
}
