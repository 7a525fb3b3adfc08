// Stand-in for the crash-report SDK's CrashHandler: the process-wide holder of the activity monitor,
// the SDK start time and the breadcrumb log. Written from CrashReportTask's calls; not the SDK's code.
package com.netease.nis.bugrpt;

import android.util.Log;

import com.netease.nis.bugrpt.monitor.ActivityStatusMonitor;

public final class CrashHandler
{
	private static final CrashHandler INSTANCE = new CrashHandler();

	private final long startTime = System.currentTimeMillis();
	private final ActivityStatusMonitor activityStatusMonitor = new ActivityStatusMonitor();

	private CrashHandler()
	{
	}

	public static CrashHandler getInstance()
	{
		return INSTANCE;
	}

	public ActivityStatusMonitor getActivityStatusMonitor()
	{
		return activityStatusMonitor;
	}

	/** Wall-clock time (ms) at which the handler came up, i.e. when crash reporting started. */
	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * Passes a breadcrumb to the system log, where the next report's syslog section
	 * (LogCollector.getSyslog) picks it up.
	 */
	public static void leaveBreadcrumb(String breadcrumb)
	{
		Log.w("bugrpt", "breadcrumb: " + breadcrumb);
	}
}
