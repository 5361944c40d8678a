/*
 * Drives Google Play Games sign-in, sign-out, achievements and cloud saves through StartActivity.
 * A launch with no kept account starts the sign-in screen for result with request code 1001. The
 * tests answer that screen through the shadow activity and then check the Unity messages and the
 * activity's signed-in state. The signIn helper gives later tests a signed-in activity with an
 * empty message list, so each test sees only its own messages.
 */
package tw.ralvaza.aga;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import tw.ralvaza.libs.gms.SaveGames;

public class GameServicesTest extends AppTestCase {

	@Test
	public void firstLaunchSignsInThroughTheSignInScreen() {
		launch();
		// The first activity started for result after launch is the sign-in screen. Its result
		// hands the same intent back as data.
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, signIn);
		idle();
		assertTrue(sent("NativeReceiver OnCompleteSignInGameService success"));
		assertTrue(activity.isSignedIn());
		assertNotNull(AppHelper.getGameServicePlayerId());
		// A successful sign-in is recorded in the player preferences under have_ever_signin_v2.
		assertEquals("true", activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
				.getString("have_ever_signin_v2", null));

		activity.signout();
		idle();
		assertTrue(sent("NativeReceiver OnCompleteSignOutGameService success"));
		assertFalse(activity.isSignedIn());
		// Sign-out clears the player id as well as the signed-in state.
		assertNull(activity.getPlayerId());
	}

	@Test
	public void cancelledSignInReportsFailure() {
		launch();
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		// RESULT_CANCELED with no data is how a dismissed sign-in screen answers.
		shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(sent("NativeReceiver OnCompleteSignInGameService failure"));
		assertFalse(activity.isSignedIn());
	}

	@Test
	public void silentSignInWithoutAnswerIsSentAgainOnResume() {
		launch();
		// Drains every request the launch made, so the checks below count only new ones.
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
			// The launch's own requests.
		}
		controller.pause().resume();
		idle();
		// A resume with no pending sign-in starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		activity.signin();
		controller.pause().resume();
		idle();
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
		// After signin() and a resume, exactly two requests are pending; a third read finds none.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void laterLaunchUsesTheKeptAccountWithoutAsking() {
		// The helper signs in once. The second launch then finds the kept account and asks for no
		// sign-in screen.
		signIn();
		launch();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(activity.isSignedIn());
		assertNotNull(activity.getSnapshotsClient());
	}

	@Test
	public void achievementsAreUnlockedAndSynced() {
		signIn();
		activity.unlockAchievement("b");
		idle();
		assertTrue(sent("NativeReceiver OnAchievementUpdated {\"achievementId\":\"b\",\"statusCode\":1}"));
		activity.syncUnlockedAchievements(new ArrayList<String>(Arrays.asList("a", "b", "c")));
		idle();
		// b was unlocked above, so the sync reports only a and c.
		assertTrue(sent("NativeReceiver OnAchievementSyncUnlocked {\"achievementIds\":[\"a\",\"c\"]}"));
		activity.syncUnlockedAchievements(new ArrayList<String>());
		// An empty list sends an empty object straight away, with no idle needed.
		assertTrue(sent("NativeReceiver OnAchievementSyncUnlocked {}"));
	}

	@Test
	public void achievementCallsWhileSignedOutDoNothing() {
		launch();
		activity.unlockAchievement("a");
		activity.syncUnlockedAchievements(new ArrayList<String>(Arrays.asList("a")));
		idle();
		// While signed out there is no snapshots client, and neither call sends any achievement
		// message.
		assertTrue(activity.getSnapshotsClient() == null);
		for (String message : com.unity3d.player.UnityPlayer.messages) {
			assertFalse(message, message.contains("Achievement"));
		}
	}

	@Test
	public void signInAndShowAchievementShowsTheListAfterSignIn() {
		launch();
		// Discards the launch's own sign-in request.
		shadowOf(activity).getNextStartedActivityForResult();
		activity.signInAndShowAchievement();
		idle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1001, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, request.intent);
		idle();
		ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
		// Skips any further 1001 sign-in requests until the achievements list request, which uses
		// 1000.
		while (list.requestCode == 1001) {
			list = shadowOf(activity).getNextStartedActivityForResult();
		}
		assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, list.intent.getAction());
		assertEquals(1000, list.requestCode);
	}

	@Test
	public void cloudSaveIsLoadedBack() throws Exception {
		signIn();
		// save returns true before the ok message exists. That message only appears after settle.
		assertTrue(SaveGames.save(activity.getSnapshotsClient(), "slot", "data"));
		settle();
		assertTrue(sent("AppCoreInfoSaveGames save ok"));
		SaveGames.load(activity.getSnapshotsClient(), "slot");
		idle();
		assertTrue(sent("AppCoreInfoSaveGames load data"));
		SaveGames.load(activity.getSnapshotsClient(), "slot");
		idle();
		// Each load sends the data again, so two loads of the slot give two identical messages.
		assertEquals(2, java.util.Collections.frequency(com.unity3d.player.UnityPlayer.messages, "AppCoreInfoSaveGames load data"));
		SaveGames.load(activity.getSnapshotsClient(), "never-saved");
		idle();
		// A slot never saved loads as an empty argument.
		assertTrue(sent("AppCoreInfoSaveGames load "));
	}

	/** Launches and signs in through the sign-in screen, as a first launch does. */
	private void signIn() {
		launch();
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, signIn);
		idle();
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
			// The launch asked twice; both screens are answered by now.
		}
		// Clearing the messages keeps the sign-in messages out of the calling test's checks.
		com.unity3d.player.UnityPlayer.messages.clear();
	}
}
