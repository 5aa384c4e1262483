/*
 * Opens a second DbUtils database, temp123 in the cache directory, seeded from the bundled temp
 * asset, which DbHelper's upgrade reads from. getDbUtils copies the asset once and caches the
 * instance. deleteDbTempUtils closes it, deletes the file and resets the state, so the next call
 * copies the asset again.
 */
package com.mo8.appremove;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class DbTemp {

	private static DbUtils instance = null;
	private static File db_path;
	private static final String db_name = "temp123";
	private static final String db_file_name = "temp"; // assets目录下。
	private static boolean inited = false;
	public static synchronized DbUtils getDbUtils(final Context context) {

		if (instance != null) {
			return instance;
		}

		if (!inited) {
			db_path = context.getCacheDir();
			File dbfile = new File(db_path + "/" + db_name);
			// A file left from an earlier call that was not deleted is reused without copying.
			if (!dbfile.exists()) {
				BufferedInputStream in = null;
				BufferedOutputStream out = null;
				try {
					if (!db_path.exists()) {
						db_path.mkdirs();
					}

					in = new BufferedInputStream(context.getAssets().open(
							db_file_name));
					out = new BufferedOutputStream(new FileOutputStream(dbfile,
							false));
					byte[] buffer = new byte[4096];
					int len = 0;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.flush();
				} catch (Throwable e) {
					LogUtils.e(e.getMessage(), e);
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
			}
			inited = true;
		}

		// Opened at the same version 4 with an empty listener, so this copy is never migrated.
		instance = DbUtils.create(context, db_path.getPath(), db_name, 4,
				new DbUtils.DbUpgradeListener() {
					@Override
					public void onUpgrade(DbUtils db, int oldVersion,
							int newVersion) {

					}
				});
        instance.configAllowTransaction(true);
		return instance;

	}

    /**
     * Closes the open database and clears both flags so the next getDbUtils copies the asset
     * again. db_path comes from an earlier getDbUtils call.
     */
    public static synchronized void deleteDbTempUtils(){
        if (instance != null) {
            instance.close();
        }
        instance = null;
        inited = false;
        File dbfile = new File(db_path + "/" + db_name);
        if (dbfile.exists()) {
            dbfile.delete();
        }
    }
}
