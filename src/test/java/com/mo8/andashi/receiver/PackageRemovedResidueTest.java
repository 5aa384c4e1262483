/*
 * Checks that removing a package whose leftover directory is recorded in the seeded database
 * starts the cleanup dialog with that residue's size, label and directory. The test resets the
 * database statics, marks external storage as mounted, writes one file under the recorded
 * directory, delivers the removal broadcast straight to the receiver and drains the main looper
 * before reading the started activity.
 */
package com.mo8.andashi.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.mo8.appremove.DbHelperTest;
import com.mo8.appremove.DialogSearchAdviseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PackageRemovedResidueTest {

	@Test
	public void removalWithRecordedTrashOpensCleanupWithItsSize() throws Exception {
		DbHelperTest.resetDbStatics();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The seeded database records /sina/weibo as com.sina.weibo's residue.
		File trash = new File(Environment.getExternalStorageDirectory(), "sina/weibo/cache.bin");
		trash.getParentFile().mkdirs();
		// Only the length matters here: these 3000 bytes are the whole residue, so they become the
		// expected size extra.
		Files.write(trash.toPath(), new byte[3000]);

		new PackageChangedReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.sina.weibo")));
		// Drains the main looper so anything the receiver posted there runs before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent cleanup = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogSearchAdviseActivity.class.getName(), cleanup.getComponent().getClassName());
		assertEquals(3000L, cleanup.getLongExtra("size", 0));
		assertEquals("微博", cleanup.getStringExtra("label"));
		// The path extra is the recorded directory, not the file written inside it.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "sina/weibo").getPath(),
				cleanup.getStringArrayListExtra("path").get(0));
	}
}
