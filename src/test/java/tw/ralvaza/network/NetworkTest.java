/*
 * Tests the networking tasks, location choice, Crypto and Config against a local HttpServer that
 * is started before each test and stopped after it. The handler records each request as "<body> |
 * <Cookie header>" in received and answers "answer to <body>". It replies with status 500 for the
 * path /fail and 200 for anything else. Each async task is run with execute and then settle, and
 * only after that do the tests assert on listener, delegate or server-side results.
 */
package tw.ralvaza.network;

import static org.junit.Assert.*;

import android.content.Context;
import android.location.Location;

import com.sun.net.httpserver.HttpServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tw.ralvaza.aga.AppTestCase;
import tw.ralvaza.config.Config;
import tw.ralvaza.util.Crypto;
import tw.ralvaza.util.LocationUtil;

public class NetworkTest extends AppTestCase {

	private HttpServer server;
	private String base;
	private final List<String> received = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port. base is built afterwards from the port the
		// server actually bound.
		server = serve(0, exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(body + " | " + exchange.getRequestHeaders().getFirst("Cookie"));
			int status = exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200;
			byte[] answer = ("answer to " + body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void formPostSendsConfigCookiesAndHandsTheAnswerOver() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The cookie is stored in the "config" preferences under "cookie". The server-side check
		// below expects the task to send it unchanged as the Cookie header.
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("cookie", "sid=1; lang=zh").commit();
		final String[] result = new String[2];
		HttpPostAsyncTask task = new HttpPostAsyncTask(context, base + "/form",
				Arrays.<NameValuePair>asList(new BasicNameValuePair("name", "a b")));
		task.setListener(listener(result));
		task.execute();
		settle();
		// Form encoding turns the space in "a b" into "+", so both the request body and the echoed
		// answer read "name=a+b".
		assertEquals("answer to name=a+b", result[0]);
		assertEquals("name=a+b | sid=1; lang=zh", received.get(0));
	}

	@Test
	public void serverErrorOrNoServerReachesOnReceiveError() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Covers two failures: a 500 answer from /fail, and port 1, where nothing listens. Each
		// must call onReceiveError and leave result[0] unset.
		for (String url : new String[] {base + "/fail", "http://127.0.0.1:1/none"}) {
			final String[] result = new String[2];
			HttpPostAsyncTask task = new HttpPostAsyncTask(context, url, new ArrayList<NameValuePair>(), null);
			task.setListener(listener(result));
			task.execute();
			settle();
			assertNull(result[0]);
			assertEquals("error", result[1]);
		}
	}

	@Test
	public void locationPostSendsOnlyTheMostAccurateLocation() throws Exception {
		HashMap<String, Location> locations = new HashMap<String, Location>();
		locations.put("network", location(25.03, 121.56, 50f));
		locations.put("gps", location(25.04, 121.57, 5f));
		// -1 makes the helper leave accuracy unset, so this location has no accuracy at all.
		locations.put("passive", location(25.05, 121.58, -1f));
		final String[] result = new String[1];
		PostLocationAsyncTask task = new PostLocationAsyncTask(RuntimeEnvironment.getApplication(), base + "/location", locations);
		task.setDelegate(answer -> result[0] = answer);
		task.execute();
		settle();
		// The body is "location=<url-encoded value>" followed by " | " and the cookie. Only the
		// value is cut out and decoded. The expected value is the encrypted list holding just the
		// gps fix, whose 5 m is the smallest accuracy.
		String sent = URLDecoder.decode(received.get(0).substring("location=".length(), received.get(0).indexOf(" | ")), "UTF-8");
		assertEquals(LocationUtil.getEncryptedLocations(new ArrayList<Location>(Arrays.asList(locations.get("gps")))), sent);
		assertTrue(result[0].startsWith("answer to location="));

		task = new PostLocationAsyncTask(RuntimeEnvironment.getApplication(), base + "/fail", locations);
		// Presetting "unchanged" shows that the delegate really was called and given null when the
		// server answers 500.
		result[0] = "unchanged";
		task.setDelegate(answer -> result[0] = answer);
		task.execute();
		settle();
		assertNull(result[0]);
	}

	@Test
	public void locationWithoutAccuracyWinsOnlyAlone() {
		HashMap<String, Location> locations = new HashMap<String, Location>();
		// An empty map yields null. A lone location without accuracy is still chosen, but any
		// location with an accuracy, even 500 m, wins over it.
		assertNull(LocationUtil.getMostAccurateLocation(locations));
		Location unknown = location(1, 1, -1f);
		locations.put("passive", unknown);
		assertSame(unknown, LocationUtil.getMostAccurateLocation(locations));
		Location rough = location(2, 2, 500f);
		locations.put("network", rough);
		assertSame(rough, LocationUtil.getMostAccurateLocation(locations));
	}

	@Test
	public void cryptoDigestsAndEncryptsTheSameWayEachTime() throws Exception {
		// The MD5 of "abc" is expected as lowercase hex. encrypt must be deterministic and differ
		// for different input, while each getGuestSeed call must give a new value.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Crypto.encryptMD5("abc"));
		String encrypted = Crypto.encrypt("5:player");
		assertEquals(encrypted, Crypto.encrypt("5:player"));
		assertNotEquals(encrypted, Crypto.encrypt("5:other"));
		assertNotEquals(Crypto.getGuestSeed(), Crypto.getGuestSeed());
	}

	@Test
	public void bootTimesAreKeptApart() {
		// The true and false boot times are kept in separate slots that persist, so a fresh Config
		// reads both back unchanged.
		Config config = new Config(RuntimeEnvironment.getApplication());
		config.setLastBootTime(true, "local");
		config.setLastBootTime(false, "server");
		Config again = new Config(RuntimeEnvironment.getApplication());
		assertEquals("local", again.getLastBootTime(true));
		assertEquals("server", again.getLastBootTime(false));
	}

	/**
	 * The listener writes the response into result[0] and the string "error" into result[1], so a
	 * test can tell which callback ran.
	 */
	private static HttpRequestListener listener(final String[] result) {
		return new HttpRequestListener() {
			@Override
			public void onReceiveError(HttpPostAsyncTask task, Exception e) {
				result[1] = "error";
			}

			@Override
			public void onReceiveResponse(HttpPostAsyncTask task, String response) {
				result[0] = response;
			}
		};
	}

	private static Location location(double latitude, double longitude, float accuracy) {
		Location location = new Location("test");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// A negative accuracy skips setAccuracy, so hasAccuracy stays false for that location.
		if (accuracy >= 0) {
			location.setAccuracy(accuracy);
		}
		return location;
	}
}
