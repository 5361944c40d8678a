package tw.ralvaza.libs;

import android.content.Context;

/**
 * Made once at launch with the application context; nothing in the app asks more of it.
 */
public class AssetInfo {

	public AssetInfo(Context context) {
	}
}
