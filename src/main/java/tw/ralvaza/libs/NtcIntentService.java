package tw.ralvaza.libs;

import android.app.IntentService;
import android.content.Intent;

import tw.ralvaza.util.Util;

/**
 * Started by StartActivity at launch. Nothing in the app gives it work, so it only logs the start.
 */
public class NtcIntentService extends IntentService {

	private static final String TAG = "NtcIntentService";

	public NtcIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Util.dLog(TAG, "onHandleIntent");
	}
}
