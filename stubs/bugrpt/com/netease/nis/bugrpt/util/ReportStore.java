// Stand-in for the crash-report SDK's ReportStore: keeps a report that could not be sent as a file under
// its key, in the folder named by the system property "bugrpt.store.dir" (default: <java.io.tmpdir>/bugrpt,
// which on Android is the app's cache folder). Written from CrashReportTask's calls; not the SDK's code.
package com.netease.nis.bugrpt.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

public class ReportStore
{
	/** The setting that names the folder reports are kept in. */
	public static final String STORE_DIR_PROPERTY = "bugrpt.store.dir";

	private static final ReportStore INSTANCE = new ReportStore();

	private ReportStore()
	{
	}

	public static ReportStore getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Writes payload to the file "report-&lt;key, URL-encoded&gt;.txt", replacing an earlier one under
	 * the same key. Returns whether the report is now kept.
	 */
	public synchronized boolean save(String payload, String key)
	{
		if (payload == null)
			return false;
		File temp = null;
		try
		{
			String folder = System.getProperty(STORE_DIR_PROPERTY);
			File dir = StringUtils.isEmpty(folder)
					? new File(System.getProperty("java.io.tmpdir"), "bugrpt") : new File(folder);
			if (!dir.isDirectory() && !dir.mkdirs())
				return false;
			File target = new File(dir, "report-" + URLEncoder.encode(key == null ? "" : key, "UTF-8") + ".txt");
			temp = new File(dir, target.getName() + ".tmp");
			OutputStream out = new FileOutputStream(temp);
			try
			{
				out.write(payload.getBytes("UTF-8"));
				out.flush();
			}
			finally
			{
				out.close();
			}
			if (target.exists() && !target.delete())
				return false;
			if (!temp.renameTo(target))
				return false;
			temp = null;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (temp != null)
				temp.delete();
		}
	}
}
