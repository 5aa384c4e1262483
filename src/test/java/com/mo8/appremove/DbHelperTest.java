/*
 * Tests DbHelper's first open of its "temp" database in the files dir. With no file, the database
 * is seeded from an asset. With an older stored version, its tables are rebuilt through a DbTemp
 * copy, "temp123" in the cache dir, which is removed before getDbUtils returns. The two classes'
 * statics are cleared before each test so their setup runs again.
 */
package com.mo8.appremove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.andashi.rest.entites.AdTag;
import com.mo8.andashi.rest.entites.CoreApp;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.TrashFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	private Context context;

	/** DbHelper and DbTemp keep their DbUtils in statics; each test has new files and cache dirs. */
	public static void resetDbStatics() throws Exception {
		// The singleton goes to null and the inited flag to false, so the next getDbUtils redoes
		// the setup.
		FreshProcess.reset(DbHelper.class, "instance", "inited");
		FreshProcess.reset(DbTemp.class, "instance", "inited");
	}

	@Before
	public void setUp() throws Exception {
		// This must come before any getDbUtils call; otherwise an instance left from an earlier
		// test's database file would be returned.
		resetDbStatics();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstUseSeedsFromTheAsset() throws Exception {
		DbUtils du = DbHelper.getDbUtils(context);

		// The seeded file is named "temp" and lives in the files dir.
		assertTrue(new File(context.getFilesDir(), "temp").exists());
		assertNotNull(du.findFirst(Selector.from(CoreApp.class).where("pkgName", "=", "com.android.phone")));
		TrashFile media = du.findFirst(Selector.from(TrashFile.class).where("path", "=", "/tencent/MicroMsg/WeiXin"));
		// The stored type reads back as the MEDIA enum value.
		assertEquals(TrashFile.TrashType.MEDIA, media.getType());
		// The asset is at DbHelper's version, so no rebuild starts.
		assertFalse(new File(context.getCacheDir(), "temp123").exists());
	}

	@Test
	public void olderStoredVersionRebuildsTablesFromTheAsset() throws Exception {
		// An old database is written directly with SQLite before DbHelper ever opens it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), "temp"), null);
		old.execSQL("CREATE TABLE PkgInfo (pkgName TEXT, id INTEGER PRIMARY KEY AUTOINCREMENT)");
		old.execSQL("INSERT INTO PkgInfo (pkgName) VALUES (?)", new Object[] { "com.example.gone" });
		// Version 3 is what the test treats as older than DbHelper's version.
		old.setVersion(3);
		old.close();

		// The rebuild is done, and the DbTemp copy deleted, before the instance is returned.
		DbUtils du = DbHelper.getDbUtils(context);

		assertFalse(new File(context.getCacheDir(), "temp123").exists());
		// The old row does not survive; the rebuilt tables hold only the asset's rows.
		assertNull(du.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", "com.example.gone")));
		PkgInfo flashlight = du.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", "com.example.flashlight"));
		// The rebuilt PkgInfo rows keep the asset's risk label, here 2.
		assertEquals(2, flashlight.getRiskLabel());
		assertNotNull(du.findFirst(Selector.from(CoreApp.class).where("pkgName", "=", "com.android.settings")));
		assertNotNull(du.findFirst(Selector.from(AdTag.class).where("adplatform", "=", "admob")));
	}
}
