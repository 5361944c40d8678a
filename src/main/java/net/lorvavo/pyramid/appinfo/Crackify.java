/*
 * Reports signs that the app runs on a rooted device, an emulator, with ADB turned on or with mock
 * locations allowed, each as a static check that reads the current Unity activity. The checks are
 * independent, keep no state and can be called in any order. Each one handles its own errors: the
 * root check treats an unknown error as rooted, while the other three fall back to false.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class Crackify
{
	// root化されているデバイスであればtrue
	public static boolean isJailbroken() {
		// Reports not rooted only when all five superuser packages are absent and starting su
		// failed with an IOException; any other outcome counts as rooted.
		try {
			PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
			List<String> packages = Arrays.asList(
				"com.noshufou.android.su",
				"com.noshufou.android.su.elite",
				"eu.chainfire.supersu",
				"eu.chainfire.newsupersu",
				"eu.chainfire.supersu.pro"
			);
			
			int absentPackages = 0;
			for (int i = 0; i < packages.size(); i++) {
				try {
					// Only NameNotFoundException counts a package as absent; any other error
					// leaves it counted as present.
					packageManager.getApplicationInfo(packages.get(i), 0);
				} catch (PackageManager.NameNotFoundException e) {
					++absentPackages;
				} catch (Exception e) {
					// Ignore.
				}
			}
			
			int suStarted = 0;
			try {
				// The process is destroyed at once, since only whether it could be started
				// matters.
				Runtime.getRuntime().exec("su").destroy();
				suStarted = 1;
			}
			catch (IOException e) {
				// 失敗したときはsuが実行出来ないのでrootがない
			}
			catch (Exception e) {
				// An error other than IOException still counts as su having started.
				suStarted = 1;
			}
			
			if (packages.size() == absentPackages && 1 != suStarted) {
				// rootではないと判断
				return false;
			}
		}
		catch (Exception e) {
			// 不明なエラーはrootとして扱う
			return true;
		}
		// rootである
		return true;
	}

	// Emulatorか調べる
	public static boolean isEmulator() {
		boolean ret = false;

		// The loop body runs once, so break can skip the remaining checks after the first match.
		do
		{
			try {
				Activity activity = UnityPlayer.currentActivity;
				String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

				if (null == androidId){
					ret = true;
					break;
				}

				if (Build.PRODUCT.startsWith("google_sdk") || Build.PRODUCT.startsWith("sdk")){
					ret = true;
					break;
				}

				TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = telephonyManager.getDeviceId();

				// A null device ID throws here and is caught, leaving the result false.
				if (deviceId.equals("00000000000000")){
					ret = true;
					break;
				}
			} catch (Exception e) {
		        e.printStackTrace();
			}
		} while(false);

		return ret;
	}

	// デバッガーが接続されているか調べる
	public static boolean isDebuggerConnected() {
		try {
			// Reads the ADB setting rather than any debugger state; any nonzero value gives true,
			// and a missing setting defaults to 0.
			return
				((Settings.Global.getInt(
					UnityPlayer.currentActivity.getContentResolver()
					,Settings.Global.ADB_ENABLED
					,0
				)) != 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	// 仮位置情報を許可しているかを調べる
	public static boolean isMockLocationAllowed() {
		boolean is_allow = false;

		try {
	    	Activity activity = UnityPlayer.currentActivity;

	    	// From API 23 the mock-location app op is checked for this app's uid and package, and
	    	// only MODE_ALLOWED counts as allowed.
	    	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				AppOpsManager opsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
				is_allow = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), activity.getPackageName()) == AppOpsManager.MODE_ALLOWED);
			}
			else
			{
				// 旧バージョンでの処理
				is_allow = !Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Errors leave the default false, including a missing legacy setting, whose null value
		// throws on equals.
		return is_allow;
	}
}
