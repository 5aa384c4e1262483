/*
 * Runs dumpsys through a root shell and keeps each uid's power figure. It then maps each uid to a
 * package with PackageManager and turns its mAh into a share of all items. If the shell or the
 * parsing fails, testType stays 0 and the list comes back empty.
 */
package com.mo8.appremove.battery;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Battery use per package, from the power lines of `dumpsys batterystats --checkin` run through
 * su (the setting su.path names it; default su).
 */
public class BatteryInfo {

	/** 1 once the device's figures were read, else 0. */
	public int testType;

	private Context context;

	public BatteryInfo(Context context) {
		this.context = context;
	}

	public List<BatterySipper> getBatteryStats() {
		List<BatterySipper> list = new ArrayList<BatterySipper>();
		// uid -> mAh since the last charge, and the total over every power item
		Map<Integer, Double> uidPower = new LinkedHashMap<Integer, Double>();
		double total = 0;
		try {
			Process process = Runtime.getRuntime().exec(System.getProperty("su.path", "su"));
			OutputStream os = process.getOutputStream();
			// The command goes in on the shell's stdin and exit ends the shell, so readLine
			// reaches end of stream once dumpsys is done.
			os.write("dumpsys batterystats --checkin\nexit\n".getBytes());
			os.close();
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				// 9,<uid>,l,pwi,<label>,<mAh>: a power use item since the last charge
				String[] f = line.split(",");
				// Every power item, uid or not, adds to total, so shares are of all listed use.
				// Only uid items are kept per uid, and a later line for the same uid replaces the
				// earlier one.
				if (f.length >= 6 && "l".equals(f[2]) && "pwi".equals(f[3])) {
					// A malformed number throws here, which ends the read and returns the empty
					// list.
					double mah = Double.parseDouble(f[5]);
					total += mah;
					if ("uid".equals(f[4])) {
						uidPower.put(Integer.parseInt(f[1]), mah);
					}
				}
			}
			br.close();
			process.waitFor();
			testType = 1;
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		}
		PackageManager pm = context.getPackageManager();
		for (Map.Entry<Integer, Double> entry : uidPower.entrySet()) {
			String[] pkgs = pm.getPackagesForUid(entry.getKey());
			// Uids with no package are dropped, but their mAh stays in total.
			if (pkgs == null || pkgs.length == 0) {
				continue;
			}
			// 12 mAh out of a 240 mAh total gives 5.0. A uid shared by several packages is named
			// by its first package only.
			list.add(new BatterySipper(pkgs[0], entry.getValue(), entry.getValue() * 100 / total));
		}
		return list;
	}
}
