// Stand-in for the crash-report SDK's LogCollector: a dump of all threads and this process's system log.
// Written from CrashReportTask's calls; not the SDK's code.
package com.netease.nis.bugrpt.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

public class LogCollector
{
	private static final int MAX_CHARS = 64 * 1024;

	/** Every live thread with its state and stack, in the style of a thread dump. */
	public static String getThreadInfo()
	{
		StringBuilder dump = new StringBuilder();
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
		{
			Thread thread = entry.getKey();
			dump.append('"').append(thread.getName()).append("\" prio=").append(thread.getPriority())
					.append(" tid=").append(thread.getId()).append(' ').append(thread.getState())
					.append('\n');
			for (StackTraceElement frame : entry.getValue())
				dump.append("\tat ").append(frame).append('\n');
			dump.append('\n');
			if (dump.length() > MAX_CHARS)
				break;
		}
		return StringUtils.truncate(dump.toString(), MAX_CHARS);
	}

	/**
	 * The last lines that this process wrote to the system log (logcat); "" where there is no logcat,
	 * e.g. on a desktop JVM.
	 */
	public static String getSyslog(Context context)
	{
		java.lang.Process process = null;
		StringBuilder log = new StringBuilder();
		try
		{
			process = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", "500",
					"--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null && log.length() < MAX_CHARS)
				log.append(line).append('\n');
			reader.close();
		}
		catch (Exception e)
		{
			// No logcat here: the report goes without a system log.
		}
		finally
		{
			if (process != null)
				process.destroy();
		}
		return StringUtils.truncate(log.toString(), MAX_CHARS);
	}
}
