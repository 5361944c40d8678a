/*
 * Robolectric tests for AppHelper and its neighbours, each starting the activity through the base
 * class's launch and checking what reaches the activity, the Unity message list or the "config"
 * preferences. Network cases run a local HttpServer and poll until the code's background work
 * answers. Settings and referrer cases write the config file before launch, since that is the file
 * Config reads. Several steps clear messages or drain started intents first, so that later asserts
 * only see what the next call produced.
 */
package tw.ralvaza.aga;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import net.lorvavo.pyramid.appinfo.AutoAppInstaller;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class AppHelperTest extends AppTestCase {

	@Test
	public void installerDownloadsTheApkAndStartsTheInstall() throws Exception {
		launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port; only /game.apk answers 200 with a three-byte
		// body, and every other path answers 404.
		HttpServer server = serve(0, exchange -> {
			int status = exchange.getRequestURI().getPath().equals("/game.apk") ? 200 : 404;
			byte[] body = status == 200 ? "APK".getBytes(StandardCharsets.UTF_8) : new byte[0];
			// -1 sends no body at all for the 404.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tw.ralvaza.aga.apk");
			// The running app and the downloaded archive are given the same signature, which is
			// the case where the install goes ahead.
			shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
			PackageInfo signed = new PackageInfo();
			signed.signatures = new Signature[] {new Signature("0a0b")};
			shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signed);
			assertTrue(AutoAppInstaller.run(base + "/game.apk"));
			assertTrue(waitFor("AppCoreInfoAutoAppInstaller ok "));
			assertEquals("APK", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
			Intent install = shadowOf(activity).getNextStartedActivity();
			// The install is started as an activity with the package archive MIME type.
			assertEquals("application/vnd.android.package-archive", install.getType());
			// After the ok report, a second message with code 3 is expected for the same run.
			assertTrue(sent("AppCoreInfoAutoAppInstaller resv 3"));
			AutoAppInstaller.run(base + "/missing.apk");
			assertTrue(waitFor("AppCoreInfoAutoAppInstaller ng "));
			// Now the archive's signature differs from the app's, so the same download must be
			// refused.
			signed.signatures = new Signature[] {new Signature("0c0d")};
			shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signed);
			// Clears the earlier "ng" so the next waitFor can only match the new refusal.
			UnityPlayer.messages.clear();
			// Drains every intent started so far, so the final assertNull sees only what the
			// refused run would start.
			while (shadowOf(activity).getNextStartedActivity() != null) {
			}
			AutoAppInstaller.run(base + "/game.apk");
			assertTrue(waitFor("AppCoreInfoAutoAppInstaller ng "));
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void installerRefusesWithoutMountedStorage() {
		launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With unmounted storage the call returns false at once; the unreachable port is never
		// contacted.
		assertFalse(AutoAppInstaller.run("http://127.0.0.1:1/game.apk"));
	}

	@Test
	public void quitDialogOpensOnceAndEveryWayOutClearsIt() {
		launch();
		AppHelper.quit();
		// A second quit while the dialog is open must not show another one, hence exactly one
		// shown dialog.
		AppHelper.quit();
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(AppHelper.isQuitDialogOpened);
		AppHelper.quit();
		idle();
		// Cancelling, not only the negative button, must also reset the open flag.
		latestDialog().cancel();
		idle();
		assertFalse(AppHelper.isQuitDialogOpened);
	}

	@Test
	public void deviceToolsActOnTheActivity() {
		launch();
		AppHelper.OpenURL("http://publisher.example/a");
		assertEquals("http://publisher.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
		AppHelper.BootBrowserIntent("http://publisher.example/b");
		assertEquals("http://publisher.example/b", shadowOf(activity).getNextStartedActivity().getDataString());
		AppHelper.SetKeepScreenOn();
		// The flag is checked bitwise because the window carries other flags too.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		AppHelper.ClearKeepScreenOn();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AppHelper.copyToClipboard("code123");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		AppHelper.setOrientation(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// "US" is what the test environment's default locale yields.
		assertEquals("US", AppHelper.getLocale());
		assertFalse(AppHelper.isHeadsetConnected());
		assertTrue(AppHelper.checkPermissionOfNotification());
	}

	@Test
	public void installedPackageCheckSkipsSystemApps() {
		launch();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.companion";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertEquals(1, AppHelper.checkInstallPackage("com.example.companion"));
		assertEquals(0, AppHelper.checkInstallPackage("com.example.other"));
		// Reinstalling the same package with the system flag replaces it, and system apps count as
		// not installed.
		info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertEquals(0, AppHelper.checkInstallPackage("com.example.companion"));
	}

	@Test
	public void settingsComeFromConfig() {
		// Written before launch so the app's Config sees these values on startup.
		activityConfig().edit().putBoolean("screen_lock_mode", true).putBoolean("enable_ad_view", false)
				.putString("last_boot_time_server", "Tue, 15 Dec 2026 10:00:00 GMT").commit();
		launch();
		assertEquals("true", AppHelper.getScreenLockMode());
		// A stored false for ads is reported as removed, that is 1.
		assertEquals(1, AppHelper.isAdsRemoved());
		// The boot time comes from the server-time key, not the local one.
		assertEquals("Tue, 15 Dec 2026 10:00:00 GMT", AppHelper.getApplicationBootTime());
	}

	@Test
	public void referrerOpensTheFirstAffiliatePageOnce() {
		// The stray "%" checks that the value is encoded, not passed through.
		activityConfig().edit().putString("referrer", "a=1&p=2%&c=4123").commit();
		launch();
		assertTrue(AppHelper.CheckReferrerSendToAppBrowser());
		// The whole stored referrer becomes one query value: "=" as %3D, "&" as %26 and "%" as
		// %25.
		assertEquals("http://promo.example/ad/cnt_alice.php?referrer=a%3D1%26p%3D2%25%26c%3D4123",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// A second call opens nothing because the first one recorded that it was sent.
		assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
	}

	@Test
	public void referrerCampaignPicksThePage() {
		activityConfig().edit().putString("referrer", "c=6001").commit();
		launch();
		assertTrue(AppHelper.CheckReferrerSendToAppBrowser());
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("cnt2_alice.php"));
		// Campaign 6001 picks the second page; 7000, a non-number and an empty referrer open none.
		for (String referrer : new String[] {"c=7000", "c=abc", ""}) {
			// Removing the sent flag from the same config file makes each try depend on the
			// referrer alone.
			activityConfig().edit().putString("referrer", referrer).remove("ALREADY_REFERRER_SENT").commit();
			assertFalse(AppHelper.CheckReferrerSendToAppBrowser());
		}
	}

	@Test
	public void cancelledAffiliatePageEndsTheApp() {
		activityConfig().edit().putString("referrer", "c=4001").commit();
		launch();
		AppHelper.CheckReferrerSendToAppBrowser();
		Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Skips any other activities started for a result until the affiliate page's intent
		// appears.
		while (!page.getDataString().startsWith("http://promo.example/")) {
			page = shadowOf(activity).getNextStartedActivityForResult().intent;
		}
		// Cancelling the page must finish the activity.
		shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dailyCheckStoresTheServerDateAndKeepsItOn404() throws Exception {
		// Starts at 404 so the check at launch fails and stores nothing.
		final AtomicInteger status = new AtomicInteger(404);
		final AtomicInteger requests = new AtomicInteger();
		// The code asks www.google.com; the test JVM's hosts file points that name at this machine.
		HttpServer server = serve(80, exchange -> {
			exchange.sendResponseHeaders(status.get(), -1);
			exchange.close();
			requests.incrementAndGet();
		});
		try {
			launch();
			long asked = System.currentTimeMillis() + 5000;
			while (requests.get() == 0 && System.currentTimeMillis() < asked) {
				Thread.sleep(20);
			}
			// Exactly one request shows that launch itself runs the check once.
			assertEquals(1, requests.get());
			// Gives the failed answer time to be handled before asserting nothing was stored.
			Thread.sleep(200);
			assertEquals("", AppHelper.getApplicationBootTime());
			status.set(200);
			// A second run, now answered with 200, must store the server's date.
			HttpHelper.runDailyPresentChecker();
			long deadline = System.currentTimeMillis() + 5000;
			while (AppHelper.getApplicationBootTime().isEmpty() && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			// The stored value must parse as an RFC 1123 date within a minute of now.
			long served = DateTimeFormatter.RFC_1123_DATE_TIME.parse(AppHelper.getApplicationBootTime(), Instant::from).toEpochMilli();
			assertTrue(Math.abs(System.currentTimeMillis() - served) < 60000);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void inviteToolsWorkWithoutTheHiddenEndpoint() {
		launch();
		String id = KumaApiHelper.getUniqueId();
		assertFalse(id.isEmpty());
		// The id is created once and returned unchanged afterwards.
		assertEquals(id, KumaApiHelper.getUniqueId());
		KumaApiHelper.CheckInviteOwnerStatus();
		// Without the endpoint the status check must send no message at all.
		assertTrue(com.unity3d.player.UnityPlayer.messages.isEmpty());
		KumaApiHelper.GoGooglePlayMyself();
		assertEquals("market://details?id=tw.ralvaza.aga", lastStarted().getDataString());
		KumaApiHelper.OpenURL("http://publisher.example/invite");
		assertEquals("http://publisher.example/invite", lastStarted().getDataString());
		assertFalse(KumaInstallChecker.checkInstallKumaHome());
		KumaInstallChecker.launchKumaHomeMarket();
		assertTrue(lastStarted().getDataString().startsWith("market://details?id="));
	}

	private Intent lastStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The same preferences file that Config opens, read through the test application.
	 */
	private static android.content.SharedPreferences activityConfig() {
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
	}
}
