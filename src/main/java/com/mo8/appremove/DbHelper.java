/*
 * Provides the app's single DbUtils database, named temp, in the files directory. On the first
 * call it seeds that file by copying the bundled temp asset when no file exists, then opens it at
 * version 4. When the stored version is lower, the upgrade listener reads each table's rows from
 * DbTemp's copy of the asset, recreates the table and saves those rows. It then deletes DbTemp's
 * copy. The static block registers the TrashType column converter when the class loads, before any
 * database can be opened.
 */
package com.mo8.appremove;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;
import com.mo8.andashi.rest.entites.AdTag;
import com.mo8.andashi.rest.entites.CoreApp;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.SysAppUninstall;
import com.mo8.andashi.rest.entites.TrashFile;
import com.mo8.andashi.rest.entites.TrashTypeConverter;
import com.mo8.stat.AnLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class DbHelper {
    private static File db_path;
    private static final String db_name = "temp";
    /**
     * Cached after the first create; later calls return it without touching any files.
     */
    private static DbUtils instance;
    /**
     * Guards the asset copy; db_path is assigned only inside this branch, so the create call below
     * depends on the branch having run once.
     */
    private static boolean inited = false;

    public static synchronized DbUtils getDbUtils(final Context context) {
        if(instance!=null){
        	return instance;
		} 
    	
    	if (!inited) {
            db_path = context.getFilesDir();
            File dbfile = new File(db_path + "/temp");
            // Copies only when the file is absent, so an existing database is kept. A failed copy
            // is logged and its partial file deleted, and DbUtils.create still runs.
            if (!dbfile.exists()) {
                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                try {
                    if (!db_path.exists()) {
                        db_path.mkdirs();
                    }

                    in = new BufferedInputStream(context.getAssets().open("temp"));
                    out = new BufferedOutputStream(new FileOutputStream(dbfile, false));
                    byte[] buffer = new byte[4096];
                    int len = 0;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                } catch (Throwable e) {
                    LogUtils.e(e.getMessage(), e);
                    dbfile.delete();
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }
            inited = true;
        }

        // The upgrade listener compares this version 4 with the version stored in the existing
        // file; a lower stored version runs the table rebuild below.
        instance = DbUtils.create(context, db_path.getPath(), db_name, 4, new DbUtils.DbUpgradeListener(){
			@Override
			public void onUpgrade(final DbUtils db, int oldVersion, int newVersion) {
				if(newVersion>oldVersion){
					// rebuild the tables from the bundled temp database, before the instance is returned
					new Runnable() {
						public void run() {
							try{
								AnLog.e(DbHelper.class,"进入升级逻辑");
								AnLog.e(DbHelper.class,"基础列表修改开始");
								// Rows are read before each drop; if any read or save throws, the
								// catch skips the remaining tables, while tables already rebuilt
								// keep their new rows.
								List<PkgInfo> tempPkgInfo = DbTemp.getDbUtils(context).findAll(PkgInfo.class);
								db.dropTable(PkgInfo.class);
								db.createTableIfNotExist(PkgInfo.class);
								db.saveAll(tempPkgInfo);
								AnLog.e(DbHelper.class,"基础列表修改完毕");
								AnLog.e(DbHelper.class,"核心列表修改开始");
								List<CoreApp> tempCore = DbTemp.getDbUtils(context).findAll(CoreApp.class);
								db.dropTable(CoreApp.class);
								db.createTableIfNotExist(CoreApp.class);
								db.saveAll(tempCore);
								AnLog.e(DbHelper.class,"核心列表修改完毕");
								AnLog.e(DbHelper.class,"卸载残留修改开始");
								List<TrashFile> tempTrash = DbTemp.getDbUtils(context).findAll(TrashFile.class);
								db.dropTable(TrashFile.class);
								db.createTableIfNotExist(TrashFile.class);
								db.saveAll(tempTrash);
								AnLog.e(DbHelper.class,"卸载残留修改完毕");
								AnLog.e(DbHelper.class,"回收站列表修改开始");
								List<SysAppUninstall> tempSysAppUninstall = DbTemp.getDbUtils(context).findAll(SysAppUninstall.class);
								db.dropTable(SysAppUninstall.class);
								db.createTableIfNotExist(SysAppUninstall.class);
								db.saveAll(tempSysAppUninstall);
								AnLog.e(DbHelper.class,"回收站列表修改完毕");
								AnLog.e(DbHelper.class,"广告特征码开始");
								List<AdTag> tempAdTag = DbTemp.getDbUtils(context).findAll(AdTag.class);
								db.dropTable(AdTag.class);
								db.createTableIfNotExist(AdTag.class);
								db.saveAll(tempAdTag);
								AnLog.e(DbHelper.class,"广告特征码完毕");
							}catch(Throwable e){
								e.printStackTrace();
								AnLog.e(DbHelper.class,"有异常抛出");
							}finally{
								// Runs whether or not the rebuild succeeded, so DbTemp's copy is
								// removed and the next DbTemp call copies the asset again.
								DbTemp.deleteDbTempUtils();
								AnLog.e(DbHelper.class,"finally");
							}
							AnLog.e(DbHelper.class,"数据库升级完毕");
						}
					}.run();
				}
			}});
        // Applies to the cached instance, so every caller gets transaction support.
        instance.configAllowTransaction(true);
        return instance;
    }

    static {
        ColumnConverterFactory.registerColumnConverter(TrashFile.TrashType.class, new TrashTypeConverter());
    }
    
}
