/*
 * Stand-in for the activity class that Unity's library holds. LocalNotification.Receiver looks it
 * up by name to open the game from a notification; it does nothing itself.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
