/*
 * Part of the billing stand-in (see IabHelper): hands every broadcast it receives to its listener.
 * StartActivity uses it for the store's purchase updates and for headset broadcasts.
 */
package tw.ralvaza.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

	public interface IabBroadcastListener {
		void receivedBroadcast(Intent intent);
	}

	private final IabBroadcastListener listener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) {
			listener.receivedBroadcast(intent);
		}
	}
}
