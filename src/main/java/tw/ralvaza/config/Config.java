package tw.ralvaza.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences. One instance per caller; all of them read and
 * write the same file.
 */
public class Config {

	private static final String PREF_FILE_NAME = "config";
	private static final String KEY_SCREEN_LOCK_MODE = "screen_lock_mode";
	private static final String KEY_ENABLE_AD_VIEW = "enable_ad_view";
	private static final String KEY_LAST_BOOT_TIME_LOCAL = "last_boot_time_local";
	private static final String KEY_LAST_BOOT_TIME_SERVER = "last_boot_time_server";
	private static final String KEY_REFERRER = "referrer";
	private static final String KEY_COOKIE = "cookie";

	private SharedPreferences prefs;

	public Config(Context context) {
		prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	}

	public boolean getScreenLockMode() {
		return prefs.getBoolean(KEY_SCREEN_LOCK_MODE, false);
	}

	/**
	 * Ads are shown until something turns them off.
	 */
	public boolean getEnableAdView() {
		return prefs.getBoolean(KEY_ENABLE_AD_VIEW, true);
	}

	/**
	 * @param local true for the time this device recorded, false for the time the server reported
	 */
	public String getLastBootTime(boolean local) {
		return prefs.getString(local ? KEY_LAST_BOOT_TIME_LOCAL : KEY_LAST_BOOT_TIME_SERVER, "");
	}

	public void setLastBootTime(boolean local, String time) {
		prefs.edit().putString(local ? KEY_LAST_BOOT_TIME_LOCAL : KEY_LAST_BOOT_TIME_SERVER, time).apply();
	}

	/**
	 * The install referrer as the store delivered it, e.g. "a=1&p=2&c=4123"; "" when none came.
	 */
	public String getReferrerAtInstalled() {
		return prefs.getString(KEY_REFERRER, "");
	}

	/**
	 * Cookies for the game server, as "name=value" pairs separated by ";".
	 */
	public String getCookie() {
		return prefs.getString(KEY_COOKIE, "");
	}
}
