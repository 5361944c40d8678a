/*
 * Checks Firebase push messaging and two local notification paths. Push tests call the messaging
 * and instance-id services directly, then read what reaches Unity and the notification manager.
 * The local notification tests schedule alarms through LocalNotificationPlugin or
 * LocalNotification and fire every scheduled alarm through the shadow alarm manager. They check
 * that a notification shows only once the activity is stopped, not while it is in front or only
 * paused.
 */
package tw.ralvaza.aga;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

import net.lorvavo.pyramid.appinfo.LocalNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import tw.ralvaza.libs.fcm.ColoplFCMHelper;
import tw.ralvaza.libs.fcm.ColoplFirebaseInstanceIdService;
import tw.ralvaza.libs.fcm.ColoplFirebaseMessagingService;
import tw.ralvaza.unity.LocalNotificationAlarmReceiver;
import tw.ralvaza.unity.LocalNotificationPlugin;

public class NotificationsTest extends AppTestCase {

	@Test
	public void tokenSubscribesTheTopicOfTheStoredFlag() {
		launch();
		// The flag picks the topic: true subscribes sandbox.android.oshirase and false subscribes
		// android.oshirase. Each unsubscribe below removes the topic subscribed just before it.
		assertEquals(FirebaseInstanceId.getInstance().getToken(), ColoplFCMHelper.getToken(true));
		assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sandbox.android.oshirase"));
		ColoplFCMHelper.unsubscribeOshirase();
		assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sandbox.android.oshirase"));
		ColoplFCMHelper.getToken(false);
		assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("android.oshirase"));
		ColoplFCMHelper.unsubscribeOshirase();
		assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("android.oshirase"));
	}

	@Test
	public void pushReachesUnityAndShowsANotification() throws Exception {
		launch();
		Map<String, String> data = new HashMap<String, String>();
		data.put("title", "T");
		data.put("body", "B");
		data.put("key", "k");
		data.put("action", "open");
		data.put("actionargs", "x");
		// other is not a known key and is left out of the JSON.
		data.put("other", "y");
		deliver(data, new RemoteMessage.Notification("Shown", "Text"));
		JSONObject json = new JSONObject(lastMessage("NativeReceiver OnFcmMessageReceived "));
		// The JSON keeps the five known keys in a fixed order, which this string comparison relies
		// on.
		assertEquals("{\"title\":\"T\",\"body\":\"B\",\"key\":\"k\",\"action\":\"open\",\"actionargs\":\"x\"}", json.toString());
		// The notification part supplies the shown title, and the app's channel is used.
		Notification shown = notifications().getAllNotifications().get(0);
		assertEquals("Shown", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("ChannelId_1", shown.getChannelId());
	}

	@Test
	public void pushJsonDropsActionArgsWithoutActionAndEmptyNotification() throws Exception {
		launch();
		Map<String, String> data = new HashMap<String, String>();
		data.put("actionargs", "x");
		// actionargs alone, with no action and no notification part.
		deliver(data, null);
		JSONObject json = new JSONObject(lastMessage("NativeReceiver OnFcmMessageReceived "));
		// A missing title becomes an empty string, and actionargs is dropped because no action
		// came with it.
		assertEquals("", json.getString("title"));
		assertFalse(json.has("actionargs"));
	}

	@Test
	public void tokenRefreshReachesUnity() {
		launch();
		// setupService creates the service through its lifecycle before onTokenRefresh is called
		// by hand.
		Robolectric.setupService(ColoplFirebaseInstanceIdService.class).onTokenRefresh();
		assertTrue(sent("NativeReceiver setGCMRegistrationId " + FirebaseInstanceId.getInstance().getToken()));
	}

	@Test
	public void launchFromPushSavesMessageAndUrlForOneRead() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1").putExtra("title", "News")
				.putExtra("url", "http://publisher.example/news"));
		assertEquals("News", new JSONObject(ColoplFCMHelper.getSavedMessage()).getString("title"));
		assertEquals("http://publisher.example/news", ColoplFCMHelper.getSavedUrl());
		// Each getter gives its value once and an empty string after, so the second reads are
		// empty.
		assertEquals("", ColoplFCMHelper.getSavedMessage());
		assertEquals("", ColoplFCMHelper.getSavedUrl());
	}

	@Test
	public void unityPluginSetsAndCancelsAlarmsOncePerId() {
		launch();
		LocalNotificationPlugin.Register(7, "t", "b", 60);
		// Registering id 7 twice still leaves a single alarm for it.
		LocalNotificationPlugin.Register(7, "t", "b", 60);
		LocalNotificationPlugin.Register(8, "t", "b", 60);
		idle();
		assertEquals(2, alarms().getScheduledAlarms().size());
		// Stored ids are a JSON array in registration order, with no duplicate.
		assertEquals("[7,8]", storedIds());
		// Cancel removes only that id's alarm; CancelAll clears the rest and empties the stored
		// list.
		LocalNotificationPlugin.Cancel(7);
		idle();
		assertEquals(1, alarms().getScheduledAlarms().size());
		LocalNotificationPlugin.CancelAll();
		idle();
		assertEquals(0, alarms().getScheduledAlarms().size());
		assertEquals("[]", storedIds());
	}

	@Test
	public void unityPluginAlarmShowsOnlyInBackground() {
		launch();
		// Resets the static isSetup_g flag before setup, so a value from an earlier test cannot
		// carry over.
		ReflectionHelpers.setStaticField(LocalNotificationAlarmReceiver.class, "isSetup_g", false);
		LocalNotificationAlarmReceiver.setup();
		LocalNotificationPlugin.Register(7, "title", "body", 60);
		idle();
		// Fired while the activity is in front, so nothing is shown.
		fireAlarms();
		assertTrue(notifications().getAllNotifications().isEmpty());

		// Registered again before each case so there is an alarm to fire.
		LocalNotificationPlugin.Register(7, "title", "body", 60);
		idle();
		controller.pause();
		// Paused is not enough. Only after stop does firing show the notification under id 7.
		fireAlarms();
		assertTrue(notifications().getAllNotifications().isEmpty());

		LocalNotificationPlugin.Register(7, "title", "body", 60);
		idle();
		controller.stop();
		fireAlarms();
		Notification shown = notifications().getNotification(7);
		assertEquals("body", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("ChannelId_1", shown.getChannelId());
		LocalNotificationPlugin.clearLocalNotification(7);
		idle();
		assertNull(notifications().getNotification(7));
	}

	@Test
	public void appinfoNotificationShowsInBackgroundAndOpensTheGame() {
		launch();
		LocalNotification.setup();
		// Due a minute ahead; firing the alarm directly skips the wait. 3 is the id the
		// notification is shown under, as read below.
		LocalNotification.notify("msg", System.currentTimeMillis() + 60000, 3, "tick");
		controller.pause();
		fireAlarms();
		assertTrue(notifications().getAllNotifications().isEmpty());
		LocalNotification.notify("msg", System.currentTimeMillis() + 60000, 3, "tick");
		controller.stop();
		fireAlarms();
		Notification shown = notifications().getNotification(activity.getPackageName(), 3);
		assertEquals("msg", shown.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens UnityPlayerActivity.
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		LocalNotification.cancel();
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void appinfoCancelAllRemovesTheAlarmAndMissingTickerShowsNothing() {
		launch();
		LocalNotification.setup();
		LocalNotification.notify("msg", System.currentTimeMillis() + 60000, 3, "tick");
		// cancelAll leaves no scheduled alarm.
		LocalNotification.cancelAll();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		controller.pause().stop();
		// With no ticker extra the receiver shows nothing, even with the activity stopped.
		new LocalNotification.Receiver().onReceive(activity, new Intent().putExtra("msg", "m").putExtra("category", 4));
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	private void deliver(Map<String, String> data, RemoteMessage.Notification notification) {
		// Builds a RemoteMessage and hands it to a set-up messaging service, as a push delivery
		// would.
		Robolectric.setupService(ColoplFirebaseMessagingService.class)
				.onMessageReceived(new RemoteMessage("sender", "id1", 1L, data, notification));
	}

	/**
	 * Returns the argument of the last message with the prefix, or null if there is none.
	 */
	private static String lastMessage(String prefix) {
		String last = null;
		for (String message : com.unity3d.player.UnityPlayer.messages) {
			if (message.startsWith(prefix)) {
				last = message.substring(prefix.length());
			}
		}
		return last;
	}

	private String storedIds() {
		// The preferences file and key where the plugin keeps its registered ids.
		return activity.getSharedPreferences("tw.ralvaza.unity.LocalNotificationPlugin.NOTIFICATIONS_STORE_KEY", Context.MODE_PRIVATE)
				.getString("NOTIFICATIONS", null);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	private void fireAlarms() {
		// Walks a copy of the alarm list, so firing an alarm does not change the list while it is
		// being read.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new java.util.ArrayList<>(alarms().getScheduledAlarms())) {
			alarms().fireAlarm(alarm);
		}
		// Runs the receivers' posted work so the notifications exist before they are checked.
		idle();
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
