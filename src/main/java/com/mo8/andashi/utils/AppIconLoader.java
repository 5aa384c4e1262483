/*
 * Serves app icons to xUtils BitmapUtils as if they were downloaded images. A source beginning
 * with "/" is read as an APK file path, one beginning with "http" is downloaded normally, and
 * anything else is taken as an installed package name. The icon drawable is drawn onto a bitmap,
 * compressed to PNG, and copied into the caller's stream.
 */
package com.mo8.andashi.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.download.DefaultDownloader;
import com.lidroid.xutils.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AppIconLoader extends DefaultDownloader {
	
	private PackageManager pm = null;

	@Override
	public long downloadToStream(String source, OutputStream outputStream, BitmapUtils.BitmapLoadTask<?> task) {

		if (source == null) {
			return -1;
		}
		
		// Looked up once, on the first call, and reused after that.
		if (pm == null) {
			pm = getContext().getPackageManager();
		}
		
		Drawable d = null;
		
		if (source.startsWith("/")) {
			PackageInfo packageInfo = pm.getPackageArchiveInfo(source, PackageManager.GET_ACTIVITIES);
			if (packageInfo != null ) {
				ApplicationInfo appInfo = packageInfo.applicationInfo;
				if (appInfo == null) {
					return -1;
				}
				// An archive parsed by getPackageArchiveInfo carries no resource paths. Pointing
				// both paths at the file lets getApplicationIcon load the icon of a package that
				// is not installed.
				appInfo.sourceDir = source;
				appInfo.publicSourceDir = source;
				d = pm.getApplicationIcon(appInfo);
			} 
		} else if (source.startsWith("http")) {
			// Web sources skip icon rendering entirely and return whatever the parent downloader
			// returns.
			return super.downloadToStream(source, outputStream, task);
		} else {
			PackageInfo packageInfo = null;
			try { 
				packageInfo = pm.getPackageInfo(source, PackageManager.GET_ACTIVITIES);
			} catch (Throwable err) {
				
			}
			// An unknown package name makes getPackageInfo throw; the throw is ignored and d stays
			// null.
			if (packageInfo != null) {
				d = packageInfo.applicationInfo.loadIcon(pm);
			}
		}

		Bitmap bitmap = null;
		InputStream inputStream = null;
		try {
			// A null drawable, from an unparsable archive or an unknown package, makes
			// drawableToBitmap throw, and the catch returns -1.
			bitmap = AppIconLoader.drawableToBitmap(d);
			inputStream = Bitmap2InputStream(bitmap);
			
			byte[] buffer = new byte[4096];
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			outputStream.flush();
			
		} catch (Throwable err) {
			return -1;
		} finally {
			// The PNG bytes are already copied into the byte stream here, so the bitmap's pixel
			// memory can be freed.
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			IOUtils.closeQuietly(inputStream);
		}
		
		// Returns an expiry time, not a byte count: the current time plus the default expiry, or
		// -1 when no icon could be drawn.
		return System.currentTimeMillis() + getDefaultExpiry();
	}


	/**
	 * The bitmap takes the drawable's intrinsic size, for example a 96 by 96 bitmap for a 96 by 96
	 * icon. A drawable with no intrinsic size reports -1, and createBitmap rejects that.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	 public InputStream Bitmap2InputStream(Bitmap bm) {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         // PNG is lossless, so the quality argument of 70 has no effect. The whole encoded image
         // is held in memory.
         bm.compress(Bitmap.CompressFormat.PNG,70, baos);
         return new ByteArrayInputStream(baos.toByteArray());
	 }
	
}
