package tw.ralvaza.util;

import android.util.Log;

public class Util {

	private static final String TAG = "aga";

	/**
	 * A null tag falls back to the app's tag, and a null message is logged as "null".
	 */
	public static void dLog(String tag, String msg) {
		Log.d(tag == null ? TAG : tag, String.valueOf(msg));
	}

	public static void eLog(String tag, String msg) {
		Log.e(tag == null ? TAG : tag, String.valueOf(msg));
	}
}
