/*
 * Wraps the com.mo8.download DownloadManager as a process-wide singleton that turns its task
 * callbacks into DownloadEvent values, app broadcasts and Handler messages. A caller creates the
 * instance with createInstance and then starts work with download. The inner manager reports
 * progress and completion through the DownLoadCallback set in the constructor. Every path feeds
 * notifyDowloader, which acts only on FINISH events: it either stores the APK path for a later
 * silent install or opens the system installer. Every path also feeds updateUI, which posts to the
 * optional handlers H and H1, while silentInstallByUrl carries each URL's silent-install flag from
 * download to the finish callback.
 */
package com.mo8.andashi.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.mo8.andashi.model.AppInfo;
import com.mo8.download.DownLoadCallback;
import com.mo8.download.DownloadManager;
import com.mo8.download.DownloadTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class Mo8DownloadManager{
    
	/**
	 * Broadcast actions sent through the static context. BEGIN comes from download with the task
	 * URL as "url", FINISH from onFinish with the callback's strPath as "url", and CANCEL from
	 * deleteDownload with no extras.
	 */
	public static final String ACTION_DOWNLOAD_CHANGE_BEGIN = "com.mo8.appremove.action.download.change.begin";
	public static final String ACTION_DOWNLOAD_CHANGE_FINISH = "com.mo8.appremove.action.download.change.finish";
	public static final String ACTION_DOWNLOAD_CHANGE_CANCEL = "com.mo8.appremove.action.download.change.cancel";
	
    /**
     * Set once by the constructor and used for broadcasts, preferences and launching the
     * installer.
     */
    private static Context context;
    
    private static Mo8DownloadManager sInstance;
    
    /**
     * Maps a download URL to its silent-install flag. It is written by download, read in onFinish,
     * and removed on finish, in deleteDownload and in deleteDownloadFile.
     */
    public static Map<String, Boolean> silentInstallByUrl = new HashMap<String, Boolean>();
    
    /**
     * One download or install state handed to notifyDowloader; only mEventType, mFilePath,
     * mDownloadUrl, mPackageName and isSlientInstall are read there.
     */
    public static final class DownloadEvent {
        public int mEventType;
        public String mFilePath;
        public int mProgress;
        public String mDownloadUrl;
        public String mPackageName;
        public boolean isSlientInstall = false;
        public Button view;

        /**
         * Any JSONException is swallowed, so the returned object may hold only the keys put before
         * the failure.
         */
        public JSONObject getJsonObject() {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("package", mPackageName);
                jobj.put("filePath", mFilePath);
                jobj.put("url", mDownloadUrl);
                jobj.put("event", mEventType);
                jobj.put("progress", mProgress);
                jobj.put("isSlientInstall", isSlientInstall);
            } catch (JSONException e) {
            }
            return jobj;
        }
    };

    /**
     * These are event codes, not task statuses: download and queryDownloadEvent map task status 8
     * to FINISH (4), while event value 8 means NODOWNLOAD.
     */
    public static final class DownloadEventType {
        /**
         * 开始下载
         */
        public static final int START = 1;
        /**
         * 恢复下载
         */
        public static final int RESUME = 2;
        /**
         * 暂停
         */
        public static final int PAUSE = 3;
        /**
         * 下载完成
         */
        public static final int FINISH = 4;

        /**
         * 下载进行中
         */
        public static final int RUN = 5;

        /**
         * 安装完毕
         */
        public static final int INSTALL = 6;
        /**
         * 无下载
         */
        public static final int NODOWNLOAD = 8;
        /**
         * 已在下载队列中
         */
        public static final int DUPLICATE = 7;
    }

    /**
     * 处理下载事件，下载完成时安装或保存静默安装路径。
     * 
     * @param event
     */
    private void notifyDowloader(DownloadEvent event) {
        // Only FINISH events act; RUN, START, DUPLICATE and INSTALL events pass through with no
        // effect.
        if (event.mEventType == DownloadEventType.FINISH) {
            if (event.isSlientInstall) { // 保存路径，等待静默安装
                if (context != null) {
                	// Each finish overwrites the same preference key, so only the newest
                	// silent-install path is kept.
                	SharedPrefreUtils.putString(context, "slient_install_path", event.mFilePath);
                }
            } else {
                // The installer is opened only when the file parses as an APK; otherwise nothing
                // is launched.
                if (AppUtils.isValidApk(context, event.mFilePath)) { // 解析本地的apk文件是否可行
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(
                            Uri.parse("file://" + event.mFilePath), //
                            "application/vnd.android.package-archive");
                    // FLAG_ACTIVITY_NEW_TASK is required because the stored context may not be an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }

            // This runs in both branches, including for a FINISH event built by download when the
            // task was already complete.
            silentInstallByUrl.remove(event.mDownloadUrl);
            mDownloadManager.removeNotification(event.mPackageName);
        }
    }

    /**
     * Posts the task with what 0 to each registered handler. Each handler gets its own Message
     * because a Message can be sent only once.
     */
    private void updateUI(DownloadTask task) {
        if (H != null) {
            Message msg = H.obtainMessage();
            msg.obj = task;
            msg.sendToTarget();
        }
        if (H1 != null) {
            Message msg = H1.obtainMessage();
            msg.obj = task;
            msg.sendToTarget();
        }
    }

    /**
     * what 1 marks obj as an installed package name rather than a DownloadTask.
     */
    private void updateUI(String packageName) {
        if (H != null) {
            Message msg = H.obtainMessage();
            msg.obj = packageName;
            msg.what = 1;
            msg.sendToTarget();
        }
        if (H1 != null) {
            Message msg = H1.obtainMessage();
            msg.obj = packageName;
            msg.what = 1;
            msg.sendToTarget();
        }
    }

    public void setNotificationVisable(boolean isVisable) {
        mDownloadManager.setNotificationVisable(isVisable);
    }

    /**
     * Optional UI handlers; a null one is skipped, and both receive the same messages.
     */
    private Handler H;
    private Handler H1;

    public void setH(Handler h) {
        H = h;
    }
    
    public void setH1(Handler h1) {
    	H1 = h1;
    }

    private DownloadManager mDownloadManager;

    /**
     * Appends each entry as "&key=value" in the map's iteration order; for example, "u?a=1" with
     * {b=2} gives "u?a=1&b=2".
     */
    public static String mixUrl(String url, Map<String, String> mapUrl) {
        if (!mapUrl.isEmpty()) {
            Set<String> keys = mapUrl.keySet();
            for (String str : keys) {
                url = url + "&" + str + "=" + mapUrl.get(str);
            }
        }
        return url;
    }

    /**
     * Called once from createInstance; it wires the download callback and the package-added
     * receiver to this instance.
     */
    private Mo8DownloadManager(Context ctx) {
        mDownloadManager = DownloadManager.getInstance(ctx);
        context = ctx;
        mDownloadManager.setDownLoadCallback(new DownLoadCallback() {
            // 下载完成。
            @Override
            public void onFinish(long taskId, final String strPath) {
                // A task that is not found or has id -1 is ignored, so no broadcast, event or
                // analytics follows.
                DownloadTask task = mDownloadManager
                        .getDownloadedTaskInfo(taskId);
                if (task == null) {
                    return;
                }
                if (task != null) {
                    if (task.getId() == -1L) {
                        return;
                    }
                }
                
                Intent intent = new Intent(ACTION_DOWNLOAD_CHANGE_FINISH);
                intent.putExtra("url", strPath);
                context.sendBroadcast(intent);

                // notifyDowloader
                DownloadEvent event = new DownloadEvent();
                event.mDownloadUrl = strPath;
                event.mProgress = 100;
                event.mFilePath = task.getSavepath();
                event.mEventType = DownloadEventType.FINISH;
                event.mPackageName = task.getPackageName();

                // The flag that download recorded under this URL chooses between saving the path
                // and opening the installer; an unknown URL leaves it false.
                if (silentInstallByUrl.containsKey(strPath)) {
                    event.isSlientInstall = silentInstallByUrl.get(strPath);
                }
                notifyDowloader(event);

                if (task != null) {
                    if (task.getId() != -1L) {
                        updateUI(task);
                        // Analytics are logged only when the saved file parses into an AppInfo;
                        // the time is sent both as epoch milliseconds and as a formatted date.
                        AppInfo info = AppUtils.loadAppInfoFromApk(context,
                                task.getSavepath());
                        if (info != null) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("channel_id", "3003");
                            map.put("current_time",
                                    System.currentTimeMillis() + "");
                            map.put("app_name", info.getLabel());
                            map.put("package_name", task.getPackageName());
                            map.put("version_code", info.getVersionCode() + "");
                            map.put("version_name", info.getVersionName());
                            map.put("current_date",
                                    FormatUtils.formatDateSecond(System
                                            .currentTimeMillis()));
                            FlurryAgent.logEvent(
                                    "safetyinstalled_downloadcomplete", map);
                        }
                    }
                }
            }

            @Override
            public void onLoading(long taskId, String strPath, long totalSize,
                    long currentSize, long downloadSpeedKbits, int progress) {
                DownloadTask task = mDownloadManager
                        .getDownloadedTaskInfo(taskId);
                
                if (task == null || task.getId() == -1L) {
                    return;
                }

                // notifyDowloader
                DownloadEvent event = new DownloadEvent();
                event.mDownloadUrl = strPath;
                event.mProgress = progress;
                event.mFilePath = task.getSavepath();
                event.mEventType = DownloadEventType.RUN;
                event.mPackageName = task.getPackageName();
                notifyDowloader(event);

                if (task != null) {
                    if (task.getId() != -1L) {
                        // The speed is stored on the task before posting, so handlers can read it
                        // from msg.obj.
                        task.setSpeed(downloadSpeedKbits);
                        updateUI(task);
                    }
                }

            }

            @Override
            public void onFailure(long taskId, String strPath, String strMsg) {
                // Failures only repost the task to the handlers; no broadcast or event is
                // produced.
                super.onFailure(taskId, strPath, strMsg);

                DownloadTask task = mDownloadManager
                        .getDownloadedTaskInfo(taskId);

                if (task != null) {
                    if (task.getId() != -1L) {
                        updateUI(task);
                    }
                }
            }

            @Override
            public void onStart(long taskId, String strPath) {
                super.onStart(taskId, strPath);
                Log.e("", "Strar = " + strPath);

            }
        });

        BroadcastReceiver myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent data is a package: URI, so the scheme-specific part is the bare
                // package name; for example, package:com.example.app gives com.example.app.
                String packageName = intent.getData().getSchemeSpecificPart();
                DownloadEvent event = new DownloadEvent();
                event.mPackageName = packageName;
                Log.v("MyBroadcastReceiver", packageName);
                updateUI(packageName);
                event.mEventType = DownloadEventType.INSTALL;
                event.mProgress = 100;
                event.mDownloadUrl = "";
                event.mFilePath = "";
                // notifyDowloader ignores INSTALL events; the handlers learn of the install
                // through the what 1 message above.
                notifyDowloader(event);
            }
        };
        // Only ACTION_PACKAGE_ADDED intents with the package scheme match, which is what the
        // system sends when an app is installed.
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        ctx.registerReceiver(myReceiver, intentFilter);
    }

    /**
     * Only the first context is used; later calls return the existing instance.
     */
    public static Mo8DownloadManager createInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new Mo8DownloadManager(ctx);
        }
        return sInstance;
    }

    /**
     * Returns null until createInstance has run.
     */
    public static Mo8DownloadManager getInstance() {
        return sInstance;
    }

    /**
     * Only the inner DownloadManager gets the new context; the static context keeps the one from
     * construction.
     */
    public void setContext(Context context) {
        mDownloadManager.setContext(context);
    }

    public void download(String strDownloadUrl, String label,
            boolean isSlientInstall, String iconURL, String versionName,String strPkgName) {
        // Forwards to the full overload with progressStep -1.
        download(strDownloadUrl, strPkgName, label, -1, isSlientInstall,
                iconURL, versionName);
    }

    public void download(String strDownloadUrl, String label, boolean isSlientInstall) {
        // Forwards with an empty package name and no icon URL or version name.
        download(strDownloadUrl, "", label, -1, isSlientInstall, null, null);
    }

    public DownloadEvent queryDownloadEvent(String strDownloadUrl) {
        DownloadTask task = mDownloadManager
                .getDownloadedTaskInfo(strDownloadUrl);
        if (task == null) {
            // No task for this URL: status 9 reaches the "no download" branch below.
            task = new DownloadTask();
            task.setStatus(9);
        }
        DownloadEvent event = new DownloadEvent();
        event.mPackageName = task.getPackageName();
        event.mDownloadUrl = strDownloadUrl;
        event.mFilePath = task.getSavepath();

        // Statuses 0 to 2 map to RUN with the task's progress, and 8 maps to FINISH at 100. Any
        // other status, including the 9 set above, maps to NODOWNLOAD at 0.
        switch (task.getStatus()) {
        case 0:
        case 1:
        case 2:
            event.mEventType = DownloadEventType.RUN;
            event.mProgress = task.getProgress();
            break;
        case 8:// 下载完成
            event.mEventType = DownloadEventType.FINISH;
            event.mProgress = 100;
            break;
        default:
            event.mEventType = DownloadEventType.NODOWNLOAD;
            event.mProgress = 0;
            break;
        }
        return event;
    }

    public DownloadTask queryDownloadTask(String strDownloadUrl) {
        return mDownloadManager
                .getDownloadedTaskInfo(strDownloadUrl);
    }
    
    public boolean queryDownloadPackageName(String pkgName) {
    	return mDownloadManager.getDownloadedPackageNameInfo(pkgName);
    }
    
    public List<DownloadTask> queryAllDownloadTask() {
    	return mDownloadManager.getAllDownloadTask();
    }
    
    public int queryUnCompletedCount() {
    	return mDownloadManager.getUnCompletedCount();
    }

    /**
     * @param strDownloadUrl
     *            ,url
     * @param strPkgName
     *            ,包名
     * @param label
     *            ,应用名
     * @param progressStep
     *            ,进度步长
     */
    public void download(String strDownloadUrl, String strPkgName, String label,
            int progressStep, boolean isSlientInstall, String iconURL,
            String versionName) {
        // The flag is recorded before postTask, so it is present when onFinish looks it up by this
        // URL.
        silentInstallByUrl.put(strDownloadUrl, isSlientInstall);
        JSONObject jsonObj = new JSONObject();
        try {
            // The step travels to postTask inside a JSON object; a JSONException leaves the object
            // empty.
            jsonObj.put("step", progressStep);
        } catch (JSONException e) {
        }

        DownloadTask task = mDownloadManager.postTask(strDownloadUrl, label,
                strPkgName, jsonObj, iconURL, versionName);
        
        // An id of -1 from postTask falls back to the task stored under this URL, which may be
        // null.
        if (task.getId() == -1L) {
            task = mDownloadManager.getDownloadedTaskInfo(strDownloadUrl);
        }
        
        if (task != null) {
        	Intent intent = new Intent(ACTION_DOWNLOAD_CHANGE_BEGIN);
        	intent.putExtra("url", task.getUrl());
        	context.sendBroadcast(intent);
        	
            // notifyDowloader
            DownloadEvent event = new DownloadEvent();
            event.mPackageName = strPkgName;
            event.mDownloadUrl = strDownloadUrl;
            event.mFilePath = task.getSavepath();
            event.isSlientInstall = isSlientInstall;
            // A queued or running task (status 0 to 2) yields DUPLICATE, and a finished one (8)
            // yields FINISH so notifyDowloader installs or saves it at once. Anything else yields
            // START.
            switch (task.getStatus()) {
            case 0:
            case 1:
            case 2:
                // 如果已经在下载队列中,通知页面
                event.mEventType = DownloadEventType.DUPLICATE;
                event.mProgress = task.getProgress();
                break;
            case 8:// 下载完成
                // 已经下载完成,由notifyDowloader处理安装
                event.mEventType = DownloadEventType.FINISH;
                event.mProgress = 100;
                break;
            default:
                event.mEventType = DownloadEventType.START;
                event.mProgress = 0;
                break;
            }
            notifyDowloader(event);

            if (task != null) {
                if (task.getId() != -1L) {
                    updateUI(task);
                }
            }
        }
    }

    /**
     * A task must exist for the URL, because its id is read without a null check. The task is read
     * again after pausing so the handlers get its new status.
     */
    public void pauseDownload(String strDownloadUrl) {
        DownloadTask task = mDownloadManager
                .getDownloadedTaskInfo(strDownloadUrl);
        mDownloadManager.pauseTask(task.getId());
        task = mDownloadManager.getDownloadedTaskInfo(strDownloadUrl);
        updateUI(task);
    }
    
    public void pauseAll() {
    	mDownloadManager.pauseAllHandler();
    }
    
    /**
     * Continues the paused handlers first, then restarts tasks that were not complete.
     */
    public void resumeAll() {
    	mDownloadManager.continueAllHandler();
    	mDownloadManager.restartUnCompletedTask();
    }

    public void resumeDownload(String strDownloadUrl) {
        mDownloadManager.continueHandler(strDownloadUrl);
        DownloadTask task = mDownloadManager
                .getDownloadedTaskInfo(strDownloadUrl);
        updateUI(task);
    }

    /**
     * After deletion, a missing task is replaced by a placeholder with the URL and status 9, so
     * the handlers still get a message for that URL.
     */
    public void deleteDownload(String strDownloadUrl) {
        mDownloadManager.deleteHandler(strDownloadUrl);
        silentInstallByUrl.remove(strDownloadUrl);
        DownloadTask task = mDownloadManager.getDownloadedTaskInfo(strDownloadUrl);
        if (task == null) {
        	task = new DownloadTask();
        	task.setUrl(strDownloadUrl);
        	task.setStatus(9);
        }
        updateUI(task);
        
        Intent intent = new Intent(ACTION_DOWNLOAD_CHANGE_CANCEL);
        context.sendBroadcast(intent);
    }
    
    /**
     * Sets status 9 on the caller's own task object before posting it; that is the status
     * queryDownloadEvent treats as no download.
     */
    public void deleteDownloadFile(DownloadTask task, boolean isDeleteApkFile) {
    	mDownloadManager.deleteHandlerFile(task.getId(), task.getSavepath(), isDeleteApkFile);
        silentInstallByUrl.remove(task.getUrl());
        task.setStatus(9);
        updateUI(task);
    }
}
