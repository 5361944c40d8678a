/*
 * Receives Firebase token-refresh callbacks, reads the current token and passes it to the FCM
 * helper, which forwards it to Unity.
 */
package tw.ralvaza.libs.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ColoplFirebaseInstanceIdService extends
		FirebaseInstanceIdService {
	protected static final String TAG = "ColoplFirebaseInstan";

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(TAG, "Refreshed token: " + refreshedToken);

		// Notify unity
		ColoplFCMHelper.onTokenRefresh(refreshedToken);
	}

}
