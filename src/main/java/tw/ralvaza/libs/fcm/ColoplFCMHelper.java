/*
 * Connects Firebase Cloud Messaging to Unity. It fetches the token and subscribes to a topic
 * picked by a stored sandbox flag. It turns incoming messages into a small JSON string for Unity's
 * NativeReceiver object, and it keeps a message and URL from a launch bundle in default shared
 * preferences until they are read. init must run first, because every method that reads
 * preferences uses the static activity it stores.
 */
package tw.ralvaza.libs.fcm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FCM helper that forwards tokens and messages to Unity.
 */
public class ColoplFCMHelper {

	private static final String TAG = "ColoplFCMHelper";

	private static final String PREF_KEY_FCM_SAVED_MESSAGE = "PREF_KEY_FCM_SAVED_MESSAGE";

	private static final String PREF_KEY_FCM_SAVED_KEY_URL = "PREF_KEY_FCM_SAVED_KEY_URL";

	/**
	 * Set by init and shared by all static methods; calls that read preferences before init throw
	 * a NullPointerException.
	 */
	private static Activity activity;

	private static final String TOPIC_OSHIRASE = "android.oshirase";
	private static final String TOPIC_OSHIRASE_SANDBOX = "sandbox.android.oshirase";

	/**
	 * Written by getToken and read by subscribeOshirase and unsubscribeOshirase; if it was never
	 * written it reads as false, so the production topic is used.
	 */
	private static final String PREF_KEY_FCM_IS_SANDBOX = "PREF_KEY_FIREBASE_IS_SANDBOX";

	/**
	 * Initialize FCM Helper.
	 * 
	 * @param activity
	 */
	public static void init(Activity activity) {
		ColoplFCMHelper.activity = activity;
	}

	/**
	 * Get FCM Token. Stores the sandbox flag and subscribes to the
	 * matching topic when a token is available.
	 * 
	 * @return token.
	 */
	public static String getToken(boolean isSandbox) {
		// The flag is committed before the availability check, so it is stored even when Play
		// services are missing and null is returned.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_KEY_FCM_IS_SANDBOX, isSandbox);
		editor.commit();

		String token = null;

		// A token is fetched, and a topic subscribed, only when Play services report SUCCESS.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
				activity) == ConnectionResult.SUCCESS) {
			if (FirebaseInstanceId.getInstance() == null) {
				return null;
			}
			token = FirebaseInstanceId.getInstance().getToken();
			if(token == null) {
				return null;
			}

			Log.d(TAG, "FCMTOKEN:" + token);
			subscribeOshirase();
		}

		return token;
	}

	public static void subscribeOshirase() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		boolean isSandbox = pref.getBoolean(PREF_KEY_FCM_IS_SANDBOX, false);
		

		if (isSandbox) {
			FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_OSHIRASE_SANDBOX);
			Log.d(TAG, "subscribe TOPIC OSHIRASE for SANDBOX");
		}
		else {
			FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_OSHIRASE);
			Log.d(TAG, "subscribe TOPIC OSHIRASE for Production");
		}
		
		
	}
	
	/**
	 * Rereads the stored flag, so it leaves the topic that was subscribed only if the flag has not
	 * changed since then.
	 */
	public static void unsubscribeOshirase() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		boolean isSandbox = pref.getBoolean(PREF_KEY_FCM_IS_SANDBOX, false);

		if (isSandbox) {
			FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_OSHIRASE_SANDBOX);
		}
		else {
			FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_OSHIRASE);
		}
	}

	/**
	 * Read-and-clear: the saved message is returned once and then overwritten with an empty
	 * string, so a second call returns an empty string until a new message is saved.
	 */
	public static String getSavedMessage() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		String msg = pref.getString(PREF_KEY_FCM_SAVED_MESSAGE, "");
		pref.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, "").commit();
		return msg;
	}

	/**
	 * Same read-and-clear pattern as getSavedMessage, for the URL saved beside it.
	 */
	public static String getSavedUrl() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		String url = pref.getString(PREF_KEY_FCM_SAVED_KEY_URL, "");
		pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();
		return url;
	}

	/**
	 * Delegate unity message
	 * 
	 * @param token
	 */
	public static void onTokenRefresh(String token) {
		Log.d(TAG, "onTokenRefresh token=" + token);
		// Sends the token to the setGCMRegistrationId method of the Unity object named
		// NativeReceiver.
		UnityPlayer
				.UnitySendMessage("NativeReceiver", "setGCMRegistrationId", token);
	}

	/**
	 * Delegate unity message
	 * 
	 * @param title
	 * @param text
	 * @param data
	 */
	public static void onMessageReceived(String title, String text,
			Map<String, String> data) {
		String message = convertMessageToJson(title, text, data);
		Log.d(TAG, "onMessageReceived(title, body, data) message=" + message);
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnFcmMessageReceived",
				message);
	}

	// Only logs the message; it is not forwarded to Unity.
	public static void handleReceivedMessage(Bundle bundle) {

		String message = extractMessageFromBundle(bundle);
		Log.d(TAG, "onMessageReceived(bundle) message=" + message);

		if (message == null) {
			return;
		}
	}

	/**
	 * Save received fcm packet if contains fcm data (message_id).
	 * In this method, 
	 * <li>parse received bundle
	 * <li>convert to json string
	 * <li>save converted message to preference.
	 * @param bundle
	 */
	public static void saveFcmMessageIfAvailable(Bundle bundle) {
		// save fcm message
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

		String message = extractMessageFromBundle(bundle);
		// With no FCM message, only the saved URL is reset; a message saved earlier stays until
		// getSavedMessage reads it.
		if(message == null) {
			pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, "").commit();
			return;
		}
		
		// The url extra is stored apart from the JSON, because convertMessageToJson copies only
		// title, body, key, action and actionargs.
		String  url = bundle.getString("url", "");
		pref.edit().putString(PREF_KEY_FCM_SAVED_MESSAGE, message).commit();
		pref.edit().putString(PREF_KEY_FCM_SAVED_KEY_URL, url).commit();
		Log.d(TAG, "onMessageReceived message=" + message);

		
	}

	/**
	 * Returns null for a null bundle or one without google.message_id. Otherwise it turns every
	 * extra into a string and builds the JSON with no given title or body, so those come only from
	 * title and body extras.
	 */
	private static String extractMessageFromBundle(Bundle bundle) {
		// message is null
		if (bundle == null) {
			return null;
		}

		// message is not fcm
		if (bundle.containsKey("google.message_id") == false) {
			return null;
		}


		// convert to string
		Map<String, String> data = new HashMap<String, String>();

		for (String key : bundle.keySet()) {
			data.put(key, bundle.get(key).toString());
		}

		// convert to json
		return convertMessageToJson(null, null, data);
	}

	/**
	 * Example: title "T", text null and data {body "Hi", action "open", actionargs "3", from "x"}
	 * give {"title":"T","body":"Hi","action":"open","actionargs":"3"}. The entry from is dropped,
	 * and actionargs is kept only because action is present.
	 */
	private static String convertMessageToJson(String title, String text,
			Map<String, String> data) {

		/**
		 * title and body contained in data replace the given ones.
		 */

		if (data.containsKey("title")) {
			title = data.get("title");
		}
		if (data.containsKey("body")) {
			text = data.get("body");
		}

		JSONObject jsonObject = new JSONObject();
		try {

			// Putting a null value removes the key in org.json, so a null title or body is left
			// out of the JSON.
			jsonObject.put("title", title);
			jsonObject.put("body", text);

			if (data != null) {
				if (data.containsKey("key"))
					jsonObject.put("key", data.get("key"));
				if (data.containsKey("action")) {
					jsonObject.put("action", data.get("action"));
					if (data.containsKey("actionargs"))
						jsonObject.put("actionargs", data.get("actionargs"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A null here makes saveFcmMessageIfAvailable act as if no FCM message arrived.
			return null;
		}
		return jsonObject.toString();
	}

}
