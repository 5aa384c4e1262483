/*
 * Checks ad-SDK detection. dex() and apk() package the given class names as the classes.dex of an
 * APK. start() hands that APK to LogService with type 2. LogService matches the class names
 * against ad platform tags and stores the match as an AdBlock row. Removing the package makes
 * PackageChangedReceiver start LogService again, and that run deletes the row. The last test
 * checks that AdBlockUtil.getAdByTag matches a tag only as a class-name prefix.
 */
package com.mo8.andashi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.andashi.receiver.PackageChangedReceiver;
import com.mo8.andashi.rest.entites.AdBlock;
import com.mo8.andashi.utils.AdBlockUtil;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.appremove.DbHelper;
import com.mo8.appremove.DbHelperTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AdDetectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A minimal dex: header, string_ids, type_ids and class_defs naming the given classes. */
	static byte[] dex(String... classes) {
		// The header takes 0x70 bytes, and each class adds 4 (string_id) + 4 (type_id) + 32
		// (class_def) = 40 table bytes; for two classes the string data starts at 0x70 + 80 =
		// 0xC0.
		int n = classes.length, strings = 0x70 + n * 40, size = strings;
		byte[][] descriptors = new byte[n][];
		for (int i = 0; i < n; i++) {
			// Descriptors take the form Lcom/example/Foo; with slashes for dots.
			descriptors[i] = ("L" + classes[i].replace('.', '/') + ";").getBytes();
			// Each string item adds a one-byte length and a NUL; one byte holds the ULEB128 length
			// only below 128 characters.
			size += descriptors[i].length + 2;
		}
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		b.put("dex\n035\0".getBytes());
		// Offsets 0x20, 0x24 and 0x28 hold file size, header size and the little-endian tag.
		b.putInt(0x20, size).putInt(0x24, 0x70).putInt(0x28, 0x12345678);
		// The string_ids count and offset sit at 0x38/0x3C and the type_ids ones at 0x40/0x44,
		// with type_ids right after the n string_ids.
		b.putInt(0x38, n).putInt(0x3C, 0x70).putInt(0x40, n).putInt(0x44, 0x70 + n * 4);
		// The class_defs count and offset sit at 0x60/0x64, after the string_ids and type_ids
		// tables.
		b.putInt(0x60, n).putInt(0x64, 0x70 + n * 8);
		b.position(strings);
		for (int i = 0; i < n; i++) {
			// The string_id points at the data about to be written at the current position.
			b.putInt(0x70 + i * 4, b.position());
			// Type i names string i, and class_def i below names type i; its other fields stay
			// zero.
			b.putInt(0x70 + n * 4 + i * 4, i);
			b.putInt(0x70 + n * 8 + i * 32, i);
			b.put((byte) descriptors[i].length).put(descriptors[i]).put((byte) 0);
		}
		return b.array();
	}

	private String apk(String... classes) throws Exception {
		// TemporaryFolder.newFile throws if the file exists, so each test can call apk() once.
		File file = tmp.newFile("app.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("classes.dex"));
		zip.write(dex(classes));
		zip.close();
		return file.getPath();
	}

	private void start(String pkg, String apkPath, int type) {
		Intent intent = new Intent().putExtra("pkgName", pkg).putExtra("publicSourceDir", apkPath).putExtra("type", type);
		// Runs one start command with flags 0 and start id 1, so onStartCommand sees the extras.
		Robolectric.buildService(LogService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void typeTwoRecordsAdPlatformAndRemovalDeletesIt() throws Exception {
		DbHelperTest.resetDbStatics();
		Application app = RuntimeEnvironment.getApplication();
		DbUtils du = DbHelper.getDbUtils(app);
		// youmi is a seeded ad platform with the tag net.youmi.android
		String path = apk("com.example.game.Main", "net.youmi.android.AdView");

		start("com.example.game", path, 2);
		AdBlock row = du.findFirst(Selector.from(AdBlock.class).where("pkgName", "=", "com.example.game"));
		assertEquals("youmi", row.getAds());
		assertTrue(AppUtils.loadAppInfo(app, "com.example.game").isHaveAd());

		// The package is gone, so the receiver's lookup fails; it still starts LogService to delete the row.
		shadowOf(app).clearStartedServices();
		new PackageChangedReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
		// Robolectric only records startService, so the recorded intent is replayed through a real
		// service run here.
		Robolectric.buildService(LogService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		row = du.findFirst(Selector.from(AdBlock.class).where("pkgName", "=", "com.example.game"));
		assertNull(row);
	}

	@Test
	public void adByTagMatchesClassPrefixOnly() {
		List<Map<String, ArrayList<String>>> tags = Arrays.<Map<String, ArrayList<String>>>asList(
				Collections.singletonMap("DemoAds", new ArrayList<String>(Arrays.asList("com.demoads"))));
		// "a.B" matches nothing, and "com.demoads.x.View" starts with the tag.
		assertEquals("DemoAds", AdBlockUtil.getAdByTag(Arrays.asList("a.B", "com.demoads.x.View"), tags));
		// The tag appears inside this name but not at its start, so there is no match.
		assertNull(AdBlockUtil.getAdByTag(Arrays.asList("org.com.demoads.View"), tags));
	}
}
