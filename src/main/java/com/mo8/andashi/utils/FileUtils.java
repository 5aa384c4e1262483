/*
 * Offers file operations on an Android device in two styles. rm, rmAll, mv and the one-argument
 * rmAdvise build shell command strings for ShellUtils, with each path wrapped by shellQuote. rm,
 * rmAll and mv also put the work between a read-write and a read-only remount of /system, and they
 * judge success afterwards by whether paths exist. The other methods use java.io.File directly:
 * getPathInfo combines recursive counting and sizing, and both deleteAll overloads delete children
 * before their parent.
 */
package com.mo8.andashi.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FileUtils {

	/**
	 * 删除单个文件或文件夹
	 * @param path 要删除的路径
	 * @return true : 成功 , false : 失败
	 */
	public static boolean rm(String path) {
		// A null or empty path fails. A path that already doesn't exist counts as success without
		// running any command.
		if(TextUtils.isEmpty(path)) {
			return false;
		}
		if(!new File(path).exists()) {
			return true;
		}
		String dev = ShellUtils.getSystemDev();
		// The steps are joined with &&, so each step runs only if the one before it succeeded.
		String cmd = "mount -o remount,rw " + dev + " /system" + " && " +
				"rm -r " + shellQuote(path) + " && " +
				"mount -o remount,ro " + dev + " /system";
		ShellUtils.runCmdWithoutResult(cmd);
		return !new File(path).exists();
	}

	/**
	 * 删除多个文件或文件夹
	 * @param fileList 多个要删除的文件名或文件夹
	 * @return 成功删除的数量
	 */
	public static int rmAll(List<File> fileList) {
		int count = 0;
		if(fileList == null) {
			return count;
		}
		String dev = ShellUtils.getSystemDev();
		String cmd = "mount -o remount,rw " + dev + " /system" + " && ";
		for(File file : fileList) {
			// All removals go into one && chain, so the first rm that fails stops the rest. An
			// empty list still runs both remounts.
			cmd = cmd + "rm -r " + shellQuote(String.valueOf(file)) + " && ";
		}
		cmd += "mount -o remount,ro " + dev + " /system";
		ShellUtils.runCmdWithoutResult(cmd);
		// Counts every listed path that is absent afterwards, including paths that never existed,
		// so the count can exceed the number actually removed.
		for(File file : fileList) {
			if(!file.exists()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 把src的文件内容复制到dst, 然后删除src
	 * @return 移动是否成功
	 */
	public static boolean mv(String src, String dst) {
		String dev = ShellUtils.getSystemDev();
		// The contents are copied with cat and redirection rather than renamed, so an existing dst
		// is overwritten; src is then removed.
		String cmd="mount -o remount,rw " + dev + " /system" + " && " +
				"cat " + shellQuote(src) + " > " + shellQuote(dst) + " && " +
				"rm -r " + shellQuote(src) + " && " +
				"mount -o remount,ro " + dev + " /system";
		ShellUtils.runCmdWithoutResult(cmd);
		return !new File(src).exists() && new File(dst).exists();
	}

	// 用单引号包裹路径, 防止shell解释其中的特殊字符
	private static String shellQuote(String s) {
		// Inside single quotes the shell treats everything literally, so each embedded quote
		// becomes '\'' (close, escaped quote, reopen). For example, a'b becomes 'a'\''b'. A null
		// becomes the text null.
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	/**
	 * 获取手机内部总空间
	 */
	public static long getRomTotalSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Block size and count are held as long before multiplying, so the product of two ints
		// cannot overflow.
		return blockSize * totalBlocks;
	}

	/**
	 * 获取手机内部可用空间
	 */
	public static long getRomAvailableSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return blockSize * availableBlocks;
	}

	/**
	 * Result pair from getPathInfo: the number of non-directory entries and their total size in
	 * bytes.
	 */
	public static class PathInfo {
		public final int count;
		public final long size;

		public PathInfo(int count, long size) {
			this.count = count;
			this.size = size;
		}
	}

	/**
	 * A regular file gives count 1 and its length. Anything else is counted first and sized only
	 * when the count is positive, so an empty directory gives (0, 0). A path that doesn't exist is
	 * not a directory, so getFileCountSub counts it as 1 and the result is (1, 0).
	 */
	public static PathInfo getPathInfo(String path) {
		PathInfo pathInfo = null;
		File file = new File(path);
		// 指定为文件
		if (file.exists() && !file.isDirectory()) {
			pathInfo = new PathInfo(1, file.length());
		} else {
			int count = FileUtils.getFileCount(path);
			if (count <= 0) {
				pathInfo = new PathInfo(0, 0);
			} else {
				long size = FileUtils.getFileLength(path);
				pathInfo = new PathInfo(count, size);
			}
		}
		return pathInfo;
	}

	private static int getFileCount(String fileOrDir) {
		File file = new File(fileOrDir);
		// 指定为文件
		if (file.exists() && !file.isDirectory()) {
			return 1;
		}
		return getFileCountSub(new File(fileOrDir));
	}

	/**
	 * 获取文件或文件夹大小
	 * @param fileOrDir 要获取大小的文件或文件夹路径
	 * @return 文件或文件夹大小
	 */
	public static long getFileLength(String fileOrDir) {
		File file = new File(fileOrDir);
		// 指定为文件
		if (file.exists() && !file.isDirectory()) {
			return file.length();
		}
		return getFileLengthSub(new File(fileOrDir));
	}

	private static long getFileLengthSub(File file) {
		long size = 0;
		if (!file.isDirectory()) {
			size += file.length();
		} else {
			File[] fList = file.listFiles();
			// listFiles returns null when the directory can't be listed, so such a tree adds 0
			// bytes.
			if (fList == null) {
				return 0;
			}
			for (int i = 0; i < fList.length; i++) {
				if (fList[i].isDirectory()) {
					size += getFileLengthSub(fList[i]);
				} else {
					size += fList[i].length();
				}
			}
		}
		return size;
	}

	/**
	 * 获取目录下的文件总个数
	 * @param f 要获取个数的目录
	 * @return 目录下的文件总个数
	 */
	public static int getFileCountSub(File f) {
		int count = 0;
		if (!f.isDirectory()) {
			count++;
		} else {
			File[] flist = f.listFiles();
			if (flist == null) {
				return 0;
			}
			// Adds every listed entry. For each subdirectory it then adds that subdirectory's own
			// count and subtracts 1 for the subdirectory itself, so only non-directories are
			// counted. Example: a directory with a.txt and sub/ holding b and c gives 2 + 2 - 1 =
			// 3.
			count += flist.length;
			for (int i = 0; i < flist.length; ++i) {
				if (flist[i].isDirectory()) {
					count += getFileCountSub(flist[i]);
					count--;
				}
			}
		}
		return count;
	}

	/**
	 * isSuccess reflects only the last name's final delete. Any Throwable is swallowed, so the
	 * remaining names are still tried; a null or empty list returns false.
	 */
	public static boolean rmAdvise(ArrayList<String> filesName, ArrayList<String> mediaName) {
		boolean isSuccess = false;
		// 系统正在使用的媒体文件目录
		HashSet<String> setMedia = new HashSet<String>();
		if(mediaName != null){
			for (String m : mediaName) {
				setMedia.add(m);
			}
		}

		if(filesName != null) {
			for(String name : filesName){
				try {
					deleteAll(new File(name), setMedia);
					// The root's own delete decides isSuccess, and it fails if a media directory
					// was kept inside it.
					isSuccess = new File(name).delete();
				} catch (Throwable t) {

				}
			}
		}else{
			return false;
		}
		return isSuccess;
	}

	public static void deleteAll(File f, HashSet<String> setMedia) {
		// Matching uses the exact absolute path. A non-empty directory found in setMedia is kept
		// along with everything inside it. A path that is missing or can't be listed is only
		// deleted.
		String[] names = f.list();
		if (setMedia.contains(f.getAbsolutePath()) && names != null && names.length != 0) {
			return;
		} else {
			if (!f.isFile() && names != null && names.length != 0) {
				File[] files = f.listFiles();
				for (File file : files) {
					deleteAll(file,setMedia);
					// After the recursion a child directory is normally empty and can be removed;
					// a kept media directory is still non-empty, so this delete fails and it
					// stays.
					file.delete();
				}
			} else {
				f.delete();
			}
		}
	}


	public static boolean rmAdvise(ArrayList<String> filesName) {
		boolean isSuccess = false;

		if(filesName != null) {
			for(String name : filesName){
				// The shell rm -rf runs first; recursive deletion through File is used only when
				// runCmdWithoutResult returns false.
				isSuccess = ShellUtils.runCmdWithoutResult("rm -rf " + shellQuote(name));
				if(!isSuccess){
					try {
						deleteAll(new File(name));
						isSuccess = new File(name).delete();
					} catch (Throwable t) {

					}
				}
			}
		}else{
			return false;
		}
		return isSuccess;
	}

	public static void deleteAll(File f) {
		String[] names = f.list();
		if (!f.isFile() && names != null && names.length != 0) {
			File[] files = f.listFiles();
			for (File file : files) {
				deleteAll(file);
				// Logs the parent directory's path once per child, at error level with an empty
				// tag.
				Log.e("", f.getAbsolutePath());
				file.delete();
			}
		} else {
			Log.e("", f.getAbsolutePath());
			f.delete();
		}
	}

	/**
	 * 获取外部存储卡路径
	 * @return : 存储卡路径 , null : 存储卡不存在
	 */
	public static String getSdRootPath(Context context) {
		String sdRoot = null;
		String sdState = Environment.getExternalStorageState();
		// Only the fully mounted state counts; any other state, including a read-only mount,
		// returns null.
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return sdRoot;
	}
}
