// Stand-in for the crash-report SDK's PayloadCodec: encodes a report's head and form body and POSTs it
// to the upload address in the system property "bugrpt.upload.url" (the SDK's server is not rebuilt).
// Written from CrashReportTask's calls; not the SDK's code.
package com.netease.nis.bugrpt.util;

import android.os.Build;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class PayloadCodec
{
	/** The setting that holds the address reports are POSTed to. */
	public static final String UPLOAD_URL_PROPERTY = "bugrpt.upload.url";

	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 10000;

	public enum ReportType
	{
		CRASH
	}

	/** The report head (app ID, platform, OS level, time) as JSON, Base64-encoded when encode is set. */
	public static String encodeHead(String appId, boolean encode)
	{
		JSONObject head = new JSONObject();
		try
		{
			head.put("appId", appId == null ? "" : appId);
			head.put("platform", "Android");
			head.put("sdkInt", Build.VERSION.SDK_INT);
			head.put("time", System.currentTimeMillis());
		}
		catch (Exception e)
		{
		}
		return encode ? StringUtils.encode(head.toString()) : head.toString();
	}

	/** params as an application/x-www-form-urlencoded body, keys in sorted order. */
	public static String encodeParams(Map<String, String> params, String charset)
			throws UnsupportedEncodingException
	{
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet())
		{
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), charset));
		}
		return body.toString();
	}

	/**
	 * POSTs payload (gzip-compressed when compress is set) to the address in "bugrpt.upload.url".
	 * True only when the server answered 2xx; no address set, an empty payload, no answer or an error
	 * status all give false.
	 */
	public static boolean upload(String payload, ReportType type, boolean compress)
	{
		String address = System.getProperty(UPLOAD_URL_PROPERTY);
		if (StringUtils.isEmpty(address) || StringUtils.isEmpty(payload))
			return false;
		HttpURLConnection connection = null;
		try
		{
			byte[] body = payload.getBytes("UTF-8");
			if (compress)
			{
				ByteArrayOutputStream packed = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(packed);
				gzip.write(body);
				gzip.close();
				body = packed.toByteArray();
			}
			URL url = new URL(address);
			if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol()))
				return false;
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setRequestProperty("X-Report-Type", type.name().toLowerCase(java.util.Locale.US));
			if (compress)
				connection.setRequestProperty("Content-Encoding", "gzip");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null)
			{
				byte[] buffer = new byte[1024];
				while (in.read(buffer) != -1)
				{
				}
				in.close();
			}
			return status >= 200 && status < 300;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
