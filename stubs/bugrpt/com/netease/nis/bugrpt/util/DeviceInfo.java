// Stand-in for the crash-report SDK's DeviceInfo: the device, OS, memory and screen facts of a report.
// Written from CrashReportTask's call; not the SDK's code.
package com.netease.nis.bugrpt.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class DeviceInfo
{
	/** startTime: when crash reporting started (ms), for the time the app has been running. */
	public static JSONObject collect(Context context, long startTime)
	{
		JSONObject info = new JSONObject();
		try
		{
			info.put("brand", Build.BRAND);
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("model", Build.MODEL);
			info.put("device", Build.DEVICE);
			info.put("osVersion", Build.VERSION.RELEASE);
			info.put("sdkInt", Build.VERSION.SDK_INT);
			info.put("abis", new JSONArray(java.util.Arrays.asList(Build.SUPPORTED_ABIS)));
			info.put("locale", Locale.getDefault().toString());

			Runtime runtime = Runtime.getRuntime();
			info.put("heapMax", runtime.maxMemory());
			info.put("heapTotal", runtime.totalMemory());
			info.put("heapFree", runtime.freeMemory());

			long now = System.currentTimeMillis();
			info.put("time", now);
			info.put("runTime", startTime > 0 ? now - startTime : 0);

			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (manager != null)
			{
				ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
				manager.getMemoryInfo(memory);
				info.put("memTotal", memory.totalMem);
				info.put("memAvail", memory.availMem);
				info.put("lowMemory", memory.lowMemory);
			}

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			info.put("screenWidth", metrics.widthPixels);
			info.put("screenHeight", metrics.heightPixels);
			info.put("density", metrics.densityDpi);
		}
		catch (Exception e)
		{
			// Whatever was collected before the failure is kept.
		}
		return info;
	}
}
