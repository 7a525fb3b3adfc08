/*
 * Runs CrashReportTask on its own thread under Robolectric and checks the upload against a
 * loopback HTTP receiver: the form body, the per-kind counters in the CrashTimes preferences,
 * storing the payload under its key when nothing answers, and the limits that stop a report. setUp
 * points the store directory at a fresh temporary folder through a system property and clears the
 * upload URL, so by default no server is configured; startReceiver sets the URL to its own port.
 * tearDown stops the receiver and clears both properties so one test's settings never reach the
 * next.
 */
package com.netease.nis.bugrpt.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.netease.nis.bugrpt.user.UserStrategy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/** CrashReportTask end to end: upload to a loopback receiver, storing when no one answers, limits. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTaskTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private File storeDir;
	private HttpServer server;
	/** Each request the receiver got: decoded body, then its X-Report-Type header. */
	private final CopyOnWriteArrayList<String[]> received = new CopyOnWriteArrayList<String[]>();

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		storeDir = folder.newFolder("reports");
		// The task reads its store directory from this property, so it must be set before any task
		// runs; the storing checks count files there.
		System.setProperty("bugrpt.store.dir", storeDir.getPath());
		// Clearing makes "no server" the starting state; a port left from another test would
		// otherwise still be configured.
		System.clearProperty("bugrpt.upload.url");
	}

	@After
	public void tearDown()
	{
		// server stays null in the tests that never start a receiver.
		if (server != null)
			server.stop(0);
		System.clearProperty("bugrpt.upload.url");
		System.clearProperty("bugrpt.store.dir");
	}

	@Test
	public void uploadsEncodedReportAndCountsItsKind() throws Exception
	{
		startReceiver();
		// Row i holds crashTimes, caught-exception and user-log counts after the i-th upload; the
		// counters add up across the loop, e.g. after the second task crash stays 1 and caught
		// becomes 1.
		int[][] expected = { { 1, 0, 0 }, { 1, 1, 0 }, { 1, 1, 1 } }; // crash, caught, user log
		CrashInfo[] infos = { info(false, false, "IllegalStateException"), info(true, false, "NumberFormatException"),
				info(false, true, "UserLog") };
		// Running sum of body lengths; mobileTraffic must equal it after each upload.
		int traffic = 0;
		for (int i = 0; i < infos.length; i++)
		{
			CrashReportTask task = runTask(infos[i], "key" + i);
			// Each task sends exactly one request, so the count grows by one per pass.
			assertEquals(i + 1, received.size());
			String body = received.get(i)[0];
			// The X-Report-Type header is "crash" for all three kinds, the user log included.
			assertEquals("crash", received.get(i)[1]);
			traffic += body.length();

			Map<String, String> form = parseForm(body);
			// head and data are form fields whose values are Base64 text of JSON, unpacked by
			// decode.
			JSONObject head = new JSONObject(decode(form.get("head")));
			assertEquals("app-42", head.getString("appId"));
			JSONObject data = new JSONObject(decode(form.get("data")));
			assertEquals(infos[i].crashDetail, data.getString("crashinfo"));
			assertEquals(infos[i].exceptionType, data.getString("exceptiontype"));
			assertEquals("main", data.getString("tag"));
			assertEquals(context.getPackageName(), data.getString("packagename"));
			// extraInfo, userParam and sdkversion carry what runTask put in the strategy and
			// extras.
			assertEquals("user-7", data.getJSONObject("extraInfo").getString("UserId"));
			assertEquals("night", data.getJSONObject("userParam").getString("mode"));
			assertEquals("build:b1", data.getJSONObject("sdkversion").getString("build"));
			assertTrue(data.getJSONObject("crashinfoExtends").getString("ThreadInfo").contains("tid="));
			assertTrue(data.getJSONObject("machineInfo").has("sdkInt"));

			SharedPreferences times = times();
			assertEquals(expected[i][0], times.getInt("crashTimes", 0));
			assertEquals(expected[i][1], times.getInt("catchedExcepitonTimes", 0));
			assertEquals(expected[i][2], times.getInt("userLogTimes", 0));
			// Robolectric's default network is mobile: traffic counts the payload's characters.
			assertEquals(traffic, times.getInt("mobileTraffic", 0));

			// Nothing is pending after a successful upload, so uploadPending must leave the store
			// directory empty.
			task.uploadPending(); // already sent: nothing stored
			assertEquals(0, storeDir.list().length);
		}
	}

	@Test
	public void storesReportUnderKeyWhenNoServerAndOnlyOnce() throws Exception
	{
		// none set
		CrashReportTask task = runTask(info(false, false, "IllegalStateException"), "first");
		// With no upload URL the payload is written to report-<key>.txt, here report-first.txt,
		// holding the same form body a receiver would get.
		File stored = new File(storeDir, "report-first.txt");
		assertTrue(stored.isFile());
		String payload = new String(Files.readAllBytes(stored.toPath()), "UTF-8");
		assertEquals("IllegalStateException detail",
				new JSONObject(decode(parseForm(payload).get("data"))).getString("crashinfo"));
		// Deleting the file means a second store would have to write it again.
		assertTrue(stored.delete());
		// The report is already stored, so uploadPending must not write it a second time and the
		// file stays gone.
		task.uploadPending(); // already stored: not stored twice
		assertFalse(stored.exists());

		// set, but nobody answering
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		// Taking a free port and closing its socket leaves a URL where a connection is refused: a
		// server that is configured but does not answer.
		int port = socket.getLocalPort();
		socket.close();
		System.setProperty("bugrpt.upload.url", "http://127.0.0.1:" + port + "/report");
		runTask(info(true, false, "NumberFormatException"), "second");
		assertTrue(new File(storeDir, "report-second.txt").isFile());
		// Stored reports are not counted: both tasks in this test stored, and the crash and caught
		// counters stay 0.
		assertEquals(0, times().getInt("crashTimes", 0) + times().getInt("catchedExcepitonTimes", 0));
	}

	@Test
	public void reachedLimitSendsNothing() throws Exception
	{
		startReceiver();
		// With crashTimes already at 1000 the crash task must send and store nothing and leave the
		// counter at 1000.
		times().edit().putInt("crashTimes", 1000).commit();
		runTask(info(false, false, "IllegalStateException"), "crash");
		// 100 * 1024 * 1024 = 104857600 characters of mobile traffic stops even a user log, whose
		// counter stays 0.
		times().edit().putInt("mobileTraffic", 100 * 1024 * 1024).commit();
		runTask(info(false, true, "UserLog"), "log");
		assertEquals(0, received.size());
		assertEquals(0, storeDir.list().length);
		assertEquals(1000, times().getInt("crashTimes", 0));
		assertEquals(0, times().getInt("userLogTimes", 0));
	}

	private CrashReportTask runTask(CrashInfo info, String key) throws Exception
	{
		// context, key, strategy and extras are fields set before start; the key names the stored
		// file.
		CrashReportTask task = new CrashReportTask(info);
		task.context = context;
		task.key = key;
		// The strategy gives the app id for head, the user id for extraInfo and the custom
		// parameters for userParam.
		task.strategy = new UserStrategy()
		{
			@Override
			public String getAppID(Context c)
			{
				return "app-42";
			}

			@Override
			public String getUserId()
			{
				return "user-7";
			}

			@Override
			public JSONObject getUserDefineParam()
			{
				try
				{
					return new JSONObject().put("mode", "night");
				}
				catch (Exception e)
				{
					throw new AssertionError(e);
				}
			}
		};
		task.extras.put("build", "b1");
		// The task is a thread: join waits up to 30 s, and isAlive false proves it ended rather
		// than ran out the wait.
		task.start();
		task.join(30000);
		assertFalse(task.isAlive());
		return task;
	}

	/**
	 * caught and userLog choose the kind: (false, false) crash, (true, false) caught exception,
	 * (false, true) user log; the detail is the type plus " detail".
	 */
	private static CrashInfo info(boolean caught, boolean userLog, String type)
	{
		CrashInfo info = new CrashInfo(caught, userLog);
		info.exceptionType = type;
		info.crashDetail = type + " detail";
		info.tag = "main";
		return info;
	}

	private SharedPreferences times()
	{
		return context.getSharedPreferences("CrashTimes", Context.MODE_PRIVATE);
	}

	private void startReceiver() throws Exception
	{
		// Port 0 lets the system pick a free port, read back when the URL is set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/report", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				InputStream in = exchange.getRequestBody();
				// A gzip body is unpacked so received always holds the plain form text.
				if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
					in = new GZIPInputStream(in);
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					body.write(buffer, 0, n);
				received.add(new String[] { body.toString("UTF-8"),
						exchange.getRequestHeaders().getFirst("X-Report-Type") });
				// Status 200 with length -1 sends no response body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		// The task takes its upload URL from this property, so it reaches the receiver only once
		// this is set.
		System.setProperty("bugrpt.upload.url",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/report");
	}

	/**
	 * Splits a form body on "&" and on the first "=" of each pair, URL-decoding both sides;
	 * "a=b%3D" gives a mapped to "b=".
	 */
	private static Map<String, String> parseForm(String body) throws Exception
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
					URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static String decode(String base64) throws Exception
	{
		// A missing form field fails here instead of as a decode error.
		assertNotNull(base64);
		return new String(Base64.decode(base64, Base64.DEFAULT), "UTF-8");
	}
}
