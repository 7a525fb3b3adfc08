// Stand-in for the crash-report SDK's UserStrategy: the app's report settings. The app ID comes from the
// manifest meta-data "BUGRPT_APPID", the version from the package; the user fields are empty unless an
// app subclasses this and overrides the getters. Written from CrashReportTask's calls; not the SDK's code.
package com.netease.nis.bugrpt.user;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.netease.nis.bugrpt.util.AppInfo2;

import org.json.JSONObject;

public class UserStrategy
{
	public String getAppID(Context context)
	{
		String appId = AppInfo2.getMetaData(context, "BUGRPT_APPID");
		return appId == null ? "" : appId;
	}

	public String getAppVersion(Context context)
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** "" lets the report fall back to the manifest's channel meta-data. */
	public String getChannel()
	{
		return "";
	}

	public String getUserId()
	{
		return "";
	}

	public String getUserTag()
	{
		return "";
	}

	public String getScene()
	{
		return "";
	}

	public String getTrackLog()
	{
		return "";
	}

	public JSONObject getUserDefineParam()
	{
		return new JSONObject();
	}
}
