// Stand-in for the crash-report SDK's StringUtils: emptiness test, length cut and the Base64 text
// encoding of report parts. Written from its callers; not the SDK's code.
package com.netease.nis.bugrpt.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class StringUtils
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/** At most max chars of s (never splitting a surrogate pair); null gives "". */
	public static String truncate(String s, int max)
	{
		if (s == null)
			return "";
		if (s.length() <= max)
			return s;
		int end = max;
		if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1)))
			end--;
		return s.substring(0, end);
	}

	/** Base64 (no line breaks) of s's UTF-8 bytes. */
	public static String encode(String s)
	{
		if (s == null)
			return "";
		return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
