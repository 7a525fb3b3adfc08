// Stand-in for the crash-report SDK's ActivityStatusMonitor: knows whether this app's process was in the
// foreground when last checked. Written from CrashReportTask's calls; not the SDK's code.
package com.netease.nis.bugrpt.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class ActivityStatusMonitor
{
	/** Foreground state as of the last update; false (background) until one has run. */
	private static volatile boolean foreground = false;

	public boolean isForeground()
	{
		return foreground;
	}

	/** Re-reads this process's importance from the ActivityManager. */
	public static void update(Context context)
	{
		if (context == null)
			return;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null)
			return;
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		boolean result = false;
		if (processes != null)
		{
			int pid = Process.myPid();
			for (ActivityManager.RunningAppProcessInfo process : processes)
			{
				if (process.pid == pid)
				{
					result = process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
					break;
				}
			}
		}
		foreground = result;
	}
}
