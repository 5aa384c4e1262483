/*
 * Loads device data for the statistics reports, always handing over the application context.
 */
package com.mo8.andashi.utils;

import android.content.Context;

import com.mo8.stat.DeviceInfo;

/**
 * The process's start: reads the device's data that the statistics reports carry.
 */
public class AndashiEnviroment {

	public static void init(Context context) {
		DeviceInfo.initDeviceInfo(context.getApplicationContext());
	}
}
