/*
 * Lazily builds one shared BitmapUtils under the class lock, so concurrent first calls still
 * create only one. Later calls return it and ignore their context.
 */
package com.mo8.appremove;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;
import com.mo8.andashi.utils.AppIconLoader;

/**
 * The one BitmapUtils that draws app icons: its downloader is AppIconLoader, so a package name,
 * an APK path or an http URL can be displayed.
 */
public class IconHelper {

	private static BitmapUtils bitmapUtils;

	public static synchronized BitmapUtils getInstance(Context context) {
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(context);
			bitmapUtils.configDownloader(new AppIconLoader());
		}
		return bitmapUtils;
	}
}
