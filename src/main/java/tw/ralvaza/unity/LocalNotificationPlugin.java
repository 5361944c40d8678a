/*
 * Schedules, cancels and clears local notifications through AlarmManager, and each public call
 * runs its work on the UI thread of UnityPlayer.currentActivity. Register sets a wake-up alarm
 * whose broadcast carries id, title and body to LocalNotificationAlarmReceiver, then records the
 * id in a JSON list in private SharedPreferences. CancelAll reads that list to rebuild and cancel
 * each alarm, then stores an empty list. Cancel and clearLocalNotification act on a single id and
 * leave the list unchanged.
 */
package tw.ralvaza.unity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalNotificationPlugin {
	/**
	 * Preferences file and key holding the registered ids as a JSON array string, for example
	 * [3,7].
	 */
	private static final String REGISTERED_NOTIFICATIONS_STORE = "tw.ralvaza.unity.LocalNotificationPlugin.NOTIFICATIONS_STORE_KEY";
	private static final String REGISTERED_NOTIFICATIONS_KEY = "NOTIFICATIONS";

	public static void Register(final int id, final String title,
			final String body, final int seconds) {
		final Activity activity = UnityPlayer.currentActivity;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Intent を用意
				Intent intent = new Intent(activity,
						LocalNotificationAlarmReceiver.class);
				intent.putExtra(LocalNotificationAlarmReceiver.EXTRA_ID, id);
				intent.putExtra(LocalNotificationAlarmReceiver.EXTRA_TITLE,
						title);
				intent.putExtra(LocalNotificationAlarmReceiver.EXTRA_BODY, body);
				// The id doubles as the request code, so each id gets its own PendingIntent;
				// registering an existing id again updates its extras and replaces its pending
				// alarm.
				PendingIntent sender = PendingIntent.getBroadcast(activity, id,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// 通知時間の設定
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.add(Calendar.SECOND, seconds); // XX秒後に通知

				// 通知（Alarm）の登録
				AlarmManager alarmManager = (AlarmManager) activity
						.getSystemService(Context.ALARM_SERVICE);

				// RTC_WAKEUP uses wall-clock time and wakes the device; for example, seconds = 90
				// fires about ninety seconds after this call.
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
						sender);
				Log.i("Unity", "SuccessSet");
				try {
					addRegisteredNotification(id);
					Log.i("Unity", "SuccessRegister");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void Cancel(final int id) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					// 通知設定時に指定したid を指定して、PendingIntent のインスタンスを再生成する
					Intent intent = new Intent(activity,
							LocalNotificationAlarmReceiver.class);
					// FLAG_NO_CREATE returns null instead of creating one when no such alarm
					// exists, so cancelling an unknown id does nothing.
					PendingIntent sender = PendingIntent.getBroadcast(activity,
							id, intent, PendingIntent.FLAG_NO_CREATE);

					// AlarmManager から sender が参照する PendingIntent を破棄する
					if (sender != null) {
						AlarmManager alarmManager = (AlarmManager) activity
								.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(sender);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public static void CancelAll() {

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Integer[] integers = getRegisteredNotifications();
					for (int id : integers) {
						// 通知設定時に指定したid を指定して、PendingIntent のインスタンスを再生成する
						Intent intent = new Intent(activity,
								LocalNotificationAlarmReceiver.class);
						PendingIntent sender = PendingIntent.getBroadcast(
								activity, id, intent,
								PendingIntent.FLAG_NO_CREATE);

						// AlarmManager から sender が参照する PendingIntent を破棄する
						if (sender != null) {
							AlarmManager alarmManager = (AlarmManager) activity
									.getSystemService(Context.ALARM_SERVICE);
							alarmManager.cancel(sender);
						}
					}
					// The list is cleared only once the loop finishes; an exception midway leaves
					// the stored ids unchanged.
					storeRegisteredNotifications(Arrays.asList(new Integer[0]));
					Log.i("Unity", "SuccessCancelAll");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}


	public static void clearLocalNotification(final int id) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					NotificationManager notificationManager = (NotificationManager) activity
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// Removes a notification already shown with this id; a pending alarm for the
					// id still fires.
					notificationManager.cancel(id);
					Log.i("Unity", "clearLocalNotification");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});


	}

	private static Integer[] getRegisteredNotifications() throws JSONException {
		final Activity activity = UnityPlayer.currentActivity;
		SharedPreferences sp = activity.getSharedPreferences(REGISTERED_NOTIFICATIONS_STORE, Context.MODE_PRIVATE);
		// A missing entry reads as "[]", giving an empty array; a stored value that is not an int
		// array throws JSONException.
		JSONArray array = new JSONArray(sp.getString(REGISTERED_NOTIFICATIONS_KEY, "[]"));
		Integer[] integers = new Integer[array.length()];
		for (int i = 0, count = array.length(); i < count; i++) {
			integers[i] = array.getInt(i);
		}

		return integers;
	}

	private static void storeRegisteredNotifications(List<Integer> notifications) {
		final Activity activity = UnityPlayer.currentActivity;
		JSONArray array = new JSONArray(notifications);
		SharedPreferences sp = activity.getSharedPreferences(REGISTERED_NOTIFICATIONS_STORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(REGISTERED_NOTIFICATIONS_KEY, array.toString());
		editor.commit();
	}

	private static void addRegisteredNotification(int notification) throws JSONException {
		// Copied into a LinkedList because Arrays.asList is fixed-size and add would throw.
		List<Integer> notifications = new LinkedList<Integer>(Arrays.asList(getRegisteredNotifications()));
		// Duplicate ids are not stored twice: with [3,7] stored, adding 7 changes nothing, while
		// adding 9 stores [3,7,9].
		if (notifications.indexOf(notification) >= 0) {
			return;
		}
		notifications.add(notification);
		storeRegisteredNotifications(notifications);
	}
}
