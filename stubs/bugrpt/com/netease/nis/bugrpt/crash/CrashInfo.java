// Stand-in for the crash-report SDK's CrashInfo: the facts of one crash, caught exception or user log
// that CrashReportTask reports. Written from CrashReportTask's reads; not the SDK's code.
package com.netease.nis.bugrpt.crash;

public class CrashInfo
{
	/** Stack trace or log text. */
	public String crashDetail;
	/** Exception class name, e.g. "java.lang.IllegalStateException". */
	public String exceptionType;
	public String tag;
	/** Thread dump taken at the crash; null makes the task take one when it builds the report. */
	public String threadInfo;
	public String anrMessage;
	public String anrTrace;

	private final boolean caughtException;
	private final boolean userLog;

	/** Neither flag: an uncaught crash. */
	public CrashInfo(boolean caughtException, boolean userLog)
	{
		this.caughtException = caughtException;
		this.userLog = userLog;
	}

	public boolean isCaughtException()
	{
		return caughtException;
	}

	public boolean isUserLog()
	{
		return userLog;
	}
}
