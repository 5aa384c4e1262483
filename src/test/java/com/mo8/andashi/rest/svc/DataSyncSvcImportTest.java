/*
 * Builds a zip with one CSV entry per table name, runs DataSyncSvc.importData on it and checks how
 * each table's rows were merged into the database. Each entry's first line names the columns. Rows
 * are matched by path for TrashFile, by pkgName for CoreApp and PkgInfo, and by adplatform for
 * AdTag. put() writes stored entries whose sizes are known up front. The AdTag entry is deflated,
 * so its size is unknown while reading the stream, and the import must handle both kinds.
 */
package com.mo8.andashi.rest.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.andashi.rest.entites.AdTag;
import com.mo8.andashi.rest.entites.CoreApp;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.TrashFile;
import com.mo8.appremove.DbHelperTest;
import com.mo8.appremove.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DataSyncSvcImportTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		DbHelperTest.resetDbStatics();
		context = RuntimeEnvironment.getApplication();
	}

	/** A stored entry, whose local header carries its size. */
	private static void put(ZipOutputStream zip, String name, String csv) throws Exception {
		byte[] data = csv.getBytes("UTF-8");
		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry entry = new ZipEntry(name);
		// A STORED entry needs its size, compressed size and CRC set before putNextEntry, or
		// ZipOutputStream throws a ZipException.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCompressedSize(data.length);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	private static <T> T first(DbUtils du, Class<T> type, String column, String value) throws Exception {
		return du.findFirst(Selector.from(type).where(column, "=", value));
	}

	@Test
	public void importDataAppliesEachTableAndSkipsTheRestOfABadOne() throws Exception {
		File zipFile = new File(context.getCacheDir(), "data.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
		// The third row's type is not a number: the table stops there, the other tables go on.
		put(zip, "TrashFile", "label,pkgName,description,type,path\n"
				+ "weibo images,com.sina.weibo,cache,6,/sina/weibo\n"
				+ "flash cache,com.example.flashlight,cache,2,/flash/new\n"
				+ "bad,com.example.bad,cache,x,/bad\n"
				+ "after,com.example.after,cache,2,/after\n");
		// The settings row has empty description and serverId and is disabled. The core row's
		// serverId "abc" is unreadable and its enabled field is empty. The off row is new but
		// disabled.
		put(zip, "CoreApp", "pkgName,label,description,serverId,enabled\n"
				+ "com.android.phone,Phone,\"calls, and \"\"dialer\"\"\",101,1\n"
				+ "com.android.settings,Settings,,,0\n"
				+ "com.example.core,Core,new,abc,\n"
				+ "com.example.off,Off,new,7,0\n");
		// Unquoting """1""" leaves "1" with its quote marks, and the import must still read it as
		// the number 1.
		put(zip, "PkgInfo", "pkgName,label,suggestUninstall,suggestDisableAutoBoot,RiskLabel,SystemApp,deleteDescription\n"
				+ "com.tencent.mm,WeChat,\"\"\"1\"\"\",0,2,0,may go\n"
				+ "com.example.new,New,0,\"\"\"1\"\"\",high,1,new\n");
		// Deflated, as zip writers usually do it: the size follows the data, so the streamed entry reports -1.
		zip.putNextEntry(new ZipEntry("AdTag"));
		zip.write(("adplatform,tag,enabled\n"
				+ "admob,\"[\"\"com.google.ads\"\"]\",1\n"
				+ "youmi,,0\n"
				+ "inmobi,\"[\"\"com.inmobi\"\"]\",\n").getBytes("UTF-8"));
		zip.close();

		DataSyncSvc.importData(context, zipFile);
		DbUtils du = DbHelper.getDbUtils(context);

		// TrashFile: matched by path and updated, new rows carry their pkgName; nothing after the bad row.
		TrashFile weibo = first(du, TrashFile.class, "path", "/sina/weibo");
		// The type column 6 was read as MEDIA, and the label was replaced on the existing row.
		assertEquals(TrashFile.TrashType.MEDIA, weibo.getType());
		assertEquals("weibo images", weibo.getLabel());
		// Exactly one row, so the import did not save a duplicate.
		assertEquals(1, du.findAll(Selector.from(TrashFile.class).where("pkgName", "=", "com.example.flashlight")
				.and("path", "=", "/flash/new")).size());
		assertNull(first(du, TrashFile.class, "path", "/bad"));
		assertNull(first(du, TrashFile.class, "path", "/after"));

		// CoreApp: updated by pkgName, a disabled row deletes its match, new rows are saved even when disabled.
		CoreApp phone = first(du, CoreApp.class, "pkgName", "com.android.phone");
		assertEquals("Phone", phone.getLabel());
		// The quoted comma and the doubled quotes came through as one field.
		assertEquals("calls, and \"dialer\"", phone.getDescription());
		assertEquals(101, phone.getServerId());
		assertNull(first(du, CoreApp.class, "pkgName", "com.android.settings"));
		// The unreadable serverId "abc" becomes 0.
		assertEquals(0, first(du, CoreApp.class, "pkgName", "com.example.core").getServerId());
		assertNotNull(first(du, CoreApp.class, "pkgName", "com.example.off"));

		// PkgInfo: quoted numbers are read, an unreadable RiskLabel is stored as 0.
		PkgInfo mm = first(du, PkgInfo.class, "pkgName", "com.tencent.mm");
		assertEquals(1, mm.isSuggestUninstall());
		assertEquals(2, mm.getRiskLabel());
		assertEquals("may go", mm.getDeleteDescription());
		PkgInfo added = first(du, PkgInfo.class, "pkgName", "com.example.new");
		// A quoted "1" also reads as true for a boolean column.
		assertTrue(added.isSuggestDisableAutoBoot());
		// The RiskLabel text "high" is stored as 0.
		assertEquals(0, added.getRiskLabel());
		assertEquals(1, added.getSystemApp());

		// AdTag: updated by platform, a disabled row deletes, an empty enabled keeps the row.
		assertEquals("[\"com.google.ads\"]", first(du, AdTag.class, "adplatform", "admob").getTag());
		assertNull(first(du, AdTag.class, "adplatform", "youmi"));
		assertNotNull(first(du, AdTag.class, "adplatform", "inmobi"));
	}
}
