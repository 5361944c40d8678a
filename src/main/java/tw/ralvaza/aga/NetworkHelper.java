package tw.ralvaza.aga;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game server's address and a few strings shared across launches. init must run first.
 */
public class NetworkHelper {

	private static final String PREF_FILE_NAME = "NetworkHelper";
	private static Context context;

	public static void init(Activity activity) {
		context = activity.getApplicationContext();
	}

	/**
	 * The game server's base address, from the string resource game_server_host.
	 */
	public static String getHost() {
		return context.getString(R.string.game_server_host);
	}

	public static void setSharedString(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}

	/**
	 * @return the stored value, or "" when none was stored
	 */
	public static String getSharedString(String key) {
		return getPreferences().getString(key, "");
	}

	private static SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	}
}
