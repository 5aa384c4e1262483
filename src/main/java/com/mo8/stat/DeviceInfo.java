/*
 * Gathers device, SIM, network and app facts into public static fields, which initDeviceInfo fills
 * once and callers then read directly. initDeviceInfo must run first, because it stores the
 * Context that getNetWorkState uses later. It sets isInited only after every step has finished.
 * Hardware details come from /proc/cpuinfo and /proc/meminfo, storage sizes from StatFs, and
 * identifiers from TelephonyManager and WifiManager. RAM, ROM, ExternalSD and carrier also act as
 * caches, where 0 or null means not yet computed.
 */
package com.mo8.stat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.mo8.andashi.utils.ShellUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * 检测设备信息
 */
public class DeviceInfo {
	
	
	/**
	 * Total external storage in MB; getSDTotalSize treats 0 as not yet measured and recomputes it.
	 */
	public static int ExternalSD = 0; //手机外部存储总空间(MB)

	public static int SIM_State = 0;

	public static String userID = "";

	public static String resolution = "";// 设备屏幕分辨率，如1280x720

	public static String deviceName = ""; // 设备名，AZ990

	public static String mac = ""; // 设备mac

	/**
	 * Stays all zero unless the Wi-Fi MAC string splits into exactly six colon-separated fields.
	 */
	public static byte[] macAddress = new byte[6];

	// 设备串号
	private static String imei = "";

	/**
	 * One entry per comma-separated value in imei, kept in order.
	 */
	public static List<String> imeiList = new ArrayList<String>();

	/**
	 * Null until initCarrier runs. After that it holds "1", "2", "3" or "0", or the raw MCC+MNC
	 * string when no mapping matches.
	 */
	public static String carrier = null;

	public static String cpuModel = "";

	public static String deviceManufacturer = "";

	public static String packageName = "";

	public static String cpuName = "";

	public static String osVersion = "";

	public static String language = "zh";  //系统首选语言 

	/**
	 * 用户app版本信息
	 */
	public static String appVersion = "";

	/**
	 * 用户app版本号
	 */
	public static int versionCode = 0;
	
	public static int timeZone = 8;
	
	public static int RAM = 0; 
	
	public static int ROM = 0;

	/**
	 * Seconds since the epoch of first install, or 0 when the package lookup fails.
	 */
	public static int installTime;

	public static String packageCacheDir = null;
	
	public static String packageDataDir = null;
	
	/**
	 * Set only at the end of initDeviceInfo, so a run that throws partway through is repeated in
	 * full on the next call.
	 */
	private static boolean isInited = false;

	/**
	 * Kept for getNetWorkState; it stays null until initDeviceInfo runs.
	 */
	private static Context ctx;
	
	/**
	 * Subscriber ID stored as an 8-byte little-endian long; stays all zero when the ID is not
	 * numeric.
	 */
	public static byte[] imsi = new byte[8];
	
	public static String iccid = "";
	public static void initDeviceInfo(Context context) {
		if (isInited) {
			return;
		}
		ctx = context;
		
		packageCacheDir = context.getCacheDir().getAbsolutePath();
		packageDataDir = context.getFilesDir().getAbsolutePath();

		// 获取分辨率
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		density = metrics.density;
		// Puts the larger side first whatever the orientation; for example, a 720 by 1280 portrait
		// screen gives "1280x720".
		if(width > height) {
			resolution = width +"x" + height;
		} else {
			resolution = height +"x" + width;
		}
		deviceName = Build.MODEL;

		// 搜集MAC地址信息
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// String concatenation turns a null address into the text "null". That gives one token, so
		// macAddress stays zeroed.
		mac += wifiMgr.getConnectionInfo().getMacAddress();
		StringTokenizer token = new StringTokenizer(mac, ":");
		if (token.countTokens() == 6) {
			// Each field is parsed as hex and narrowed to a byte; for example, "aa" becomes 170,
			// then -86.
			macAddress[0] = Integer.valueOf(token.nextToken(), 16)
					.byteValue();
			macAddress[1] = Integer.valueOf(token.nextToken(), 16)
					.byteValue();
			macAddress[2] = Integer.valueOf(token.nextToken(), 16)
					.byteValue();
			macAddress[3] = Integer.valueOf(token.nextToken(), 16)
					.byteValue();
			macAddress[4] = Integer.valueOf(token.nextToken(), 16)
					.byteValue();
			macAddress[5] = Integer.valueOf(token.nextToken(), 16)
					.byteValue();
		}

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		imei += DoubleSimUtil.getImei(context, tm);

		// Gives each comma-separated value its own list entry; an empty string adds nothing.
		StringTokenizer imeiTokens = new StringTokenizer(imei, ",");
		while(imeiTokens.hasMoreTokens()) {
			imeiList.add(imeiTokens.nextToken());
		}

		// Concatenation stores a null serial as the text "null".
		iccid += tm.getSimSerialNumber();
		
		String strImsi = tm.getSubscriberId();
		try {
			// Long.parseLong throws NumberFormatException for a null or non-digit ID. The catch
			// swallows it and leaves imsi all zero.
			byte[] imsis = longToBytes(Long.parseLong(strImsi));
			for(int i=0;i<imsis.length;i ++) {
				imsi[i] = imsis[i];
			}
		} catch(NumberFormatException f) {
		}
		
		

		SIM_State = getSIM_STATE(context);

		// The return value is not needed here, because initCarrier stores its result in carrier
		// itself.
		initCarrier(context);

		// cpu型号信息
		cpuModel = getHardware();

		deviceManufacturer = android.os.Build.MANUFACTURER;

		packageName = context.getPackageName();

		cpuName = getProcessor();

		osVersion = Build.VERSION.RELEASE;

		language = Locale.getDefault().getLanguage();

		// 获取应用版本信息
		try {
			// If the lookup fails, appVersion and versionCode keep their defaults.
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			appVersion = info.versionName;
			versionCode = info.versionCode;
		} catch (Exception e) {
		}
		
		TimeZone tz = Calendar.getInstance().getTimeZone();
		// The raw offset ignores daylight saving, and integer division truncates; for example,
		// +5:30 (19800000 ms) gives 5.
		timeZone = tz.getRawOffset() / 3600000;

		// Converts milliseconds to seconds and narrows the result to int.
		installTime = (int) (DeviceInfo.getAppFirstInstallTime(context) / 1000);
		ROM = getRomTotalSize();
		RAM = getTotalMemory();

		ExternalSD = getSDTotalSize();

		isInited = true;
	}

	
	/**
	 * Produces 8 bytes, least significant first; for example, 258 gives 2,1,0,0,0,0,0,0, which
	 * initDeviceInfo copies into imsi.
	 */
	public static byte[] longToBytes(long x)  
	{  
	    ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);  
	    buffer.putLong(x);  
	    return buffer.array();  
	}  
	
	/**
	 * 获取SIM卡状态
	 * 
	 * @param context
	 * @return
	 */
	public static int getSIM_STATE(Context context) {
		// Returns 1 exactly when a TelephonyManager exists and the SIM state is READY. The second
		// test already covers the CDMA clause, so phone type never changes the result.
		int flag = 1;
		TelephonyManager telMag = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (null != telMag) {

			// PHONE_TYPE_GSM==1 PHONE_TYPE_CDMA==2
			if (((telMag.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) && (telMag
					.getSimState() == TelephonyManager.SIM_STATE_READY))
					|| (telMag.getSimState() == TelephonyManager.SIM_STATE_READY)) {
				flag = 1;
			} else {
				flag = 0;
			}
		} else {
			flag = 0;
		}
		return flag;
	}
	
	 /**
	  * Gives the same bytes as longToBytes, copied out one at a time with absolute gets instead of
	  * returning the buffer's backing array.
	  */
	 public static final byte[] longToByteArray(long value) {
	        ByteBuffer byteBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
	        byteBuffer.putLong(value);
	 
	        byte[] result = new byte[8];
	        for (int i=0;i<8; i++) {
	            result[i] = byteBuffer.get(i);
	        }
	        return result;
	 }
	

	/**
	 * 读取/proc/cpuinfo获取cpu的信息
	 * 
	 * @return
	 */
	public static String getProcessor() {
		// Takes the first line containing "Processor" and keeps the text after its first
		// colon-plus-whitespace; for example, "Processor\t: ARMv7 rev 0" gives "ARMv7 rev 0".
		String path = "/proc/cpuinfo";
		String cpuName = "";
		BufferedReader br = null;
		try {
			try {
				br = new BufferedReader(new FileReader(path), 50);
				String line;
				while ((line = br.readLine()) != null) {
					if (line.contains("Processor")) {
						cpuName = line;
						break;
					}
				}
				// This compares references: cpuName is still the "" literal only if no line
				// matched. A matched line without ": " throws on t[1], and the catch then returns
				// the whole line.
				if (cpuName != "") {
					String[] t = cpuName.split(":\\s");
					cpuName = t[1].trim();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return cpuName;
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Parses the same way as getProcessor, but keys on the "Hardware" line.
	 */
	public static String getHardware() {
		String path = "/proc/cpuinfo";

		String cpuName = "";
		BufferedReader br = null;
		try {
			try {
				br = new BufferedReader(new FileReader(path), 50);
				String line;
				while ((line = br.readLine()) != null) {
					if (line.contains("Hardware")) {
						cpuName = line;
						break;
					}
				}
				if (cpuName != "") {
					String[] t = cpuName.split(":\\s");
					cpuName = t[1].trim();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return cpuName;
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (Exception e) {

				}
			}
		}
	}


	/**
	 * 网络状态
	 */
	public class NetworkState {
		/** 未知网络 */
		public static final int NS_UNKNOWN = 0;

		/** WIFI网络 */
		public static final int NS_WIFI = 1;

		/** 2G网络 */
		public static final int NS_2G = 2;

		/** 3G网络 */
		public static final int NS_3G = 3;
		
		public static final int NS_4G = 4;
	}

	/**
	 * 获得移动设备总内存信息
	 * MB
	 */
	private static int getTotalMemory() {
		// A positive RAM is a cached result. A failed parse stores 0, so the file is read again on
		// every call.
		if(RAM > 0) {
			return RAM;
		}
		String path = "/proc/meminfo";
		String firstLine = null;
		int totalRam = 0;
		BufferedReader br = null;
		try {
			try {
				br = new BufferedReader(new FileReader(path), 50);
				String line;
				while ((line = br.readLine()) != null) {

					if (line.contains("MemTotal")) {
						firstLine = line;
						break;
					}
				}
				// Takes the number between ':' and the first 'k'; for example, "MemTotal:  1882352
				// kB" becomes 1882352 kB, stored as 1838 MB. If no line matches, firstLine stays
				// null, the exception is caught and 0 is returned.
				int begin = firstLine.indexOf(':');
				int end = firstLine.indexOf('k');
				firstLine = firstLine.substring(begin + 1, end).trim();
				totalRam = Integer.parseInt(firstLine);
			} catch (Exception e) {
				
			}
			// Assigns and returns in one step; the finally block still closes the reader
			// afterwards.
			return RAM = totalRam/1024;
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (Exception e) {

				}
			}
		}
	}
	/**
	 * Display scale factor copied by initDeviceInfo; it is 1 until then.
	 */
	public static float density = 1;
	
	private static int getSDTotalSize() {
		if(ExternalSD > 0) {
			return ExternalSD;
		}
		File path = Environment.getExternalStorageDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize(); 
		long totalBlocks = stat.getBlockCount(); 
		// The product is taken as a long before dividing down to MB; for example, 4096-byte blocks
		// × 3,000,000 = 12,288,000,000 bytes gives 11718.
		ExternalSD = (int)(blockSize * totalBlocks/1024/1024);
		return ExternalSD;
	}
	
	private static int getRomTotalSize() {
		if(ROM > 0) {
			return ROM;
		}
		File path = Environment.getDataDirectory(); 
		StatFs stat = new StatFs(path.getPath()); 
		long blockSize = stat.getBlockSize(); 
		long totalBlocks = stat.getBlockCount();
		// Same computation as getSDTotalSize, applied to the data partition.
		ROM = (int)(blockSize * totalBlocks/1024/1024);
		return ROM;
	}
	
	
	/**
	 * 检测是否已Root
	 */
	public static int isRoot() {
		return ShellUtils.hasRooted()?1:0;
	}
	
	/**
	 * The annotation covers firstInstallTime, which is read only after the runtime check for an
	 * SDK above FROYO; older systems use the APK file's modification time. Returns milliseconds,
	 * or 0 if the package is not found.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static long getAppFirstInstallTime(Context context) {
	     long installTime = 0;
	     try {
	         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
	             PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	       	  
	         	  installTime = info.firstInstallTime;
	         } else {
	        		 ApplicationInfo appInfo = 
	                	context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
				 	String sAppFile = appInfo.sourceDir;
				 	installTime = new File(sAppFile).lastModified();  
	         }
	     } catch (PackageManager.NameNotFoundException e) {
	     }
	      
	     return installTime;
	}
	
	/**
	 * Returns true for the listed 3G-and-later types and false for the 2G types and for any type
	 * not in the switch, including unknown.
	 */
	private static boolean isFastMobileNetwork(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		switch (telephonyManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return false;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return false;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return false;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return false;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return true;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return true;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return true;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return true;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return true;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return true;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return true;
		}
		return false;
	}
	
	/**
	 * Returns 0 before initDeviceInfo runs or when no network is connected. Otherwise it returns 1
	 * for Wi-Fi, 2 for a mobile link that isFastMobileNetwork accepts, 3 for a slower mobile link,
	 * and 0 for other types.
	 */
	public static int getNetWorkState() {
		int netWorkState = 0;
		if(null != ctx) {
			ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				String type = info.getTypeName();
				if (type.equalsIgnoreCase("WIFI")) {
					netWorkState = 1;
				} else if (type.equalsIgnoreCase("MOBILE")) {
					if (isFastMobileNetwork(ctx)) {
						netWorkState = 2;
					} else {
						netWorkState = 3;
					}
				} else {
					netWorkState = 0;
				}
			}
		}
	
		return netWorkState;
	}
	
	/**
	 * Computes the value only once, since any non-null carrier, including "0", is returned as is.
	 * A CDMA phone with a ready SIM reads the network operator and other ready SIMs read the SIM
	 * operator. With no ready SIM, carrier stays null until analysisMCCMNCInfo maps it to "0".
	 */
	public static final String initCarrier(Context context) {
		
		if(null != carrier) {
			return carrier;
		}
		
		TelephonyManager telMag = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (null != telMag) {
			if (telMag.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
					&& telMag.getSimState() == TelephonyManager.SIM_STATE_READY) {
				// 精确地分析运营商
				carrier = telMag.getNetworkOperator();
			} else if (telMag.getSimState() == TelephonyManager.SIM_STATE_READY) {
				carrier = telMag.getSimOperator();
			}
			carrier = analysisMCCMNCInfo();

		} else {
			carrier = "0";
		}
		return carrier;
	}
	
	/**
	 * Maps the MCC+MNC string in carrier to a code and writes it back. The first three digits are
	 * the MCC and the rest the MNC; for example, "46001" gives mcc 460, mnc 1 and then "2". Other
	 * MCCs and unlisted MNCs keep the raw string.
	 */
	private static String analysisMCCMNCInfo() {
		if (carrier == null || "".equals(carrier) || carrier == "") {
			return "0";
		}
		int mcc = Integer.valueOf(carrier.substring(0, 3));
		int mnc = Integer.valueOf(carrier.substring(3));
		if (mcc == 460) { // 中国
			if (mnc == 2 || mnc == 0 || mnc == 7) { // 中国移动GSM
				carrier = "1";
			} else if (mnc == 1 || mnc == 6) { // 中国联通GSM
				carrier = "2";
			} else if (mnc == 3 || mnc == 5) { // 中国电信CDMA
				carrier = "3";
			} else if (mnc == 4) { // 特殊
				carrier = "0";
			}
		}
		return carrier;
	}
	
}
