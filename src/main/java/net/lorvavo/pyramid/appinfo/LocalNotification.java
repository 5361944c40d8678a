/*
 * Schedules a single local notification through AlarmManager and posts it from Receiver when the
 * alarm fires, unless the app is in the foreground. setup must run first: it registers
 * LifecycleCallbacks, which keeps activeCount_g current so isForeground can tell whether an
 * activity is visible; without it the count stays 0 and every alarm is shown. notify and cancelAll
 * build their PendingIntent with the same request code and target, so they address the same alarm,
 * and notify and the receiver share the extras keys.
 */
package net.lorvavo.pyramid.appinfo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class LocalNotification
{
	/**
	 * Counts lifecycle starts and resumes minus pauses and stops, floored at 0; only
	 * LifecycleCallbacks changes it.
	 */
	static private int activeCount_g = 0;

	static boolean isForeground()
	{
		// Any count of 1 or more, such as an activity that is paused but still started, counts as
		// foreground.
		if (activeCount_g < 1) {
			Log.i("Unity", "isForeground: false");
			return false;
		}

		Log.i("Unity", "isForeground: true");
		return true;
	}

	final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks
	{
		public LifecycleCallbacks()
		{
			// Counts the current activity's start and resume, which came before registration. From
			// 2, a pause leaves 1, which still counts as foreground, and a stop brings it to 0.
			activeCount_g = 2;
		}

		public void onActivityCreated(Activity activity, Bundle bundle) {}
		public void onActivityStarted(Activity activity)   { ++activeCount_g; }
		public void onActivityResumed(Activity activity)   { ++activeCount_g; }
		/**
		 * The floor at 0 keeps extra pauses or stops from driving the count negative.
		 */
		public void onActivityPaused(Activity activity)    {   activeCount_g = Math.max(activeCount_g - 1, 0); }
		public void onActivityStopped(Activity activity)   {   activeCount_g = Math.max(activeCount_g - 1, 0); }
		public void onActivityDestroyed(Activity activity) {}
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
	}

	public LocalNotification()
	{
		try
		{
			Activity activity           = UnityPlayer.currentActivity;
			Application appContext = (Application)activity.getApplicationContext();
			// The application object receives callbacks for every activity in the process, not
			// only the current one.
			appContext.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call registers another callback and resets the count to 2.
	 */
	public static void setup()
	{
		new LocalNotification();
	}

	public static void notify(String message, long timestamp, int category, String ticker) {
		try {
			Log.i("Unity", "START notify()");
			Activity activity           = UnityPlayer.currentActivity;
			Context  appContext = activity.getApplicationContext();

			// 通知処理
			Intent intent = new Intent(appContext, Receiver.class);
			intent.putExtra(paramKeyMessage_g, message);
			intent.putExtra(paramKeyTicker_g , ticker);
			intent.putExtra(paramKeyCategory_g, category);
			// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
			// its extras, and set on the same PendingIntent replaces the earlier alarm, so only
			// the latest notify stays pending.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
				appContext
				,-1
				,intent
				,PendingIntent.FLAG_UPDATE_CURRENT
			);

			AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP takes timestamp as wall-clock milliseconds since the epoch and wakes the
			// device when the alarm fires.
			alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
			Log.i("Unity", "END notify()");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void cancel() {
		try {
			NotificationManager notificationManager = (NotificationManager)UnityPlayer
				.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes notifications this app has already shown; the scheduled alarm is left alone.
			notificationManager.cancelAll();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void cancelAll() {
		cancel();

		try {
			Activity activity           = UnityPlayer.currentActivity;
			Context  appContext = activity.getApplicationContext();
			// FLAG_NO_CREATE looks up the PendingIntent that notify made, which matches even
			// without extras because extras are ignored when intents are compared.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
				appContext
				,-1
				,new Intent(appContext, Receiver.class)
				,PendingIntent.FLAG_NO_CREATE
			);

			AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);

			pendingIntent.cancel();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 通知時パラメータ：メッセージ
	final static String paramKeyMessage_g  = "msg";
	// 通知時パラメータ：ティッカー
	final static String paramKeyTicker_g   = "ticker";
	// 通知時パラメータ：カテゴリ
	final static String paramKeyCategory_g = "category";

	public static final class Receiver extends BroadcastReceiver
	{
		static private Class<?> getClass(Context context, String className)
		{
			try {
				Class<?> clazz = context.getClassLoader().loadClass(className);
				Log.i("Unity", "class found : " + className);
				return clazz;
			}
			catch( ClassNotFoundException e )
			{
				Log.i("Unity", "class not found : " + className);
				return null;
			}
		}

		/**
		 * Tries the names in order and returns the first class that loads, or null if none do.
		 */
		static private Class<?> getActivityClass(Context context) {
			Class<?> clazz;
			String[] className = {
				"com.unity3d.player.UnityPlayerNativeActivity"
				,"com.unity3d.player.UnityPlayerActivity"
				,"com.unity3d.player.UnityPlayerProxyActivity"
			};

			for (int i = 0; i < className.length; ++i) {
				clazz = getClass(context, className[i]);

				if (clazz != null) {
					return clazz;
				}
			}

			return null;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				Log.i("Unity", "START onReceive()");
				// Alarms that fire while an activity is visible are dropped, not delayed.
				if (isForeground()) {
					Log.i("Unity", "Application is foreground!!");
					return;
				}

				// Both the message and the ticker are required.
				String message = intent.getStringExtra(paramKeyMessage_g);
				String ticker  = intent.getStringExtra(paramKeyTicker_g);

				if (message == null || ticker == null) {
					Log.i("Unity", "ERROR param not found");
					return;
				}

				// The category doubles as the notification id, so a new notification in the same
				// category replaces the earlier one.
				int id = intent.getIntExtra(paramKeyCategory_g, 0);
				PackageManager packageManager
					= context.getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

				// Looks up a drawable named notify; getIdentifier returns 0 if there is none.
				int           smallIcon   = context.getResources().getIdentifier(
					"notify", "drawable", context.getPackageName());

				Notification.Builder notification = new Notification.Builder(context);

				Class<?> activityClass = getActivityClass(context);
				PendingIntent contentIntent = PendingIntent.getActivity(
					context
					,1
					,activityClass != null ? new Intent(context, activityClass) : null
					,PendingIntent.FLAG_UPDATE_CURRENT
				);

				String title = (String)packageManager.getApplicationLabel(applicationInfo);

				notification
					.setContentIntent(contentIntent)
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(smallIcon)
					.setLargeIcon(BitmapFactory.decodeResource(
						context.getResources()
						,applicationInfo.icon)
					)
					.setTicker(ticker)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_ALL);

				NotificationManager notificationManager = (NotificationManager)context
					.getSystemService(Context.NOTIFICATION_SERVICE);

				// The package name as tag together with the category id identify the notification,
				// which is what lets a repeated category replace it.
				notificationManager.notify(
					context.getPackageName()
					,id
					,notification.build()
				);
				Log.i("Unity", "END onReceive()");

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
