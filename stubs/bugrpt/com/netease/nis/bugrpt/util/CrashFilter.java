// Stand-in for the crash-report SDK's CrashFilter: daily limits on reports sent, read from the counts
// that CrashReportTask keeps in the "CrashTimes" preferences. Written from its callers; not the SDK's code.
package com.netease.nis.bugrpt.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nis.bugrpt.crash.CrashInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashFilter
{
	private static final String PREFS = "CrashTimes";
	/** The day (yyyyMMdd) the counts belong to; a new day starts them from zero. */
	private static final String DAY_KEY = "countDay";
	// Count keys as CrashReportTask writes them (spelling included).
	private static final String[] COUNT_KEYS =
			{ "crashTimes", "catchedExcepitonTimes", "userLogTimes", "mobileTraffic" };

	private static final int CRASH_LIMIT = 50;
	private static final int CAUGHT_EXCEPTION_LIMIT = 50;
	private static final int USER_LOG_LIMIT = 50;
	/** Payload characters sent over mobile data per day. */
	private static final int MOBILE_TRAFFIC_LIMIT = 1024 * 1024;

	public Context context;

	public CrashFilter(Context context)
	{
		this.context = context;
	}

	public boolean isMobileLimitReached()
	{
		return preferences().getInt("mobileTraffic", 0) >= MOBILE_TRAFFIC_LIMIT;
	}

	/** Whether today's reports of info's kind (caught exception, user log or crash) are used up. */
	public boolean isLimitReached(CrashInfo info)
	{
		SharedPreferences preferences = preferences();
		if (info.isCaughtException())
			return preferences.getInt("catchedExcepitonTimes", 0) >= CAUGHT_EXCEPTION_LIMIT;
		if (info.isUserLog())
			return preferences.getInt("userLogTimes", 0) >= USER_LOG_LIMIT;
		return preferences.getInt("crashTimes", 0) >= CRASH_LIMIT;
	}

	/** The counts, cleared first when they belong to an earlier day. */
	private SharedPreferences preferences()
	{
		SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		String day = preferences.getString(DAY_KEY, null);
		if (!today.equals(day))
		{
			SharedPreferences.Editor editor = preferences.edit();
			// Counts found with no day recorded are taken as today's.
			if (day != null)
			{
				for (String key : COUNT_KEYS)
					editor.remove(key);
			}
			editor.putString(DAY_KEY, today);
			editor.commit();
		}
		return preferences;
	}
}
