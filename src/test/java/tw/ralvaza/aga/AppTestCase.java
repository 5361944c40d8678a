/*
 * Base class for the Robolectric tests below. Each test launches StartActivity through an
 * ActivityController, then calls the activity and helper classes directly, the way the game's
 * scripts would. Results are read from the messages UnityPlayer records, from the dialogs shown
 * and from the main looper. The @Before method resets static messages, billing, sign-in and server
 * state so nothing leaks between tests. Tests call idle after any step that posts to the main
 * looper, and settle or waitFor when the work runs on AsyncTask threads.
 */
package tw.ralvaza.aga;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tw.ralvaza.host.GameServer;
import tw.ralvaza.iab.IabHelper;

/**
 * Launches StartActivity as Android does and drives it as the game's scripts do. The stand-ins keep
 * their state in static fields, so each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Set by each launch. A second launch in the same test replaces both fields.
	 */
	protected ActivityController<StartActivity> controller;
	protected StartActivity activity;

	@Before
	public void resetStandIns() throws Exception {
		// Clearing the recorded messages first means sent() and the message scans see only this
		// test's traffic.
		UnityPlayer.messages.clear();
		IabHelper.reset();
		// Signing out means a launch starts with no kept account, so the first launch asks for the
		// sign-in screen.
		GoogleSignIn.getClient(null, null).signOut();
		GameServer.start(RuntimeEnvironment.getApplication());
		// Undoes any failure count an earlier test set; billing tests raise it so that many
		// deposit posts fail.
		GameServer.failPosts(0);
	}

	protected StartActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	protected StartActivity launch(Intent intent) {
		// setClass sends the intent to StartActivity whatever action and data it carries, so view
		// and push intents reach the same activity.
		intent.setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
		// setup() runs create, start, post-create, resume and visible, so the activity is resumed
		// when launch returns.
		controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
		activity = controller.get();
		// Runs the work the lifecycle calls posted to the main looper before the caller inspects
		// the activity.
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until no AsyncTask is left running or waiting. */
	protected static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long deadline = System.currentTimeMillis() + 10000;
		// Counts quiet rounds instead of stopping at the first one, so a task that posts back to
		// the looper and starts another task is still awaited.
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < deadline) {
			idle();
			Thread.sleep(20);
			// Five quiet checks 20 ms apart, about 100 ms, end the loop. Any busy check resets the
			// count to 0. After 10 s the loop ends anyway, and settle gives no sign of which way
			// it ended.
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Runs the main looper until Unity has been sent the message, for work on other threads. */
	protected static boolean waitFor(String message) throws InterruptedException {
		// Returns false only after 10 s without the message, so the caller has to assert the
		// result.
		long deadline = System.currentTimeMillis() + 10000;
		while (!sent(message) && System.currentTimeMillis() < deadline) {
			idle();
			Thread.sleep(20);
		}
		return sent(message);
	}

	/** A server on this machine; port 0 takes a free one. */
	protected static HttpServer serve(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// One context at the root sends every path to the handler.
		server.createContext("/", handler);
		server.start();
		return server;
	}

	protected static AlertDialog latestDialog() {
		// Returns null when no dialog has been shown, so the helpers below then fail.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String dialogMessage() {
		return shadowOf(latestDialog()).getMessage().toString();
	}

	protected static String dialogTitle() {
		return shadowOf(latestDialog()).getTitle().toString();
	}

	protected static void click(int which) {
		// idle afterwards runs whatever the click handler posted before the test checks the
		// result.
		latestDialog().getButton(which).performClick();
		idle();
	}

	protected static boolean sent(String message) {
		// Matches the whole message exactly, so a message with an empty argument has to be given
		// with its trailing space.
		return UnityPlayer.messages.contains(message);
	}
}
