/*
 * Static bridge between the game engine and the Android activity. init stores the StartActivity,
 * reads the app version and creates a Handler, and setConfig stores the Config. The other methods
 * read those values or act on the stored activity, so init must run before anything that uses
 * activity, and setConfig before anything that reads config. Methods that change the window, show
 * dialogs or touch the clipboard post their work with runOnUiThread, so it runs on the UI thread
 * whichever thread calls them. Install referrer parsing decides whether to open a promotion page
 * in the browser, and the default shared preferences record that it was opened so it happens at
 * most once.
 */
package tw.ralvaza.aga;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import tw.ralvaza.config.Config;
import tw.ralvaza.util.Util;

/**
 * @Description 各種ヘルパー
 */
public class AppHelper {
    /**
     * Assigned by init through a cast, so passing an Activity that is not a StartActivity throws
     * ClassCastException.
     */
    public static StartActivity activity;

    private static Config config;
    /**
     * Only stored and returned here, with no other effect in this class.
     */
    private static boolean shopMode = false;

    /**
     * Stays "" when the package lookup in init fails.
     */
    private static String version = "";

    /**
     * Public and mutable, and nothing in this class changes it from 0.
     */
    public static int soundResume = 0;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so init must be called on a
     * thread that has one, such as the UI thread.
     */
    private static Handler handler;

    private static boolean isShowingDialog = false;

    /**
     * Names looked up by reflection in checkPermissionOfNotification.
     */
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    public static void init(Activity _activity) {
        activity = (StartActivity) _activity;
        version = "";
        try {
            // If the package is not found, the exception is swallowed and version keeps the "" set
            // just above.
            PackageInfo packageInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        handler = new Handler();
    }

    public static void setShopMode(boolean mode) {
        shopMode = mode;
    }

    public static boolean getShopMode() {
        return shopMode;
    }

    public static void setConfig(Config _config) {
        config = _config;
    }

    /**
     * Returns the flag as the text "true" or "false", not as a boolean.
     */
    public static String getScreenLockMode() {
        return config.getScreenLockMode() ? "true" : "false";
    }

    public static int getSoundResume() {
        return soundResume;
    }

    /**
     * Returns 1 when the config has the ad view disabled and 0 otherwise.
     */
    public static int isAdsRemoved() {
        return !config.getEnableAdView() ? 1 : 0;
    }

    public static String getApplicationBootTime() {
        return config.getLastBootTime(false);
    }


    /**
     * Guards quit so repeated calls show only one dialog; every way the dialog closes resets it.
     */
    public static boolean isQuitDialogOpened = false;

    public static void quit() {
        if (isQuitDialogOpened) {
            return;
        }
        isQuitDialogOpened = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(activity.getString(R.string.dialog_title_quit_fullname));
                dialog.setMessage(activity.getString(R.string.dialog_message_quit));
                dialog.setPositiveButton(activity.getString(R.string.dialog_button_quit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isQuitDialogOpened = false;
                        // Ends the process at once without finishing the activity.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                dialog.setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Util.dLog(null, "Cancel");
                        isQuitDialogOpened = false;
                    }
                });
                // Back key or outside-touch dismissal fires neither button listener, so without
                // this reset no later quit call would show a dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Util.dLog(null, "Back key Cancel");
                        isQuitDialogOpened = false;
                    }
                });
                dialog.create().show();
            }
        });
    }

    /**
     * Notifies the engine object "PlayerStatus" through its "ApplicationTerminate" method. It does
     * not end the process; ProcessKillCommit does that.
     */
    public static void PrepareKillProcess() {
        UnityPlayer.UnitySendMessage("PlayerStatus", "ApplicationTerminate", "");
    }

    public static void ProcessKillCommit() {
        // The activity is finished before the process is killed.
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //　ＧＥＯ情報を取得する時、このメソッドを使う
    public static String getLocale() {
        // The country part of the locale, which can be "" when the locale has no country.
        String country = activity.getResources().getConfiguration().locale.getCountry();
        Util.dLog("CLIENT LOCALE", country);
        return country;
    }

    public static String GetInstallReferrerAtInstall() {
        // Casts the application context to the app's own application class to reach its config.
        return ((ColoplApplication) activity.getApplicationContext()).getConfig().getReferrerAtInstalled();
    }

    /**
     * Parses the install referrer as a query string such as "a=1&p=2&c=4123". Keys and values are
     * URL-decoded, a pair that fails to decode is skipped, a key without "=" gets "", unknown keys
     * are ignored, and a repeated key keeps its last value.
     */
    public static boolean CheckReferrerSendToAppBrowser() {
        String packedString = GetInstallReferrerAtInstall();

        Util.dLog("REFERRER - CHECKSTATE : ", packedString);
        // An empty referrer yields one empty pair whose key matches no case, so c stays "" and the
        // parse below returns false.
        String[] map = packedString.split("&");

        String a = "", p = "", c = "";

        for (String str : map) {
            // For "a=1=2" only "1" becomes the value and the rest is dropped.
            String[] tmp = str.split("=");
            try {
                String key = URLDecoder.decode(tmp[0], "UTF-8");
                String value = "";
                if (tmp.length > 1) {
                    value = URLDecoder.decode(tmp[1], "UTF-8");
                    try {
                        // The parsed number is discarded; the value is kept as text either way.
                        Integer.valueOf(value);
                    } catch (NumberFormatException e) {
                        // do nothing
                    }
                }
                switch (key) {
                    case "a":
                        a = value;
                        break;
                    case "p":
                        p = value;
                        break;
                    case "c":
                        c = value;
                        break;
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // do nothing
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(a).append(":")
                .append(p).append(":")
                .append(c);
        Util.dLog("UserManager", "SetPromotionCode " + sb.toString());

        // Picks the page by campaign number: c=4123 opens the first page, c=6500 the second, and
        // c=5000 or a non-numeric c returns false without opening anything.
        try {
            int cmpn = Integer.valueOf(c);
            if (4000 <= cmpn && cmpn <= 4999) {
                return BootAffiliateBrowser(false);
            } else if (6000 <= cmpn && cmpn <= 6999) {
                return BootAffiliateBrowser(true);
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean BootAffiliateBrowser(boolean flagSecondPage) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Once this flag is true the method returns false on every later call.
        boolean alreadyHasSent = sp.getBoolean("ALREADY_REFERRER_SENT", false);
        if (alreadyHasSent)
            return false;

        String referer = GetInstallReferrerAtInstall();
        String encodedReferer = "";
        try {
            // On failure the referrer is sent as an empty parameter.
            encodedReferer = URLEncoder.encode(referer, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }
        String address = "http://promo.example/ad/" + (flagSecondPage ? "cnt2_alice.php" : "cnt_alice.php") + "?" + "referrer" + "=" + encodedReferer;
        // The flag is written before the browser is started, so even a failed start counts as
        // sent. apply writes asynchronously.
        sp.edit().putBoolean("ALREADY_REFERRER_SENT", true).apply();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent, StartActivity.AFFILIATE_BROWSER_REQUEST_CODE);
        return true;
    }

    public static void OpenURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    //　外部ブラウザを開く
    public static void BootBrowserIntent(String address) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        activity.startActivity(intent);
    }

    /**
     * Returns 1 when an installed non-system app has exactly this package name and 0 otherwise;
     * system apps are skipped even on an exact match.
     */
    public static int checkInstallPackage(String pkgName) {
        int noMatchFacility = 0, matchFacility = 1;
        List<ApplicationInfo> packageList = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo info : packageList) {
            // システムアプリを判定から除外する
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) continue;

            // 生存確認したいアプリ以外は無視
            if (pkgName.equals(info.packageName)) {
                return matchFacility;
            }
        }
        return noMatchFacility;
    }

    /**
     * Keeps the display on while this activity's window is visible, until ClearKeepScreenOn
     * removes the flag.
     */
    public static void SetKeepScreenOn() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("AppHelper", "SetKeepScreenOn Add");
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void ClearKeepScreenOn() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("AppHelper", "SetKeepScreenOn Clear");
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static String getGameServicePlayerId() {
        return activity.getPlayerId();
    }

    /**
     * copyText is final so the posted Runnable can capture it; the copy happens later on the UI
     * thread, not before this method returns.
     */
    public static void copyToClipboard(final String copyText) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData cd = ClipData.newPlainText("CopyText", copyText);
                cm.setPrimaryClip(cd);
            }
        });
    }

    public static boolean isWakeLock() {
        return activity.isWakeLock();
    }

    public static boolean ReleaseWakeLock() {
        return activity.ReleaseWakeLock();
    }

    public static boolean AcquireWakeLock() {
        return activity.AcquireWakeLock();
    }

    public static String GetStartParam() {
        return activity.mStartParam;
    }

    public static String GetNotificationStartParam() {
        return activity.mNotificationStartParam;
    }

    /**
     * Clears both launch parameters to "", so the getters above return "" until the activity
     * stores new ones.
     */
    public static void ResetStartParams() {
        activity.mStartParam = "";
        activity.mNotificationStartParam = "";
    }

    public static void setEnableBackKey(boolean enable) {
        activity.setEnabelBackKey(enable);
    }

    /**
     * Push通知の許可状態の確認ができる
     * @return true=Push許可, false=Push拒否（もしくは取得エラー）
     */
    public static boolean checkPermissionOfNotification(){
        try {
            Context context = activity.getApplicationContext();
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class<?> clz = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = clz.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = clz.getDeclaredField(OP_POST_NOTIFICATION);
            // The field is static, so the object passed to getInt is ignored.
            int value = opPostNotificationValue.getInt(Integer.class);
            int checkOp = ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg));
            // Only MODE_ALLOWED counts as permitted; every other mode returns false.
            return checkOp == AppOpsManager.MODE_ALLOWED;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setOrientation(boolean isPortrait){
        if(isPortrait){
            // 縦画面
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // 横画面
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Before Android M it checks the AudioManager wired and Bluetooth flags; from M on it lists
     * output devices and returns true at the first wired headset, wired headphones, Bluetooth SCO
     * or A2DP device. No match gives false.
     */
    public static boolean isHeadsetConnected() {
        AudioManager audioMan = activity.getAudioManager();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (audioMan.isWiredHeadsetOn()
                    || audioMan.isBluetoothA2dpOn()
                    || audioMan.isBluetoothScoOn()) {
                return true;
            } else {
                return false;
            }
        } else {
            AudioDeviceInfo audioDevices[] = audioMan.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (int i = 0; i < audioDevices.length; i++) {
            
                int type = audioDevices[i].getType();
            
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
            
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Always returns 0.
     */
    public static int getPurchaseType() {
        return 0;
    }

    /**
     * Accepts its arguments and does nothing.
     */
    public static void sendAdidWithUid(String uid, boolean withUid){
    }

    /**
     * Always returns false.
     */
    public static boolean hasOverlayPermission() {
        return false;
    }
}
