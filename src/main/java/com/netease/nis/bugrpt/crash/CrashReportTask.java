/*
 * Builds a crash report from a CrashInfo on its own thread, then uploads it or, if the upload
 * fails, saves it through ReportStore under key. run() checks the active network and the
 * CrashFilter limits, and builds the body through buildReportBody, which uses buildCrashData and
 * its helpers. It sends the body with PayloadCodec and then raises counters in the "CrashTimes"
 * preferences. A static lock makes run() calls from all instances take turns. The context and
 * strategy fields must be set before the thread starts; without them the report body or run()
 * itself fails inside its catch blocks.
 */
package com.netease.nis.bugrpt.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.monitor.ActivityStatusMonitor;
import com.netease.nis.bugrpt.util.AppInfo2;
import com.netease.nis.bugrpt.util.CrashFilter;
import com.netease.nis.bugrpt.util.DeviceInfo;
import com.netease.nis.bugrpt.util.LogCollector;
import com.netease.nis.bugrpt.util.PayloadCodec;
import com.netease.nis.bugrpt.util.ReportStore;
import com.netease.nis.bugrpt.util.StringUtils;
import com.netease.nis.bugrpt.user.UserStrategy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashReportTask extends Thread implements Runnable
{
	/**
	 * Holds the lengths of the head and data strings, recorded while the body is built, so they
	 * can be passed on if the report concerns an OutOfMemoryError.
	 */
	private LinkedList<String> breadcrumbs = new LinkedList<String>();

	private CrashInfo crashInfo = null;
	private static ReentrantLock lock = new ReentrantLock();

	public UserStrategy strategy = null;
	public Context context = null;
	public JSONObject extras = new JSONObject();
	public String key = "";
	/**
	 * Stays true until the report is either uploaded or saved.
	 */
	private boolean pending = true;
	private String payload = "";
	public boolean compress = true;

	public CrashReportTask(CrashInfo info)
	{
		crashInfo = info;
	}

	/**
	 * Saves only when a payload exists and it is still pending. pending clears only when save
	 * returns true, so a later call retries a failed save.
	 */
	public final synchronized void uploadPending()
	{
		if (pending && !payload.equals(""))
		{
			boolean result = ReportStore.getInstance().save(payload, key);
			pending = !result;
		}
	}

	@Override
	public final void run()
	{
		// The lock is static, so it is shared by every task. It is released in finally, which
		// means the early returns below also free it.
		lock.lock();
		try
		{
			// 判断应该上传还是保存
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Stays 0 when there is no manager, no available network or a network type other than
			// Wi-Fi or mobile. Only the value 3 (mobile) changes behaviour later: it enables the
			// mobile limit check and the traffic accounting.
			int networkType = 0;

			if (manager != null)
			{
				NetworkInfo networkInfo = manager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isAvailable())
				{
					int currentType = networkInfo.getType();
					if (currentType == ConnectivityManager.TYPE_WIFI)
					{
						networkType = 1;
					}
					else if (currentType == ConnectivityManager.TYPE_MOBILE)
					{
						networkType = 3;
					}
				}
			}
			CrashFilter crashFilter = new CrashFilter(context);
			if (networkType == 3 && crashFilter.isMobileLimitReached())
				return;

			// Returning here happens before the payload is built, so payload stays empty and
			// uploadPending would have nothing to save.
			if (crashFilter.isLimitReached(crashInfo))
				return;

			this.payload = buildReportBody(crashInfo);

			// A failed upload goes to local storage. If that save also fails, pending stays true.
			if (!PayloadCodec.upload(payload, PayloadCodec.ReportType.CRASH, compress))
			{
				uploadPending();
				return;
			}

			// Clearing pending here stops a later uploadPending call from saving a report that was
			// already sent.
			this.pending = false;

			// add crashTimes
			try
			{
				String timesKey;
				// Checks run in order, so an info that is both a caught exception and a user log
				// is counted under catchedExcepitonTimes.
				if (crashInfo.isCaughtException())
				{
					timesKey = "catchedExcepitonTimes";
				}
				else if (crashInfo.isUserLog())
				{
					timesKey = "userLogTimes";
				}
				else
				{
					timesKey = "crashTimes";
				}
				SharedPreferences preferences = crashFilter.context
						.getSharedPreferences("CrashTimes", Context.MODE_PRIVATE);
				// A missing key reads as 0, so the first report of each kind stores 1.
				int times = preferences.getInt(timesKey, 0) + 1;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(timesKey, times);
				editor.commit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// add mobileTraffic
			if (networkType == 3)
			{
				// Traffic is counted in characters of the uncompressed payload string. For
				// example, a 2000-character payload adds 2000 to mobileTraffic even when it was
				// sent compressed.
				int length = payload.length();
				try
				{
					SharedPreferences preferences = crashFilter.context
							.getSharedPreferences("CrashTimes", Context.MODE_PRIVATE);
					int traffic = preferences.getInt("mobileTraffic", 0) + length;
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("mobileTraffic", traffic);
					editor.commit();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (NoClassDefFoundError noClassDefFoundError)
		{
			noClassDefFoundError.printStackTrace();
		}
		finally
		{
			lock.unlock();
		}

	}

	private static JSONObject buildAnrInfo(Context context, CrashInfo info)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			// Thread info captured with the crash wins; the current threads are collected only
			// when none was captured. If any put throws, the object is returned with the fields
			// filled so far.
			if (info.threadInfo != null)
			{
				jsonObject.put("ThreadInfo", info.threadInfo);
			}
			else
			{
				jsonObject.put("ThreadInfo", LogCollector.getThreadInfo());
			}
			jsonObject.put("Syslog", LogCollector.getSyslog(context));
			jsonObject.put("AnrMessage", info.anrMessage);
			jsonObject.put("AnrTrace", info.anrTrace);
		}
		catch (Exception e)
		{
		}
		return jsonObject;
	}

	/**
	 * 获取渠道名称
	 * 
	 * @return 渠道名称
	 */
	private static String getChannelName(Context context)
	{

		// Keys are tried in this order and the first non-empty value wins. The method returns ""
		// when none is set.
		String[] metaKey = { "UMENG_CHANNEL", "TD_CHANNEL_ID", "CHANNEL" };

		for (int i = 0; i < metaKey.length; i++)
		{

			String value = AppInfo2.getMetaData(context, metaKey[i]);

			if (!StringUtils.isEmpty(value))
			{

				return value;

			}

		}

		return "";
	}

	private JSONObject buildExtraInfo(Context context)
	{
		// Each field stays "" when there is no strategy.
		String channel = "", userid = "", usertag = "", scene = "", userlog = "";

		if (null != strategy)
		{
			channel = strategy.getChannel();
			userid = strategy.getUserId();
			usertag = strategy.getUserTag();
			scene = strategy.getScene();
			userlog = strategy.getTrackLog();
		}

		final ActivityStatusMonitor activityStatusMonitor = CrashHandler
				.getInstance().getActivityStatusMonitor();

		final boolean background;
		if (null == activityStatusMonitor)
		{
			// With no monitor the app is treated as in the background, so Focus is 1. Focus is 1
			// whenever the app is not in the foreground.
			background = true;
		}
		else
		{
			background = !activityStatusMonitor.isForeground();
			ActivityStatusMonitor.update(this.context);
		}

		// A channel from the strategy takes priority; the manifest meta-data is read only when it
		// is empty.
		if (StringUtils.isEmpty(channel))
			channel = getChannelName(context);

		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("Channel", channel);
			jsonObject.put("UserId", userid);
			jsonObject.put("UserTag", usertag);
			jsonObject.put("Scene", scene);
			jsonObject.put("UserLog", userlog);
			jsonObject.put("Focus", background ? 1 : 0);
		}
		catch (Exception e)
		{
		}

		return jsonObject;

	}

	private JSONObject getUserDefineParams()
	{
		return null == strategy ? new JSONObject() : strategy.getUserDefineParam();
	}

	private String buildCrashData(CrashInfo info)
	{
		// Stays "" if any step below throws, which makes buildReportBody leave out the data and
		// return an empty body.
		String crashData = "";
		JSONObject jsonObject = new JSONObject();
		try
		{
			// app basic fields
			final Context ctx = this.context;
			String appName = AppInfo2.getAppName(ctx);
			String versionName = strategy.getAppVersion(ctx);
			String packageName = ctx.getPackageName();
			// crash info is cut to 96K
			String infoString = StringUtils.truncate(info.crashDetail, 98304);
			jsonObject.put("crashinfo", infoString);
			jsonObject.put("appname", appName);
			jsonObject.put("version", versionName);
			jsonObject.put("packagename", packageName);
			jsonObject.put("tag", info.tag);
			jsonObject.put("exceptiontype", info.exceptionType);
			jsonObject.put("crashinfoExtends", buildAnrInfo(ctx, info));

			jsonObject.put(
					"machineInfo",
					DeviceInfo.collect(
							ctx, CrashHandler.getInstance().getStartTime()));
			// When this runs, only the head breadcrumb has been recorded, because the data length
			// is added after this method returns.
			flushBreadcrumbsOnOom(infoString);

			jsonObject.put("extraInfo", buildExtraInfo(ctx));
			jsonObject.put("userParam", null == strategy ? new JSONObject()
					: strategy.getUserDefineParam());
			jsonObject.put("sdkversion", buildParams());

			crashData = StringUtils.encode(jsonObject.toString());

		}
		catch (Exception e)
		{
		}
		return crashData;
	}

	private String buildReportBody(CrashInfo info)
	{
		String reportBody = "";
		try
		{
			Map<String, String> body = new HashMap<String, String>();

			// build head
			String appID = this.strategy.getAppID(this.context);
			// The head is always included; whether anything is encoded depends only on data being
			// non-empty.
			String head = PayloadCodec.encodeHead(appID, true);
			body.put("head", head);

			boolean needUpload = false;
			addBreadcrumb("head:" + head.length());

			// build data
			String data = buildCrashData(info);
			if (!data.equals(""))
			{
				body.put("data", data);
				addBreadcrumb("data:" + data.length());
				needUpload = true;
			}

			if (needUpload)
			{
				reportBody = PayloadCodec.encodeParams(body, "UTF-8");
			}

		}
		catch (Exception e)
		{
		}

		return reportBody;
	}

	private JSONObject buildParams()
	{
		JSONObject jsonObject = new JSONObject();
		// Copies only String values and prefixes each with its key. For example, extras
		// {"sdk":"2.1"} gives {"sdk":"sdk:2.1"}; values of any other type are dropped.
		Iterator<String> iterator = extras.keys();
		try
		{
			while (iterator.hasNext())
			{
				String key = iterator.next();
				Object obj = extras.get(key);
				if (obj instanceof String)
				{
					jsonObject.put(key, key + ":" + obj);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;
	}

	private void addBreadcrumb(String breadcrumb)
	{
		try
		{
			if (breadcrumbs != null)
			{
				breadcrumbs.add(breadcrumb);
			}
		}
		catch (Exception e)
		{
		}
	}

	private void flushBreadcrumbsOnOom(String crashDetail)
	{
		try
		{
			// Breadcrumbs are forwarded only when the detail contains both substrings.
			if (crashDetail.contains("java.lang.OutOfMemoryError")
					&& crashDetail.contains("bugrpt"))
			{
				for (String breadcrumb : breadcrumbs)
				{
					CrashHandler.leaveBreadcrumb(breadcrumb);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * These private setters return this so calls can be chained; the same fields are also public
	 * and can be set directly.
	 */
	private CrashReportTask setCompress(boolean compress)
	{
		this.compress = compress;
		return this;
	}

	private CrashReportTask setContext(Context context)
	{
		this.context = context;
		return this;
	}

	private CrashReportTask setStrategy(UserStrategy strategy)
	{
		this.strategy = strategy;
		return this;
	}

	private CrashReportTask setKey(String key)
	{
		this.key = key;
		return this;
	}

	private CrashReportTask setExtras(JSONObject extras)
	{
		this.extras = extras;
		return this;
	}
}
