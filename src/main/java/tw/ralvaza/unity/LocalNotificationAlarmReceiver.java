/*
 * Shows a local notification when a scheduled broadcast arrives, but only while the app is in the
 * background. Foreground state comes from a static counter that lifecycle callbacks raise on each
 * activity start or resume and lower on each stop or pause; setup registers those callbacks once
 * per process. onReceive reads id, title and body from the intent extras and posts a notification
 * under that id that opens a fixed view URI.
 */
package tw.ralvaza.unity;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import tw.ralvaza.aga.R;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {

	/**
	 * Extra keys shared with the scheduling side, which fills them when building the alarm intent.
	 */
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_BODY = "body";
	public static final String NOTIFICATION_CHANNEL = "ChannelId_1";

	/**
	 * Inner (non-static) class, so creating it needs an enclosing receiver instance, which setup
	 * supplies.
	 */
	final class LifecycleCallbacks implements
			Application.ActivityLifecycleCallbacks {
		public LifecycleCallbacks() {
			// Starts at 2 because registration happens from an activity that is already running,
			// whose start and resume were never counted.
			activeCount_g = 2;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {

		}

		@Override
		public void onActivityStopped(Activity activity) {
			// Clamped at zero so surplus stop or pause events never drive the count negative.
			activeCount_g = Math.max(activeCount_g - 1, 0);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			++activeCount_g;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			++activeCount_g;
		}

		@Override
		public void onActivityPaused(Activity activity) {
			activeCount_g = Math.max(activeCount_g - 1, 0);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
				Bundle outState) {

		}

	}

	/**
	 * Shared by all instances and changed only by LifecycleCallbacks. Example with one activity: 2
	 * after registration, a pause gives 1, a stop gives 0 (background), then a start and a resume
	 * bring it back to 2.
	 */
	static private int activeCount_g;

	static boolean isForeground() {
		return (activeCount_g >= 1);
	}

	public void setupLifecycleCallbacks() {
		try {
			// Needs UnityPlayer.currentActivity to be set; any failure is printed and swallowed.
			Application app = (Application) UnityPlayer.currentActivity
					.getApplicationContext();
			app.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Guards setup so repeated calls do not register a second set of callbacks, which would count
	 * each event twice.
	 */
	static private Boolean isSetup_g = false;

	static public void setup() {
		if (isSetup_g == false) {
			// This instance exists only to own the LifecycleCallbacks object; it is not registered
			// as a receiver.
			LocalNotificationAlarmReceiver receiver = new LocalNotificationAlarmReceiver();
			receiver.setupLifecycleCallbacks();
			isSetup_g = true;
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.i("Unity", "START onReceive()");
			if (isForeground()) {
				Log.i("Unity", "Application is foreground!!");
				return;
			}

			// A missing id falls back to 0, so all such notifications share one slot.
			int id = intent.getIntExtra(EXTRA_ID, 0);
			String title = intent.getStringExtra(EXTRA_TITLE);
			String body = intent.getStringExtra(EXTRA_BODY);

			// Tapping the notification fires an ACTION_VIEW intent for a custom-scheme URI rather
			// than launching a named activity.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(Intent.ACTION_VIEW, Uri.parse(
							"twsonetaga://so-net.tw")),
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context)
					.setContentTitle(title)
					.setContentText(body)
					.setSmallIcon(R.drawable.ic_notification0)
					.setContentIntent(contentIntent)
					.setDefaults(Notification.DEFAULT_SOUND)
					.setAutoCancel(true).setChannelId(NOTIFICATION_CHANNEL);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// If the platform supports hi-res artwork, set until LOLLIPOP
				Bitmap extraHiresIcon = BitmapFactory.decodeResource(context
						.getResources(), R.drawable.ic_notification_large);
				int extraLargeIconWidth = context
						.getResources()
						.getDimensionPixelSize(
								android.R.dimen.notification_large_icon_width);
				int extraLargeIconHeight = context
						.getResources()
						.getDimensionPixelSize(
								android.R.dimen.notification_large_icon_height);

				// Scale hi-res icons that are larger than the maximum size for
				// this device.
				if (extraHiresIcon.getWidth() > extraLargeIconWidth
						|| extraHiresIcon.getHeight() > extraLargeIconHeight) {
					// Scales to the exact system size, which can distort artwork whose aspect
					// ratio does not match.
					extraHiresIcon = Bitmap.createScaledBitmap(extraHiresIcon,
							extraLargeIconWidth, extraLargeIconHeight, true);
				}
				builder.setLargeIcon(extraHiresIcon).setTicker(title);
			}

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// 同じIDの通知は上書きされる
			notificationManager.notify(id, builder.build());

			Log.i("Unity", "SuccessReceive");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
