/*
 * Loads reference tables from a zip of CSV files into the local database, and pulls new feedback
 * replies from a web service. importData walks the zip and hands each entry whose name matches a
 * key of tableMap to its ImportData, which upserts the rows. syncFeedBack reads the newest stored
 * feedback and the saved user id and token. It then requests replies newer than that feedback,
 * stores them, and raises an unread counter in shared preferences. restoreNewFeedBackCount resets
 * that counter.
 */
package com.mo8.andashi.rest.svc;

import android.content.Context;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.mo8.andashi.rest.entites.FeedBack;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.appremove.DbHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataSyncSvc {

	/**
	 * Maps a zip entry name to the importer for its table. Names must match exactly, so an entry
	 * called "CoreApp.csv" or "data/CoreApp" is ignored. It is filled once in the static block and
	 * only read afterwards.
	 */
	private static final HashMap<String, ImportData> tableMap = new HashMap<String, ImportData>();
	
	static{
		tableMap.put("CoreApp", new ImportCoreApp());
		tableMap.put("PkgInfo", new ImportPkgInfo());
		tableMap.put("TrashFile", new ImportTrashFile());
		tableMap.put("AdTag", new ImportAdTag());
	}
	
	
	public interface FeedBackSyncFinished{
		void onGetNewReply(int count);
	}
	
	
	/**
	 * 支持导入的csv表（zip内条目名即表名）：
	 * 	CoreApp、PkgInfo、TrashFile、AdTag
	 * @param context
	 * @param zipFile
	 */
	public static void importData(Context context, File zipFile){
		ZipFile zf = null;
		ZipInputStream zin = null;
		try{
			// The archive is opened twice: the ZipInputStream lists the entries in order, and the
			// ZipFile supplies each entry's data through getInputStream.
			zf = new ZipFile(zipFile);
			InputStream in = new BufferedInputStream(new FileInputStream(zipFile));
			zin = new ZipInputStream(in);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				if(ze.isDirectory())
					continue;
				String tableName = ze.getName();
				// A null importer means the entry is not one of the four known tables, so it is
				// skipped.
				ImportData importData = tableMap.get(tableName);
				// getSize() is -1 when the streamed local header does not carry the size (it follows
				// the data); such entries are read, only empty ones are skipped.
				if(importData != null && ze.getSize() != 0) {
                    BufferedReader br = null;
                    try {
                        // The reader uses the platform default charset, and its first line is
                        // taken as the CSV header by every importer.
                        br = new BufferedReader(new InputStreamReader(zf.getInputStream(ze)));
                        importData.import2db(context, br);
                    } catch (Throwable e) {
                        // 单个表导入失败时跳过，继续导入其余表
                    } finally {
                        if( br != null )
                            br.close();
                    }
				}
			}
			zin.closeEntry();
		}catch (Throwable e){
			e.printStackTrace();
		}finally {
			try {
				if (zin != null)
					zin.close();
				if (zf != null)
					zf.close();
			} catch (Throwable e) {
			}
		}
	}
	
	public static void syncFeedBack(final Context context, final FeedBackSyncFinished onFeedBackSyncFinished){
		final DbUtils dbUtils = DbHelper.getDbUtils(context);
		FeedBack lastFeedBack = null;
		long userId;
		long token;
		try {
			// Sorting on "date" with desc = true puts the newest feedback first. Its timestamp
			// becomes the lower bound of the request, so only newer replies are fetched.
			lastFeedBack = dbUtils.findFirst(Selector.from(FeedBack.class).orderBy("date",true));
			userId = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getLong("User_ID", 0);
			token = SharedPrefreUtils.getLong(context, "token");
			if (userId == 0 || token <= 0)
				return;
		} catch (Throwable e1) {
			return;
		}
		
		// The stored timestamp is in milliseconds and is divided by 1000 for ctime. For example,
		// 1500000000123 ms becomes 1500000000. With no stored feedback, ctime is 1, which asks for
		// every reply.
		String url = String.format("http://guest.feedback-service.example/feedback/list?user_id=%s&app_id=%s&ver_id=%s&channel_id=%s&ctime=%s&token=%s",
			userId, 201, 8, 3003, lastFeedBack == null ? 1L : lastFeedBack.getUpdateTimeStamp() / 1000, token);
		// The 5000 passed here is a timeout in milliseconds for the request.
		HttpUtils httpUtils = new HttpUtils(5000);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(!TextUtils.isEmpty(responseInfo.result)) {
					List<FeedBack> feedBackList = new ArrayList<>();
					try {
						// The whole array is parsed before anything is saved. A malformed element
						// or a missing "content" or "ctime" key jumps to the catch, and the batch
						// is dropped with no rows written.
						JSONArray jsonArray = new JSONArray(responseInfo.result);
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							FeedBack feedBack = new FeedBack();
							feedBack.setReply(true);
							feedBack.setContent(obj.getString("content"));
							feedBack.setDate(obj.getString("ctime"));
							feedBackList.add(feedBack);
						}
						if(feedBackList.size() > 0) {
							dbUtils.saveAll(feedBackList);
							// Adds this batch to the unread count that FeedBackActivity clears.
							SharedPrefreUtils.putInt(context, "new_feed_back_count",
									SharedPrefreUtils.getInt(context, "new_feed_back_count", 0) + feedBackList.size());
							if(onFeedBackSyncFinished != null) {
								onFeedBackSyncFinished.onGetNewReply(feedBackList.size());
							}
						}
					} catch(Throwable error){
						error.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.print(msg);
			}
		});
	}
	
	/**
	 * Clears the unread count that syncFeedBack raises.
	 */
	public static void restoreNewFeedBackCount(Context context){
		SharedPrefreUtils.putInt(context, "new_feed_back_count", 0);
	}
}
