/*
 * The start: stands in for Android's launcher and for the game's Unity scripts. In one JVM under
 * Robolectric it starts the game-server stand-in, sets the device up as a phone is (external storage
 * mounted, the manifest's permissions granted, a battery charging at 80%), launches the real StartActivity (with a VIEW intent
 * when a URI is given) and then reads one command a line from standard input:
 *   <fully.qualified.Class> <method> [args...]  a public static call, as Unity's CallStatic makes it
 *   activity <method> [args...]                 a public method of StartActivity (currentActivity.Call)
 *   click positive|negative|neutral             taps that button of the dialog now showing
 *   result <requestCode> <resultCode>           the screen started for requestCode finishes; an OK
 *                                               result hands back the request's extras
 *   push <title> <body> [key=value...]          a push message reaches the messaging service
 *   broadcast <action> [key=int...]             a system broadcast
 *   key <KEYCODE_...> [long]                    a key press (long: held past the long-press time), to the
 *                                               dialog showing if any
 *   menu [id]                                   opens the options menu, or picks item id
 *   background | foreground                     the app is left with Home, or brought back
 *   alarm                                       the alarms set so far go off
 * Arguments are converted to the parameter types: int, long, float, boolean, String ("..." keeps
 * spaces), List<String> from comma-separated text, and $ is the value the previous line returned.
 * After each line it runs the main looper until the app is quiet and prints what came back.
 */
package tw.ralvaza.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import tw.ralvaza.aga.StartActivity;
import tw.ralvaza.libs.fcm.ColoplFirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	private ActivityController<StartActivity> controller;
	private StartActivity activity;
	private Object previous;
	private final Map<Integer, Intent> startedForResult = new HashMap<Integer, Intent>();
	private final Set<Notification> shownNotifications = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
	private int shownToasts;
	private Menu menu;

	public static void main(String[] args) {
		if (args.length > 0) {
			System.setProperty("launcher.uri", args[0]);
		}
		Result result = new JUnitCore().run(Request.method(Launcher.class, "run"));
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WAKE_LOCK, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		GameServer.start(app);

		String uri = System.getProperty("launcher.uri");
		Intent intent = uri == null
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setClass(app, StartActivity.class);
		controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
		activity = controller.get();
		System.out.println("Started " + intent);
		settleAndReport();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			List<String> words = split(line.trim());
			if (words.isEmpty() || words.get(0).startsWith("#")) {
				continue;
			}
			System.out.println("> " + line.trim());
			try {
				previous = execute(words);
				System.out.println("=> " + describe(previous));
			} catch (Throwable t) {
				Throwable cause = t.getCause() != null ? t.getCause() : t;
				System.out.println("!! " + cause);
			}
			settleAndReport();
		}
	}

	private Object execute(List<String> words) throws Exception {
		String command = words.get(0);
		List<String> args = words.subList(1, words.size());
		switch (command) {
			case "activity":
				return call(activity, StartActivity.class, args.get(0), args.subList(1, args.size()));
			case "click":
				int which = args.get(0).equals("positive") ? AlertDialog.BUTTON_POSITIVE
						: args.get(0).equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
				return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
			case "result":
				Intent request = startedForResult.remove(Integer.parseInt(args.get(0)));
				int resultCode = Integer.parseInt(args.get(1));
				shadowOf(activity).receiveResult(request, resultCode, resultCode == StartActivity.RESULT_OK ? request : null);
				return null;
			case "push":
				Map<String, String> data = new HashMap<String, String>();
				for (String pair : args.subList(2, args.size())) {
					data.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				}
				RemoteMessage message = new RemoteMessage("launcher", "m" + SystemClock.uptimeMillis(), System.currentTimeMillis(),
						data, new RemoteMessage.Notification(args.get(0), args.get(1)));
				Robolectric.setupService(ColoplFirebaseMessagingService.class).onMessageReceived(message);
				return null;
			case "broadcast":
				Intent broadcast = new Intent(args.get(0));
				for (String pair : args.subList(1, args.size())) {
					broadcast.putExtra(pair.substring(0, pair.indexOf('=')), Integer.parseInt(pair.substring(pair.indexOf('=') + 1)));
				}
				activity.sendBroadcast(broadcast);
				return null;
			case "key":
				int code = KeyEvent.keyCodeFromString(args.get(0));
				Dialog shown = ShadowDialog.getLatestDialog();
				if (shown != null && shown.isShowing()) {
					// A showing dialog has the key focus, as on a device.
					return shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)) | shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				}
				boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				if (args.size() > 1 && args.get(1).equals("long")) {
					Thread.sleep(300);
					handled = activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, code), SystemClock.uptimeMillis(), 1));
				}
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				return handled;
			case "menu":
				if (args.isEmpty()) {
					menu = new RoboMenu(activity);
					activity.onCreateOptionsMenu(menu);
					activity.onPrepareOptionsMenu(menu);
					List<String> items = new ArrayList<String>();
					for (int i = 0; i < menu.size(); i++) {
						items.add(menu.getItem(i).getItemId() + ":" + menu.getItem(i).getTitle());
					}
					return items;
				}
				MenuItem item = menu.findItem(Integer.parseInt(args.get(0)));
				return activity.onOptionsItemSelected(item);
			case "background":
				controller.pause().stop();
				return null;
			case "foreground":
				controller.restart().resume();
				return null;
			case "alarm":
				ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
				List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms());
				for (ShadowAlarmManager.ScheduledAlarm alarm : due) {
					alarms.fireAlarm(alarm);
				}
				return due.size();
			default:
				return call(null, Class.forName(command), args.get(0), args.subList(1, args.size()));
		}
	}

	private Object call(Object target, Class<?> type, String name, List<String> args) throws Exception {
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.size()
					&& (target != null || Modifier.isStatic(method.getModifiers()))) {
				Class<?>[] types = method.getParameterTypes();
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = convert(args.get(i), types[i]);
				}
				return method.invoke(target, values);
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
	}

	private Object convert(String text, Class<?> type) {
		if (text.equals("$")) {
			return previous;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.parseInt(text);
		} else if (type == long.class || type == Long.class) {
			return Long.parseLong(text);
		} else if (type == float.class || type == Float.class) {
			return Float.parseFloat(text);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(text);
		} else if (List.class.isAssignableFrom(type)) {
			return text.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(text.split(",")));
		}
		return text;
	}

	/** Runs the main looper until neither it nor a background task has had work for a while. */
	private void settleAndReport() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long quietSince = SystemClock.uptimeMillis();
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			report();
			Thread.sleep(20);
			if (!shadowOf(Looper.getMainLooper()).isIdle() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
				quietSince = SystemClock.uptimeMillis();
			} else if (SystemClock.uptimeMillis() - quietSince > 300) {
				break;
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			AlertDialog alert = (AlertDialog) dialog;
			StringBuilder buttons = new StringBuilder();
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				Button button = alert.getButton(which);
				if (button != null && button.getText().length() > 0) {
					buttons.append(buttons.length() > 0 ? ", " : "").append(button.getText());
				}
			}
			System.out.println("Dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage() + " | " + buttons);
		}
	}

	private void report() {
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; shownToasts < toasts.size(); shownToasts++) {
			System.out.println("Toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
		// Robolectric hands the started activities back newest first.
		List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
		for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
			started.add(0, next);
		}
		for (ShadowActivity.IntentForResult forResult : started) {
			startedForResult.put(forResult.requestCode, forResult.intent);
			System.out.println("Intent: " + forResult.intent.getAction() + " " + forResult.intent.getData()
					+ (forResult.requestCode >= 0 ? " (for result " + forResult.requestCode + ")" : ""));
		}
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			if (shownNotifications.add(notification)) {
				System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
						+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " (channel " + notification.getChannelId() + ")");
			}
		}
	}

	private static String describe(Object value) {
		if (value instanceof int[]) {
			return Arrays.toString((int[]) value);
		}
		return String.valueOf(value);
	}

	/** Splits on spaces; "..." makes one word with spaces, and "" an empty one. */
	private static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (word == null) {
					word = new StringBuilder();
				}
			} else if (c == ' ' && !quoted) {
				if (word != null) {
					words.add(word.toString());
					word = null;
				}
			} else {
				if (word == null) {
					word = new StringBuilder();
				}
				word.append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words;
	}
}
