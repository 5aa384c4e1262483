// Stand-in for xUtils 2 (com.lidroid.xutils), written from this app's calls.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.download.DefaultDownloader;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows images in ImageViews: bytes come from the downloader on a background thread, are decoded
 * there and set on the main thread. Decoded images are kept in memory until they expire.
 */
public class BitmapUtils {
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "BitmapUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * In this stub decoded images are kept only in memory, at most 100 of them, unlike xUtils'
	 * BitmapUtils, which also keeps a disk cache by default.
	 */
	private final LruCache<String, Cached> cache = new LruCache<String, Cached>(100);
	// The uri each view should show last, so a late load does not overwrite a reused view.
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private final Object pauseLock = new Object();
	private boolean paused;
	private DefaultDownloader downloader;

	public BitmapUtils(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		configDownloader(new DefaultDownloader());
	}

	public void configDownloader(DefaultDownloader downloader) {
		downloader.setContext(context);
		this.downloader = downloader;
	}

	/** Call on the main thread. The view is cleared until the image arrives. */
	public void display(ImageView view, String uri) {
		wanted.put(view, uri);
		Cached cached = cache.get(uri);
		if (cached != null && cached.expiry > System.currentTimeMillis()) {
			view.setImageBitmap(cached.bitmap);
			return;
		}
		view.setImageDrawable(null);
		executor.execute(new BitmapLoadTask<ImageView>(view, uri));
	}

	/** Holds back loads not yet started until resumeTasks. */
	public void pauseTasks() {
		synchronized (pauseLock) {
			paused = true;
		}
	}

	public void resumeTasks() {
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	/** One load of uri for a view; the downloader receives it. */
	public class BitmapLoadTask<T extends View> implements Runnable {
		private final T view;
		private final String uri;

		BitmapLoadTask(T view, String uri) {
			this.view = view;
			this.uri = uri;
		}

		@Override
		public void run() {
			try {
				synchronized (pauseLock) {
					while (paused) {
						pauseLock.wait();
					}
				}
			} catch (InterruptedException e) {
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			long expiry = downloader.downloadToStream(uri, out, this);
			byte[] bytes = out.toByteArray();
			final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap == null) {
				return;
			}
			if (expiry > System.currentTimeMillis()) {
				cache.put(uri, new Cached(bitmap, expiry));
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (uri.equals(wanted.get(view))) {
						((ImageView) view).setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	private static class Cached {
		final Bitmap bitmap;
		final long expiry;

		Cached(Bitmap bitmap, long expiry) {
			this.bitmap = bitmap;
			this.expiry = expiry;
		}
	}
}
