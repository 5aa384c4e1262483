/*
 * Singleton on the application context. message starts a map with Command and the stored User_ID,
 * and callers add fields in send order, which LinkedHashMap keeps. send opens a new socket, writes
 * through write, reads one answer through read and closes. userID is loaded from "userinfo" at
 * creation and updated when getUserID succeeds. Report methods check the improve plan switch
 * first; getUserID and refreshToken do not.
 */
package com.mo8.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.ProtocolInputStream;
import com.mo8.andashi.utils.ProtocolOutputStream;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.appremove.SettingActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the statistics server (setting stat.server, host:port). Each request is one TCP
 * exchange: a message goes out, the server answers with one message of the same "Command".
 * A message is a map: short count, then per field an int-length name, a short type and the value
 * (TYPE_INT int, TYPE_LONG unsigned int, TYPE_STRING int-length UTF-8 bytes), all little-endian.
 * getUserID, refreshToken and collectThirdApp return at once and run on one background thread;
 * collectOtherApp, collectUserAction and uninstallSelf run on their callers' background threads.
 */
public class StasticManager {

	/**
	 * Sent in the Command field; the server's answer carries the same value.
	 */
	static final int CMD_USER_ID = 1;
	static final int CMD_OTHER_APP = 2;
	static final int CMD_USER_ACTION = 3;
	static final int CMD_THIRD_APP = 4;
	static final int CMD_UNINSTALL_SELF = 5;
	static final int CMD_TOKEN = 6;

	/**
	 * A type tag goes before each value and tells read how to decode it.
	 */
	static final short TYPE_INT = 1;
	static final short TYPE_LONG = 2;
	static final short TYPE_STRING = 3;

	/**
	 * Milliseconds, used for connecting and for each read, so a silent server fails the exchange
	 * instead of blocking the thread.
	 */
	private static final int TIMEOUT = 10000;

	private static StasticManager stasticManager;

	/**
	 * This user's id for the store URLs, 0 until the server gave one.
	 */
	public static long userID;

	/**
	 * "userinfo": User_ID lives here.
	 */
	public SharedPreferences stasticStore;

	/**
	 * A single thread runs queued requests in order, one at a time. So a second queued getUserID
	 * sees the id the first one stored.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private Context context;

	private StasticManager(Context context) {
		this.context = context;
		stasticStore = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		userID = stasticStore.getLong("User_ID", 0);
	}

	public static synchronized StasticManager getStasticManager(Context context) {
		if (stasticManager == null) {
			// The application context is kept, so no activity is held by the singleton.
			stasticManager = new StasticManager(context.getApplicationContext());
		}
		return stasticManager;
	}

	/**
	 * The user plan switch of SettingActivity: while it is off no report goes out, only the user id
	 * and token requests that feedback needs.
	 */
	private boolean reportsAllowed() {
		// Counts as on when the setting was never written.
		return SharedPrefreUtils.getBoolean(context, SettingActivity.SETTINGS_USER_IMPROVE_PLAN, true);
	}

	public boolean isNewUser() {
		return stasticStore.getLong("User_ID", 0) == 0;
	}

	/**
	 * Asks the server for a user id with this device's data and stores it.
	 */
	public void getUserID() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// an earlier request in the queue may have got one
				if (!isNewUser()) {
					return;
				}
				Map<String, Object> request = message(CMD_USER_ID);
				request.put("deviceName", DeviceInfo.deviceName);
				request.put("manufacturer", DeviceInfo.deviceManufacturer);
				request.put("osVersion", DeviceInfo.osVersion);
				request.put("resolution", DeviceInfo.resolution);
				// Only the first IMEI is sent, or "" when none is known.
				request.put("imei", DeviceInfo.imeiList.isEmpty() ? "" : DeviceInfo.imeiList.get(0));
				request.put("mac", DeviceInfo.mac);
				request.put("carrier", DeviceInfo.carrier);
				request.put("appVersion", DeviceInfo.appVersion);
				// A boolean is neither Integer nor Long, so write sends it as the string "true" or
				// "false".
				request.put("root", DeviceInfo.isRoot());
				Map<String, Object> answer = send(request, null);
				Object id = answer == null ? null : answer.get("User_ID");
				// Only a non-zero Long is stored. A missing field or another type leaves the user
				// new, and a later call asks again.
				if (id instanceof Long && (Long) id != 0) {
					stasticStore.edit().putLong("User_ID", (Long) id).commit();
					userID = (Long) id;
				}
			}
		});
	}

	/**
	 * The answer (Command 6, Long "token") reaches callback.socketReceive.
	 */
	public void refreshToken(final int appId, final int verId, final SocketCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> request = message(CMD_TOKEN);
				request.put("appId", appId);
				request.put("verId", verId);
				send(request, callback);
			}
		});
	}

	/**
	 * Reports the other installed packages; once the server has them, today's day of year goes to
	 * "abcd", which the callers compare before calling again.
	 */
	public void collectOtherApp(Context context, int appId, int verId) {
		if (!reportsAllowed()) {
			return;
		}
		StringBuilder apps = new StringBuilder();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			if (!info.packageName.equals(context.getPackageName())) {
				// Comma-joined with no trailing comma and without this app, for example "a.b,c.d".
				apps.append(apps.length() == 0 ? "" : ",").append(info.packageName);
			}
		}
		Map<String, Object> request = message(CMD_OTHER_APP);
		request.put("appId", appId);
		request.put("verId", verId);
		request.put("apps", apps.toString());
		// The day is saved only when an answer came, so a failed send is tried again on the
		// caller's next check.
		if (send(request, null) != null) {
			SharedPrefreUtils.putInt(context, "abcd", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		}
	}

	public void collectUserAction(int appId, int verId, int action, int type, AppInfo appInfo) {
		if (!reportsAllowed()) {
			return;
		}
		Map<String, Object> request = message(CMD_USER_ACTION);
		request.put("appId", appId);
		request.put("verId", verId);
		request.put("action", action);
		request.put("type", type);
		request.put("pkgName", appInfo.getPkgName());
		request.put("versionName", appInfo.getVersionName());
		request.put("versionCode", appInfo.getVersionCode());
		// seconds, as DeviceInfo.installTime
		request.put("firstInstallTime", (int) (appInfo.getFirstInstallTime() / 1000));
		send(request, null);
	}

	/**
	 * An app of the store: appId is the store's id of it.
	 */
	public void collectThirdApp(final String appId, final int type) {
		if (!reportsAllowed()) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> request = message(CMD_THIRD_APP);
				request.put("thirdAppId", appId);
				request.put("type", type);
				send(request, null);
			}
		});
	}

	/**
	 * Sent before this app removes itself, so it runs on the caller's thread.
	 */
	public void uninstallSelf(int appId, int verId, int channelId) {
		if (!reportsAllowed()) {
			return;
		}
		Map<String, Object> request = message(CMD_UNINSTALL_SELF);
		request.put("appId", appId);
		request.put("verId", verId);
		request.put("channelId", channelId);
		send(request, null);
	}

	private Map<String, Object> message(int command) {
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("Command", command);
		// Read from the preferences on each message, so a request sent before an id arrives
		// carries 0.
		message.put("User_ID", stasticStore.getLong("User_ID", 0));
		return message;
	}

	/**
	 * One exchange with the server; the answer, or null when it failed.
	 */
	private Map<String, Object> send(Map<String, Object> request, SocketCallback callback) {
		String server = System.getProperty("stat.server", "stat.example:9000");
		// lastIndexOf splits at the final colon, so only the text after it is the port.
		int colon = server.lastIndexOf(':');
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(server.substring(0, colon),
					Integer.parseInt(server.substring(colon + 1))), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			if (callback != null) {
				callback.socketConnected();
			}
			ProtocolOutputStream out = new ProtocolOutputStream();
			write(out, request);
			out.writeTo(socket.getOutputStream());
			Map<String, Object> answer = read(new ProtocolInputStream(socket.getInputStream()));
			if (callback != null) {
				callback.socketReceive(answer);
			}
			return answer;
		} catch (IOException e) {
			// Any I/O failure, on connect, write or read, is logged and gives null; socketReceive
			// is not called.
			AnLog.e(getClass(), "stat server " + server + ": " + e);
			return null;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
			if (callback != null) {
				// Runs on success and failure alike, after the socket is closed.
				callback.socketDisconnect();
			}
		}
	}

	static void write(ProtocolOutputStream out, Map<String, Object> message) throws IOException {
		out.writeShort((short) message.size());
		for (Map.Entry<String, Object> field : message.entrySet()) {
			writeString(out, field.getKey());
			Object value = field.getValue();
			// Integer values go as TYPE_INT and Long values as TYPE_LONG. Anything else, such as a
			// String or Boolean, goes as TYPE_STRING, and null as "".
			if (value instanceof Integer) {
				out.writeShort(TYPE_INT);
				out.writeInt((Integer) value);
			} else if (value instanceof Long) {
				out.writeShort(TYPE_LONG);
				out.writeUnsignedInt((Long) value);
			} else {
				out.writeShort(TYPE_STRING);
				writeString(out, value == null ? "" : value.toString());
			}
		}
	}

	private static void writeString(ProtocolOutputStream out, String s) throws IOException {
		// The length prefix counts UTF-8 bytes, not chars, so "下载" has a length of 6.
		byte[] bytes = s.getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	static Map<String, Object> read(ProtocolInputStream in) throws IOException {
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		// Mirrors write field by field, and any tag other than INT or LONG is read as a string. So
		// the value types in the answer follow the server's tags.
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			String name = in.readString(in.readInt());
			short type = in.readShort();
			if (type == TYPE_INT) {
				message.put(name, in.readInt());
			} else if (type == TYPE_LONG) {
				message.put(name, in.readUnsignedInt());
			} else {
				message.put(name, in.readString(in.readInt()));
			}
		}
		return message;
	}
}
