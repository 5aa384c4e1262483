/*
 * Singleton owning the task list, loaded once from the database, and a map of live workers keyed
 * by task id; a task runs only while it has a worker. Public methods lock the manager and move
 * tasks between statuses: start queues a Worker on a pool of MAX_RUNNING threads, and stop flags
 * it. Workers take the same lock to change status, and write file bytes under their own lock, so
 * once stopped they write no more. Progress and end events are posted to the main thread.
 */
package com.mo8.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.mo8.appremove.DbHelper;
import com.mo8.appremove.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Downloads files over HTTP on worker threads into the app's download folder, keeps the tasks in
 * the database and reports to the callback on the main thread. A paused or failed task resumes
 * from the bytes already in its file.
 */
public class DownloadManager {
	private static final String TAG = "DownloadManager";
	/**
	 * These codes are stored in the status column, so saved rows depend on their values.
	 */
	private static final int WAITING = 0;
	private static final int DOWNLOADING = 1;
	private static final int PAUSED = 2;
	private static final int FAILED_CONNECT = 5;
	private static final int FAILED_TRANSFER = 6;
	private static final int FINISHED = 8;
	/**
	 * Sizes the thread pool. A fourth task waits in the executor queue with status WAITING.
	 */
	private static final int MAX_RUNNING = 3;
	/**
	 * Milliseconds, used for both connecting and reading.
	 */
	private static final int TIMEOUT = 15000;
	private static final String CHANNEL = "download";

	private static DownloadManager instance;

	private Context context;
	private DownLoadCallback callback = new DownLoadCallback();
	private final List<DownloadTask> tasks = new ArrayList<DownloadTask>();
	/**
	 * Holds only tasks with a queued or running worker. start and stop keep it in step, and finish
	 * and fail remove their own entry so the task can start again.
	 */
	private final Map<Long, Worker> workers = new HashMap<Long, Worker>();
	private final ExecutorService executor = Executors.newFixedThreadPool(MAX_RUNNING);
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Read on the main thread inside posted progress reports.
	 */
	private boolean notificationVisable;

	private DownloadManager(Context context) {
		this.context = context;
		try {
			// Loaded tasks keep their saved status, so some may read WAITING or DOWNLOADING with
			// no worker until restartUnCompletedTask runs.
			List<DownloadTask> saved = db().findAll(DownloadTask.class);
			tasks.addAll(saved);
		} catch (DbException e) {
			Log.e(TAG, "load tasks", e);
		}
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			// The first context passed is kept for the database, files and notifications;
			// setContext replaces it.
			instance = new DownloadManager(context);
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setDownLoadCallback(DownLoadCallback callback) {
		this.callback = callback;
	}

	/**
	 * Queues a download of url. A url already known gives a task with id -1; the known task is
	 * started again only when it finished and its file is gone. Nothing in extra is read here.
	 */
	public synchronized DownloadTask postTask(String url, String label, String pkgName,
			JSONObject extra, String iconURL, String versionName) {
		// Tasks are matched by url, so a second post of the same url never makes a second row.
		DownloadTask known = getDownloadedTaskInfo(url);
		if (known != null) {
			// Only a finished task whose file was removed runs again. A paused or failed duplicate
			// is left as it is.
			if (known.status == FINISHED && !new File(known.savepath).exists()) {
				start(known);
			}
			DownloadTask duplicate = new DownloadTask();
			// The id of -1 tells the caller the url was already known.
			duplicate.id = -1L;
			return duplicate;
		}
		DownloadTask task = new DownloadTask();
		task.url = url;
		task.label = label;
		task.packageName = pkgName;
		task.iconURL = iconURL;
		task.versionName = versionName;
		task.status = WAITING;
		try {
			db().save(task);
			// The file name needs the id that save gives, so the savepath column is written in a
			// second step.
			task.savepath = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
					task.id + ".apk").getPath();
			db().update(task, "savepath");
		} catch (DbException e) {
			Log.e(TAG, "save task", e);
		}
		tasks.add(task);
		start(task);
		return task;
	}

	public synchronized DownloadTask getDownloadedTaskInfo(long id) {
		for (DownloadTask task : tasks) {
			if (task.id == id) {
				return task;
			}
		}
		return null;
	}

	public synchronized DownloadTask getDownloadedTaskInfo(String url) {
		for (DownloadTask task : tasks) {
			if (task.url.equals(url)) {
				return task;
			}
		}
		return null;
	}

	public synchronized boolean getDownloadedPackageNameInfo(String pkgName) {
		for (DownloadTask task : tasks) {
			if (pkgName.equals(task.packageName)) {
				return true;
			}
		}
		return false;
	}

	public synchronized List<DownloadTask> getAllDownloadTask() {
		// A copy, so callers can iterate without the lock. The task objects in it are live, and
		// workers keep changing their fields.
		return new ArrayList<DownloadTask>(tasks);
	}

	public synchronized int getUnCompletedCount() {
		int count = 0;
		for (DownloadTask task : tasks) {
			if (task.status != FINISHED) {
				count++;
			}
		}
		return count;
	}

	public synchronized void pauseTask(long id) {
		DownloadTask task = getDownloadedTaskInfo(id);
		// Only waiting or downloading tasks pause; paused, failed and finished ones are left
		// unchanged.
		if (task == null || (task.status != WAITING && task.status != DOWNLOADING)) {
			return;
		}
		// The manager lock is held, so a worker cannot finish or fail in between. Its later finish
		// or fail sees stopped and leaves PAUSED in place.
		stop(task);
		task.status = PAUSED;
		save(task);
		cancelNotification(task);
	}

	public synchronized void pauseAllHandler() {
		for (DownloadTask task : tasks) {
			pauseTask(task.id);
		}
	}

	/**
	 * Resumes every paused task.
	 */
	public synchronized void continueAllHandler() {
		for (DownloadTask task : tasks) {
			if (task.status == PAUSED) {
				start(task);
			}
		}
	}

	/**
	 * Starts again the tasks left waiting or downloading when the app last stopped.
	 */
	public synchronized void restartUnCompletedTask() {
		for (DownloadTask task : tasks) {
			// Tasks already queued in this session are skipped, so a second call queues nothing.
			if ((task.status == WAITING || task.status == DOWNLOADING) && !workers.containsKey(task.id)) {
				start(task);
			}
		}
	}

	/**
	 * Resumes a paused or failed task.
	 */
	public synchronized void continueHandler(String url) {
		DownloadTask task = getDownloadedTaskInfo(url);
		if (task != null && (task.status == PAUSED || task.status == FAILED_CONNECT
				|| task.status == FAILED_TRANSFER)) {
			start(task);
		}
	}

	/**
	 * Removes the task; the file goes too unless it is finished.
	 */
	public synchronized void deleteHandler(String url) {
		DownloadTask task = getDownloadedTaskInfo(url);
		if (task != null) {
			// A finished download's file stays; anything else loses its partial file.
			deleteHandlerFile(task.id, task.savepath, task.status != FINISHED);
		}
	}

	public synchronized void deleteHandlerFile(long id, String path, boolean deleteApk) {
		DownloadTask task = getDownloadedTaskInfo(id);
		if (task != null) {
			stop(task);
			tasks.remove(task);
			cancelNotification(task);
			try {
				db().delete(task);
			} catch (DbException e) {
				Log.e(TAG, "delete task", e);
			}
		}
		// The path comes in separately, so the file can be removed even when no task has that id.
		if (deleteApk && path != null) {
			new File(path).delete();
		}
	}

	public synchronized void setNotificationVisable(boolean visable) {
		notificationVisable = visable;
		// Turning notifications off cancels those shown. Turning them on shows them from the next
		// progress report.
		if (!visable) {
			for (DownloadTask task : tasks) {
				cancelNotification(task);
			}
		}
	}

	public synchronized void removeNotification(String pkgName) {
		for (DownloadTask task : tasks) {
			if (pkgName != null && pkgName.equals(task.packageName)) {
				cancelNotification(task);
			}
		}
	}

	private DbUtils db() {
		return DbHelper.getDbUtils(context);
	}

	private void save(DownloadTask task) {
		try {
			db().update(task);
		} catch (DbException e) {
			Log.e(TAG, "update task", e);
		}
	}

	private void start(DownloadTask task) {
		// A task with a live worker is left alone, so repeated resume calls queue only one worker.
		if (workers.containsKey(task.id)) {
			return;
		}
		if (task.status == FINISHED) {
			// A finished task restarts only after its file is gone, so progress goes back to 0
			// with it.
			task.progress = 0;
		}
		task.status = WAITING;
		// WAITING is saved before queueing, so if the app dies first, restartUnCompletedTask picks
		// the task up.
		save(task);
		Worker worker = new Worker(task);
		workers.put(task.id, worker);
		executor.execute(worker);
	}

	private void stop(DownloadTask task) {
		Worker worker = workers.remove(task.id);
		if (worker != null) {
			// Taking the worker's lock waits out any write in progress, so once stop returns no
			// more bytes reach the file.
			synchronized (worker) {
				worker.stopped = true;
			}
		}
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void cancelNotification(DownloadTask task) {
		// The task id cast to int is the notification id, the same one showNotification uses.
		notificationManager().cancel((int) task.id);
	}

	private void showNotification(DownloadTask task) {
		NotificationManager manager = notificationManager();
		Notification.Builder builder;
		// Notification channels are required from Android O. Creating the channel on every call is
		// allowed, and an existing one is kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "下载",
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.icon).setContentTitle(task.label)
				.setContentText(task.progress + "%").setProgress(100, task.progress, false)
				.setOngoing(true);
		manager.notify((int) task.id, builder.build());
	}

	/**
	 * Runs on the main thread, in the order posted.
	 */
	private void post(Runnable runnable) {
		handler.post(runnable);
	}

	/**
	 * Fetches one task's url into its file, asking only for the bytes after those already there.
	 */
	private class Worker implements Runnable {
		private final DownloadTask task;
		volatile boolean stopped;

		Worker(DownloadTask task) {
			this.task = task;
		}

		public void run() {
			// Checked under the manager lock, so a pause between queueing and running leaves the
			// task PAUSED instead of DOWNLOADING.
			synchronized (DownloadManager.this) {
				if (stopped) {
					return;
				}
				task.status = DOWNLOADING;
				save(task);
			}
			post(new Runnable() {
				public void run() {
					callback.onStart(task.id, task.url);
				}
			});
			File file = new File(task.savepath);
			// The bytes already on disk set the resume point; a file that does not exist gives 0.
			long current = file.length();
			HttpURLConnection connection = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				try {
					connection = (HttpURLConnection) new URL(task.url).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					if (current > 0) {
						// With 300000 bytes on disk this asks for "bytes=300000-".
						connection.setRequestProperty("Range", "bytes=" + current + "-");
					}
					int code = connection.getResponseCode();
					// A 416 for a file already at its full recorded size means nothing is left to
					// fetch, so the task counts as finished.
					if (code == 416 && current > 0 && current == task.totalSize) {
						finish();
						return;
					}
					if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
						fail(FAILED_CONNECT, "HTTP " + code);
						return;
					}
					// A 200 means the server ignored Range, so the file is rewritten from the
					// start instead of appended to.
					if (code == HttpURLConnection.HTTP_OK) {
						// The whole file comes again.
						current = 0;
					}
					// 300000 bytes on disk plus a 206 reply of 700000 bytes gives 1000000.
					task.totalSize = current + connection.getContentLength();
					in = connection.getInputStream();
					file.getParentFile().mkdirs();
					// Under the lock stop() takes, so a deleted task's file is not made again.
					synchronized (this) {
						if (stopped) {
							return;
						}
						// Appends when resuming and truncates when starting over.
						out = new FileOutputStream(file, current > 0);
					}
				} catch (IOException e) {
					fail(FAILED_CONNECT, String.valueOf(e));
					return;
				}
				byte[] buffer = new byte[8192];
				long lastTime = System.currentTimeMillis();
				long lastSize = current;
				int len;
				while ((len = in.read(buffer)) != -1) {
					// stop() takes this lock, so no write follows a pause.
					synchronized (this) {
						if (stopped) {
							return;
						}
						out.write(buffer, 0, len);
					}
					current += len;
					// 250000 of 1000000 bytes gives 25.
					int progress = task.totalSize > 0 ? (int) (current * 100 / task.totalSize) : 0;
					// Reports only when the whole percent changes, so a run sends at most about a
					// hundred.
					if (progress != task.progress) {
						long now = System.currentTimeMillis();
						// Bytes since the last report times 1000 over 1024, divided by the
						// milliseconds, gives KB/s: 512000 bytes in 1000 ms gives 500. If the
						// clock has not advanced, the previous speed is kept to avoid dividing by
						// zero.
						long speed = now > lastTime ? (current - lastSize) * 1000 / 1024 / (now - lastTime) : task.speed;
						lastTime = now;
						lastSize = current;
						loading(current, speed, progress);
					}
				}
				// Closed before finish, so the bytes are flushed before FINISHED is saved. The
				// second close in finally does nothing harmful.
				out.close();
				finish();
			} catch (IOException e) {
				fail(FAILED_TRANSFER, String.valueOf(e));
			} finally {
				close(in);
				close(out);
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		private void loading(final long current, final long speed, final int progress) {
			// Set on the worker thread and read by the main thread through the task.
			task.progress = progress;
			task.speed = speed;
			post(new Runnable() {
				public void run() {
					// A pause after the post drops the report, so a cancelled notification is not
					// shown again.
					if (stopped) {
						return;
					}
					if (notificationVisable) {
						showNotification(task);
					}
					callback.onLoading(task.id, task.url, task.totalSize, current, speed, progress);
				}
			});
		}

		private void finish() {
			synchronized (DownloadManager.this) {
				// A pause or delete has already set the task's state, so it is not overwritten
				// here.
				if (stopped) {
					return;
				}
				workers.remove(task.id);
				task.status = FINISHED;
				task.progress = 100;
				save(task);
			}
			post(new Runnable() {
				public void run() {
					callback.onFinish(task.id, task.url);
				}
			});
		}

		private void fail(int status, final String msg) {
			synchronized (DownloadManager.this) {
				if (stopped) {
					return;
				}
				workers.remove(task.id);
				// FAILED_CONNECT or FAILED_TRANSFER; continueHandler resumes both kinds.
				task.status = status;
				save(task);
				cancelNotification(task);
			}
			post(new Runnable() {
				public void run() {
					callback.onFailure(task.id, task.url, msg);
				}
			});
		}

		private void close(java.io.Closeable closeable) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
