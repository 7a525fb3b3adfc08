// Stand-in for the crash-report SDK's AppInfo2: the app's label and its manifest meta-data.
// Written from CrashReportTask's calls; not the SDK's code.
package com.netease.nis.bugrpt.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppInfo2
{
	public static String getAppName(Context context)
	{
		try
		{
			PackageManager manager = context.getPackageManager();
			CharSequence label = manager.getApplicationLabel(context.getApplicationInfo());
			return label == null ? "" : label.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** The &lt;meta-data&gt; value under key as text, or null when there is none. */
	public static String getMetaData(Context context, String key)
	{
		try
		{
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData == null)
				return null;
			Object value = metaData.get(key);
			return value == null ? null : String.valueOf(value);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
