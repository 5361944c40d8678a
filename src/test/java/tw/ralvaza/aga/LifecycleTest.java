/*
 * Covers how StartActivity reacts to lifecycle steps, broadcasts, keys and the options menu. Each
 * test checks the result through Unity messages or AppHelper's static state. Pausing asks Unity to
 * pause the background music. Whether a later unlock restores it depends on the keyguard being in
 * restricted input mode at the time. Key tests call onKeyDown and onKeyUp directly, and menu tests
 * run create, prepare and select on a RoboMenu in the order Android would.
 */
package tw.ralvaza.aga;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothA2dp;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.Menu;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class LifecycleTest extends AppTestCase {

	@Test
	public void pauseStopsBgmAndUnlockRestoresIt() {
		launch();
		KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		// With the keyguard in restricted input mode, pause leaves the music to be restored when
		// the user unlocks.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		controller.pause();
		assertTrue(sent("SoundManager PauseBgmFromNative false"));
		controller.resume();
		// ACTION_USER_PRESENT is the unlock broadcast; idle delivers it to the receiver registered
		// at launch.
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertTrue(sent("SoundManager RestoreBgmFromNative "));
	}

	@Test
	public void resumeWithoutKeyguardClearsTheFlagSilently() {
		launch();
		controller.pause().resume();
		// Without a locked keyguard the sound-resume flag is left at 0, so the unlock sends
		// nothing.
		assertEquals(0, AppHelper.getSoundResume());
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertFalse(sent("SoundManager RestoreBgmFromNative "));
	}

	@Test
	public void headsetBroadcastsReachUnity() {
		launch();
		// State 0, an unplug, sends nothing.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle();
		assertTrue(UnityPlayer.messages.isEmpty());
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
				.putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING));
		idle();
		// Plug state 1 gives true, becoming noisy gives false and A2DP playing gives true, in the
		// order sent.
		assertEquals("[NativeReceiver OnHeadsetPlug true, NativeReceiver OnHeadsetPlug false, NativeReceiver OnHeadsetPlug true]",
				UnityPlayer.messages.toString());
	}

	@Test
	public void wakeLockHeldBeforePauseIsTakenAgainOnResume() {
		launch();
		// Returns true only when it takes the lock; a second call while the lock is held returns
		// false.
		assertTrue(AppHelper.AcquireWakeLock());
		assertFalse(AppHelper.AcquireWakeLock());
		// Pause releases the lock but keeps the fact that it was held, so resume takes it again.
		controller.pause();
		assertFalse(AppHelper.isWakeLock());
		controller.resume();
		assertTrue(AppHelper.isWakeLock());
		assertTrue(AppHelper.ReleaseWakeLock());
		// After an explicit release, a pause and resume leave the lock released.
		controller.pause().resume();
		assertFalse(AppHelper.isWakeLock());
	}

	@Test
	public void menuKeyCountsAsLongPressOnlyAfterTheHoldTime() throws InterruptedException {
		launch();
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		// The first press starts the timing and is not consumed. A second press within the hold
		// time is not consumed either.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		// 250 ms is past the hold time, so the next down counts as a long press and returns true.
		Thread.sleep(250);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// The key up resets the timing, so a fresh press starts over.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	@Test
	public void backKeyGoesToUnityOnlyWhileEnabled() {
		launch();
		AppHelper.setEnableBackKey(false);
		// While disabled, onKeyDown returns false and leaves the key to Android. Once enabled, the
		// key is consumed.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AppHelper.setEnableBackKey(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void optionsMenuQuitAsksUnityToTerminate() {
		launch();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// Outside shop mode the first item is Quit, and selecting it sends ApplicationTerminate.
		assertEquals(activity.getString(R.string.menu_quit_app), menu.getItem(0).getTitle());
		assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
		assertTrue(sent("PlayerStatus ApplicationTerminate "));
	}

	@Test
	public void shopModeMenuShowsHistoryAndDoesNotQuit() {
		launch();
		AppHelper.setShopMode(true);
		try {
			Menu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			activity.onPrepareOptionsMenu(menu);
			assertEquals(activity.getString(R.string.menu_purchased_history), menu.getItem(0).getTitle());
			activity.onOptionsItemSelected(menu.getItem(0));
			assertFalse(sent("PlayerStatus ApplicationTerminate "));
		} finally {
			// Shop mode is static, so finally resets it for the next test even when an assertion
			// fails.
			AppHelper.setShopMode(false);
		}
	}
}
