/*
 * Checks what a launch sets up and how launch intents turn into start parameters. A plain launch
 * is checked for the Unity view, the notification channel, the started NtcIntentService and the
 * sign-in request. View intents are checked for the path-and-query start parameter and for which
 * k/v pairs reach the player preferences. A push-style intent is checked for the notification
 * start parameter.
 */
package tw.ralvaza.aga;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import tw.ralvaza.libs.NtcIntentService;

public class LaunchTest extends AppTestCase {

	@Test
	public void launchHostsUnityAndPreparesServices() {
		launch();
		FrameLayout layout = activity.findViewById(R.id.UnityLayout);
		// The Unity view is the first child of the UnityLayout frame.
		assertSame(activity.mUnityPlayer.getView(), layout.getChildAt(0));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel("ChannelId_1"));
		assertEquals(NtcIntentService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// The billing helper keeps the launched activity in a static field for its later static
		// calls.
		assertSame(activity, InAppBillingHelper.activity);
		// The silent sign-in found no account, so the sign-in screen was asked for.
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1001, signIn.requestCode);
	}

	@Test
	public void viewIntentGivesStartParamAndSavesAllowedKey() {
		// The start parameter is the path plus query. k names a preference key and v its value,
		// and both are saved here because host and key are accepted.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("examplegame://www.publisher.example/path?k=lt&v=abc")));
		assertEquals("/path?k=lt&v=abc", AppHelper.GetStartParam());
		assertEquals("abc", playerPrefs().getString("lt", null));
		// Reset sets both parameters to empty strings, not null.
		AppHelper.ResetStartParams();
		assertEquals("", AppHelper.GetStartParam());
		assertEquals("", AppHelper.GetNotificationStartParam());
	}

	@Test
	public void otherKeysHostsAndSchemesAreNotSaved() {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("examplegame://publisher.example/p?k=xx&v=1")));
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("examplegame://other.example/p?k=lt&v=2")));
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("examplegame:/p?k=lt&v=4")));
		// Each launch overwrites the start parameter, so only the last is checked. None of the
		// three saves its pair: xx is not an accepted key, other.example is not the accepted host,
		// and the last has no host.
		assertEquals("/p?k=lt&v=4", AppHelper.GetStartParam());
		assertFalse(playerPrefs().contains("xx"));
		assertFalse(playerPrefs().contains("lt"));
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("twsonetaga://publisher.example/p?k=lt&v=3")));
		// A different scheme gives no start parameter at all and saves nothing.
		assertNull(AppHelper.GetStartParam());
		assertFalse(playerPrefs().contains("lt"));
	}

	@Test
	public void notificationLaunchGivesNotificationStartParam() {
		// google.message_id marks a launch from a push. Its startParam extra becomes the
		// notification start parameter, and the view start parameter stays null.
		launch(new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "1").putExtra("startParam", "/news?id=3"));
		assertEquals("/news?id=3", AppHelper.GetNotificationStartParam());
		assertNull(AppHelper.GetStartParam());
	}

	private static SharedPreferences playerPrefs() {
		// The player preferences are the file named after the package.
		Context context = RuntimeEnvironment.getApplication();
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
}
