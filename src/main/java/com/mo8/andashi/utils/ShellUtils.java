/*
 * Each call starts a new su process, writes the command and an exit line to its stdin, and reads
 * back its combined output. A command counts as succeeded only when su exits with 0. Root checks,
 * plain commands and the /system mount lookup all go through this one path.
 */
package com.mo8.andashi.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs shell commands as root: the command lines go to the stdin of su (the setting su.path, "su"
 * on a device). No su means not rooted.
 */
public class ShellUtils {

	private static String suPath() {
		return System.getProperty("su.path", "su");
	}

	/**
	 * Runs cmd through su and returns its output, or null when su can't be started or fails.
	 */
	private static String runCmd(String cmd) {
		Process process = null;
		try {
			process = new ProcessBuilder(suPath()).redirectErrorStream(true).start();
			OutputStream os = process.getOutputStream();
			// Closing stdin after the exit line lets the shell end, so the output read below
			// reaches its end.
			os.write((cmd + "\nexit\n").getBytes("UTF-8"));
			os.close();
			StringBuilder out = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				out.append(line).append('\n');
			}
			reader.close();
			// A nonzero exit gives null, so the output of a failing command is not returned.
			return process.waitFor() == 0 ? out.toString() : null;
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			process.destroy();
			return null;
		}
	}

	public static boolean hasRooted() {
		return runCmd("id") != null;
	}

	/**
	 * @return true when the command exits with 0
	 */
	public static boolean runCmdWithoutResult(String cmd) {
		return runCmd(cmd) != null;
	}

	/**
	 * The block device mounted on /system, read from mount's table ("dev mountpoint type options"
	 * per line); null when nothing is mounted there or su is missing.
	 */
	public static String getSystemDev() {
		String table = runCmd("mount");
		if (table == null) {
			return null;
		}
		for (String line : table.split("\n")) {
			String[] fields = line.trim().split("\\s+");
			// A line such as "/dev/block/sda5 /system ext4 ro" yields "/dev/block/sda5"; lines
			// with fewer than two fields are passed over.
			if (fields.length > 1 && "/system".equals(fields[1])) {
				return fields[0];
			}
		}
		return null;
	}
}
