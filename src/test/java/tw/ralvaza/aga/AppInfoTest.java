/*
 * Robolectric tests for the app-info helpers that talk to Unity: dialogs are driven through their
 * buttons and back key, and results are read from UnityPlayer.messages. Device tests feed sticky
 * broadcasts, window insets and installed packages into the test environment, then check the
 * packed or array values the helpers return. The last test writes a real PNG and checks the scaled
 * copy and the media store insert that records it.
 */
package tw.ralvaza.aga;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.InsetsController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import net.lorvavo.pyramid.appinfo.Alert;
import net.lorvavo.pyramid.appinfo.AppReview;
import net.lorvavo.pyramid.appinfo.Crackify;
import net.lorvavo.pyramid.appinfo.DatePicker;
import net.lorvavo.pyramid.appinfo.DeviceInformation;
import net.lorvavo.pyramid.appinfo.GooglePlayServiceCheck;
import net.lorvavo.pyramid.appinfo.NativeSaveCameraRoll;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

public class AppInfoTest extends AppTestCase {

	@Test
	public void reviewDialogAcceptOpensStoreAndIsNotShownAgain() {
		launch();
		AppReview.initialize();
		// These arguments meet the conditions, so the dialog shows and the call returns true.
		assertTrue(AppReview.openReviewDialogIfMeetsConditions(0, 1, 1, "app.id", "Review", "Like it?", "Yes", "No", "Later"));
		assertEquals("Like it?", dialogMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(sent("AppCoreInfoAppReview onClickDialogButton 2"));
		// Accepting opens the store page for the given app id.
		assertEquals("market://details?id=app.id", shadowOf(activity).getNextStartedActivity().getDataString());
		AppReview.openReviewDialogIfMeetsConditions(0, 1, 1, "app.id", "Review", "Like it?", "Yes", "No", "Later");
		// After accepting, the same call only reports code 5 instead of showing again.
		assertTrue(sent("AppCoreInfoAppReview onClickDialogButton 5"));
	}

	@Test
	public void reviewConditionsAndLaterReminder() {
		launch();
		AppReview.initialize();
		// Both this call and the next fail the conditions, each sending code 4, hence two copies.
		AppReview.openReviewDialogIfMeetsConditions(3, 1, 1, "app.id", "", "Like it?", "Yes", "No", "Later");
		AppReview.openReviewDialogIfMeetsConditions(0, 2, 1, "app.id", "", "Like it?", "Yes", "No", "Later");
		assertEquals(2, java.util.Collections.frequency(com.unity3d.player.UnityPlayer.messages, "AppCoreInfoAppReview onClickDialogButton 4"));
		AppReview.openReviewDialog("app.id", "", "Like it?", "Yes", "No", "Later");
		// The neutral button is "Later" and sets the agree state to 1.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, AppReview.getAgreeState());
		// After "Later" the same arguments now give code 4, the third one.
		AppReview.openReviewDialogIfMeetsConditions(0, 1, 1, "app.id", "", "Like it?", "Yes", "No", "Later");
		assertEquals(3, java.util.Collections.frequency(com.unity3d.player.UnityPlayer.messages, "AppCoreInfoAppReview onClickDialogButton 4"));
		// Changing the last argument to 0 lets the dialog show despite the earlier "Later".
		AppReview.openReviewDialogIfMeetsConditions(0, 1, 0, "app.id", "", "Like it?", "Yes", "No", "Later");
		assertTrue(latestDialog().isShowing());
		AppReview.resetAgreeState();
		assertEquals(0, AppReview.getAgreeState());
	}

	@Test
	public void alertReportsOk() {
		launch();
		assertTrue(Alert.show("Title", "Message", "OK"));
		assertEquals("Message", dialogMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		// OK sends the report with an empty value after "resv".
		assertTrue(sent("AppCoreInfoAlert resv "));
		com.unity3d.player.UnityPlayer.messages.clear();
		Alert.show("Title", "Message", "OK");
		idle();
		// Going back must send the same report and clear the static dialog field.
		latestDialog().onBackPressed();
		idle();
		assertTrue(sent("AppCoreInfoAlert resv "));
		assertNull(Alert.dialog_g);
		Alert.show("Title", "Message", "OK");
		Alert.close();
		// close dismisses a dialog that is still open.
		assertFalse(latestDialog().isShowing());
	}

	@Test
	public void datePickerReportsDecideAndCancel() {
		launch();
		assertTrue(DatePicker.show("Birthday", "Decide", "Cancel"));
		click(AlertDialog.BUTTON_POSITIVE);
		// The dialog starts on a fixed date, which the decide report carries.
		assertTrue(sent("AppCoreInfoDatePicker decide 1995-01-01"));
		DatePicker.show("Birthday", "Decide", "Cancel");
		click(AlertDialog.BUTTON_NEGATIVE);
		// Cancelling reports the same date with "cancel".
		assertTrue(sent("AppCoreInfoDatePicker cancel 1995-01-01"));
		com.unity3d.player.UnityPlayer.messages.clear();
		DatePicker.show("Birthday", "Decide", "Cancel");
		idle();
		latestDialog().onBackPressed();
		idle();
		assertTrue(sent("AppCoreInfoDatePicker cancel 1995-01-01"));
		assertNull(DatePicker.dialog_g);
		DatePicker.show("Birthday", "Decide", "Cancel");
		DatePicker.close();
		assertFalse(latestDialog().isShowing());
	}

	@Test
	public void batteryIsPackedAsTypeAndPercent() {
		launch();
		// Packed as type shifted left 8 bits plus percent: 0x0364 is type 3 and 100 percent, the
		// same as the full-battery case below.
		assertEquals(0x0364, DeviceInformation.getBatteryStatus());
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Level 45 of scale 50 gives 90 percent, and discharging gives type 1.
		assertEquals((1 << 8) | 90, DeviceInformation.getBatteryStatus());
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
		// With level 100 and no scale extra the percent is still 100, and full gives type 3.
		assertEquals((3 << 8) | 100, DeviceInformation.getBatteryStatus());
	}

	@Test
	public void displaySizesAndSafeAreaWithoutCutout() {
		launch();
		int[] real = DeviceInformation.getRealSize();
		// Without system bars or a cutout, the display size equals the real size.
		assertArrayEquals(real, DeviceInformation.getDisplaySize());
		// The safe area is x, y, width, height and covers the whole screen here.
		assertArrayEquals(new int[] {0, 0, real[0], real[1]}, DeviceInformation.getSafeAreaPlugin());
		assertEquals(60f, DeviceInformation.getDisplayRefreshRate(), 0.01f);
	}

	@Test
	public void safeAreaStartsBelowTheCutoutTop() {
		launch();
		// Robolectric gives windows no cutout, so one is put into the window's insets state.
		Object root = ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView(), "getViewRootImpl");
		InsetsController insets = ReflectionHelpers.getField(root, "mInsetsController");
		insets.getState().setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 20), null, null, null, null));
		// Recomputing the window insets makes the new cutout visible to the helper.
		ReflectionHelpers.callInstanceMethod(root, "getWindowInsets", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		int[] real = DeviceInformation.getRealSize();
		// A top inset of 80 moves y to 80, and the height loses 80 + 20 = 100.
		assertArrayEquals(new int[] {0, 80, real[0], real[1] - 100}, DeviceInformation.getSafeAreaPlugin());
	}

	@Test
	public void tamperChecksFindToolsAndRootApps() {
		launch();
		install("com.hexview.android.memspector.pro", 0);
		// This package is installed as a system app, which the check must ignore.
		install("com.cih.game_cih", ApplicationInfo.FLAG_SYSTEM);
		CheatAppsChecker.init(activity);
		int result = CheatAppsChecker.checkRooted();
		// Only the low byte holds the mask bits.
		assertEquals(CheatAppsChecker.MASK_HAS_MEMSPECTOR, result & 0xff);
		// Each found tool is listed with a trailing comma.
		assertTrue(CheatAppsChecker.getDetectedList().contains("Memspector,"));
		assertFalse(CheatAppsChecker.getDetectedList().contains("GameCIH"));
		install("eu.chainfire.supersu", 0);
		// Installing this package alone is enough for the root check to report true.
		assertTrue(Crackify.isJailbroken());
		assertFalse(Crackify.isDebuggerConnected());
		// Turning ADB on counts as a connected debugger.
		Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
		assertTrue(Crackify.isDebuggerConnected());
	}

	@Test
	public void playServicesAreReportedAvailable() {
		launch();
		// 0 means available.
		assertEquals(0, GooglePlayServiceCheck.check());
	}

	@Test
	public void savedPictureIsScaledBesideTheOriginalAndRegistered() throws Exception {
		launch();
		File dir = Files.createTempDirectory("shots").toFile();
		File original = new File(dir, "shot.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", original);
		// With 100, the 200 by 100 image comes out 100 by 50, the aspect kept.
		NativeSaveCameraRoll.save(original.getPath(), 100);
		// The copy sits beside the original, named with a stamp of eight and six digits.
		File[] saved = dir.listFiles((d, name) -> name.matches("shot\\.\\d{8}_\\d{6}\\.png"));
		assertEquals(1, saved.length);
		BufferedImage scaled = ImageIO.read(saved[0]);
		assertEquals(100, scaled.getWidth());
		assertEquals(50, scaled.getHeight());
		ContentResolver resolver = activity.getContentResolver();
		ShadowContentResolver.InsertStatement insert = shadowOf(resolver).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		ContentValues values = insert.getContentValues();
		// The inserted row points at the saved copy, not the original.
		assertEquals(saved[0].getPath(), values.getAsString(MediaStore.Images.Media.DATA));
	}

	/**
	 * The flags let a test install a package either as a user app or as a system app.
	 */
	private static void install(String packageName, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
