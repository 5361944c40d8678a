/*
 * Hosts the Unity player in a single Android activity and links it to platform services. It passes
 * lifecycle, key, touch and configuration events to the player, and reports results back with
 * UnityPlayer.UnitySendMessage to named game objects. onCreate sets up helpers, billing, push
 * messaging, Google Play Games sign-in and broadcast receivers in order, and onNewIntent re-reads
 * the start parameters from a newer intent. An in-app purchase runs as a chain of async callbacks
 * (inventory query, dialog, deposit prepare, purchase flow, deposit post, consume) guarded by
 * mBillingRunning, which finishBillingRunning clears. Wake-lock and background-music state pass
 * from onPause to onResume through isKeepWakeLock and AppHelper.soundResume.
 */
package tw.ralvaza.aga;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.SnapshotsClient;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.ralvaza.iab.IabBroadcastReceiver;
import tw.ralvaza.iab.IabHelper;
import tw.ralvaza.iab.IabResult;
import tw.ralvaza.iab.Inventory;
import tw.ralvaza.iab.Purchase;
import tw.ralvaza.libs.AssetInfo;
import tw.ralvaza.libs.NtcIntentService;
import tw.ralvaza.libs.fcm.ColoplFCMHelper;
import tw.ralvaza.libs.gms.GoogleGameHelper;
import tw.ralvaza.libs.gms.GoogleGameHelperListener;
import tw.ralvaza.libs.gms.SaveGames;
import tw.ralvaza.config.Config;
import tw.ralvaza.util.Util;

public class StartActivity	extends Activity
							implements
								GoogleGameHelperListener,
							 	SaveGames.SaveGameListener {

	/**
	 * Number of failures after which deposit posting and consumption give up: failures 1 and 2 are
	 * retried and the third shows an error, so each step runs at most three times.
	 */
	private static int IABV3_API_RETRY_LIMIT = 3;
	/**
	 * Registered in initPromoCodeReceiver for PURCHASES_UPDATED and unregistered in onDestroy; its
	 * listener only logs.
	 */
	IabBroadcastReceiver mBroadcastReceiver;
	private static final String TAG = "aliceStartActivity";
	/**
	 * One receiver registered under four separate filters in initAudioReceiver; the single
	 * unregisterReceiver call in onDestroy removes all of its filters.
	 */
	private IabBroadcastReceiver mBroadcastAudioReceiver;
	/**
	 * Id of the last item added in onCreateOptionsMenu; onPrepareOptionsMenu looks the item up by
	 * this value, so it is only valid after the menu has been created.
	 */
	private int menuID;
	private enum EOptionsMenu {
		QUIT,
	};
	/**
	 * Menu item id for each option; the id also indexes R.array.OptionsMenuLabels in
	 * onCreateOptionsMenu.
	 */
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ID
		= new EnumMap<EOptionsMenu, Integer>(EOptionsMenu.class);
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ICON
		= new EnumMap<EOptionsMenu, Integer>(EOptionsMenu.class);
	/**
	 * Reverse of OPTIONS_MENU_ID, filled in the static block, so onOptionsItemSelected can map an
	 * item id back to its option.
	 */
	static private final HashMap<Integer, EOptionsMenu> OPTIONS_MENU_VALUE
		= new HashMap<Integer, EOptionsMenu>();

	public static final int REQUEST_SHOW_ITEM_LIST = 10;								// 課金アイテムリスト表示リクエストコード
	public static final int AFFILIATE_BROWSER_REQUEST_CODE
		= 556677;																		// Referrerを呼び出すときのRequest Code

	static {
		// QUIT gets id 0, so labels[0] is its first title until onPrepareOptionsMenu retitles it.
		OPTIONS_MENU_ID.put(EOptionsMenu.QUIT, 0);
		OPTIONS_MENU_ICON.put(EOptionsMenu.QUIT, android.R.drawable.ic_menu_close_clear_cancel);

		// This builds the reverse lookup for onOptionsItemSelected. Ids in OPTIONS_MENU_ID must be
		// distinct, or a later entry overwrites an earlier one.
		for (EOptionsMenu elem : EOptionsMenu.values()) {
			OPTIONS_MENU_VALUE.put(OPTIONS_MENU_ID.get(elem), elem);
		}
	}


	private TextView purchaseStatusText;
	private Handler handler = new Handler();
	private AudioManager audioManager;
	private Config	config;
	public UnityPlayer mUnityPlayer;
	/**
	 * Time of the first MENU key-down of a press, in milliseconds; 0 means no press is being
	 * measured. It is shared across instances and reset in onKeyUp.
	 */
	private static long timer = 0;
	private static final long LONG_PRESS_TIME = 200;
	/**
	 * Set true in onCreate, changed through setEnabelBackKey, and read by the key handlers and
	 * onPause.
	 */
	private static boolean isEnableBackKey = false;
	private PowerManager.WakeLock mWakeLock;
	
	private KeyguardManager keyGuardMng;

	private BroadcastReceiver receiver;

	/**
	 * Unity側への返信用URLとして取得する
	 */
	public String mStartParam = "";
	/**
	 * Set only when the activity is opened from a push notification; getNotificationStartParam
	 * leaves it null otherwise.
	 */
	public String mNotificationStartParam = "";

	private static final String SCHEME = "examplegame";								// カスタムスキーマ名
	private static final String HOST = "publisher.example";							// アクセスを許可するドメイン
	private static final String SCHEME_PLAYER_PREFS_KEY_FOR_KEY = "k";				// 保存するキーを示すQueryパラメータ名
	private static final String SCHEME_PLAYER_PREFS_KEY_FOR_VALUE = "v";			// 保存する値を示すQueryパラメータ名
	/**
	 * Keys that setSchemeParameterToPlayerPrefs may write from a URL; it holds only "lt" and
	 * cannot be changed after the static block.
	 */
	private static final List<String> SCHEME_ALLOWED_PREFS_KEY_LIST;
	static {
		List<String> list = new ArrayList<String>();
		// 保存を許可するキー
		list.add("lt");

		SCHEME_ALLOWED_PREFS_KEY_LIST = Collections.unmodifiableList(list);
	};

	public final int REQUEST_CODE_GOOGLE_PLAY_SERVICE_UNAVAILABLE = 900;
	/**
	 * Set only after the Unity view has been added to the layout; it stays false if any step
	 * before that throws.
	 */
	private static boolean isAlreadyInitialized = false;							// Unityビューの初期化済みフラグ
	boolean isKeepWakeLock = false;															// onPause時にWakeLockを保持していた場合、onResumeで再取得するためのフラグ

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// The title-bar feature must be requested before content is set, so this runs before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		isEnableBackKey = true;											// Activityが生成されていれば、BackKey有効
		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGB_565);
		setContentView(R.layout.main);
		config = new Config(this.getApplicationContext());

		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held; it is taken
		// through AcquireWakeLock and released in onPause, onStop and onDestroy.
		mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE))
			.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Registers the headset and Bluetooth receivers that onDestroy unregisters.
		initAudioReceiver();

		// AppHelper is set up before its config is assigned and before the helpers below are
		// initialised.
		AppHelper.init(this);
		AppHelper.setConfig(config);									// 各クラス共通のConfig

		AppConsts.appContext = this.getApplicationContext();			// AppConstsでContextを使うため。
		// Both start parameters are read from the launching intent here and read again in
		// onNewIntent.
		getStartParam();
		getNotificationStartParam();									// FCM経由でActivityに復帰したときのScheme URL等パラメータ

		try {							// アプリバージョンの取得
			// Flags 0 asks only for basic package info; if the lookup fails, versionName is not
			// assigned and start-up continues.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			AppConsts.versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}

		KumaApiHelper.init(this);
		KumaInstallChecker.Init(this);  // インストールユーザーをチェックする

		NetworkHelper.init(this);

		// Also called from onResume, so a URL delivered later through onNewIntent is stored there.
		setSchemeParameterToPlayerPrefs();								// URLスキーマの引数を受け取ったら保存する

		// Unityの表示領域周辺の設定
		FrameLayout layout = (FrameLayout)findViewById(R.id.UnityLayout);
		layout.setBackgroundColor(Color.rgb(1, 1, 1));
		mUnityPlayer = new UnityPlayer(this);
		// The cutout and status-bar settings and the adding of the Unity view share one try block:
		// if any of them throws, the view is not attached and isAlreadyInitialized stays false.
		try {
			// ディスプレイカットアウトとステータスバーの設定
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				WindowManager.LayoutParams attributes = getWindow().getAttributes();
				// SHORT_EDGES lets the window draw into a display cutout on the short screen
				// edges, which exists from Android P.
				attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				getWindow().setAttributes(attributes);

				// hide_status_bar defaults to true when the Unity settings lack it; on P and later
				// the system UI flags hide the bar, on older versions the FLAG_FULLSCREEN window
				// flag does.
				if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
			} else {
				if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}


			layout.addView(mUnityPlayer.getView(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			isAlreadyInitialized = true;

		} catch (Exception e) {
			Util.dLog(TAG, "onCreate");
			e.printStackTrace();
		}

		// PromoCodeのReceiver
		initPromoCodeReceiver();
		
		// Billing setup reads AppConsts and NetworkHelper, both initialised above.
		initBilling();
		purchaseStatusText = (TextView)findViewById(R.id.text_purchase_status);
		purchaseStatusText.setVisibility(View.GONE);
		
		// FCMの準備
		ColoplFCMHelper.init(this);
		// Saves an FCM message carried in the launching intent's extras; onNewIntent handles
		// messages that arrive later.
		ColoplFCMHelper.saveFcmMessageIfAvailable(getIntent().getExtras());
		HttpHelper.init(this, config);

		// Registered in resumeUnitySound and unregistered in onPause. When the user unlocks the
		// device, it asks Unity to restore background music if soundResume is still 1, then clears
		// the flag so the restore happens once.
		receiver= new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
					if (AppHelper.soundResume == 1) {
						UnityPlayer.UnitySendMessage
							("SoundManager", "RestoreBgmFromNative", "");
						AppHelper.soundResume = 0;
					}
				}
			}
		};
		keyGuardMng = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

		CheatAppsChecker.init(this);

		// loadPlayerPrefs returns "false" when the key is absent, so a first launch counts as
		// never signed in.
		boolean ever = loadPlayerPrefs(ALREADY_SIGNIN_KEY).equals("true");
		mGameHelper = new GoogleGameHelper(this, this, ever);

		// Silent sign-in is tried here only when no successful sign-in is stored; the stored flag
		// is also passed to the helper.
		if (!ever) {
			Log.d("StartActivity", "signInSilently");
			mGameHelper.signInSilently();
		}

		SaveGames.setListener(this);

		// Notification channels exist only from Android O, so the channel is created only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannelCreator.createChannel(this, getString(R.string.notification_channel),
					getString(R.string.notification_title), getString(R.string.notification_desc));
		}

		// Intent Serviceの起動
		try {
			// A failure creating AssetInfo or starting the service is logged and does not stop
			// onCreate.
			new AssetInfo(this.getApplicationContext());
			startService( new Intent(this, NtcIntentService.class));
		} catch (Exception e) {
			Util.dLog(TAG, "startService");
			e.printStackTrace();
		}
	}

	/**
	 * Notificationから復帰する場合にUnity側へ起動パラメータを返信する際に使う
	 */
	private void getNotificationStartParam() {
		// Cleared first, so a launch that is not from a notification leaves null rather than a
		// value from an earlier intent.
		mNotificationStartParam = null;

		Intent intent = getIntent();
		// Notification launches arrive as ACTION_MAIN intents carrying a google.message_id extra;
		// anything else is ignored. A missing startParam extra also leaves null.
		if (!Intent.ACTION_MAIN.equals(intent.getAction())) return;
		if (!intent.hasExtra("google.message_id")) return;

		mNotificationStartParam = intent.getStringExtra("startParam");
		Log.d("StartActivity", "mNotificationStartParam=" + mNotificationStartParam);
	}

	/**
	 * 起動時のURLスキーマ等の起動パラメータをUnity側へ返信する際に使う
	 */
	private void getStartParam() {
		// Reset to null before parsing, so an intent that fails any check below leaves null for
		// Unity.
		mStartParam = null;

		Intent intent = getIntent();
		Log.d(TAG, "getStartParam Action:" + intent.getAction());
		if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;

		Uri uri = intent.getData();
		if (uri == null) return;
		Log.d(TAG, "getStartParam uri:" + uri.toString());

		String scheme = uri.getScheme();
		// Only the custom scheme is accepted.
		if (!scheme.equals(SCHEME)) return;

		String query = uri.getQuery();
		String path  = uri.getPath();
		if (query == null && path == null) return;

		mStartParam = path == null ? "" : path;
		if (query != null) mStartParam += "?" + query;
		Log.d("StartActivity", "startParam=" + mStartParam);
	}

	/**
	 * PromoCode利用のためのBroadcastReceiver
	 */
	private void initPromoCodeReceiver() {

		Log.d("PromoCode", "Called initPromoCodeReceiver");

		// Sends a PURCHASES_UPDATED broadcast limited to this package before the receiver below is
		// registered.
		Intent broadcast = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);

		mBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
                @Override
                public void receivedBroadcast(Intent intent) {
                    Log.d("PromoCode", "Receive API Code !!!!!!!!!!");
                }
            });
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        registerReceiver(mBroadcastReceiver, broadcastFilter);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent, which the parameter readers below and
		// setSchemeParameterToPlayerPrefs in the following onResume read.
		setIntent(intent);

		getNotificationStartParam();
		getStartParam();
		ColoplFCMHelper.handleReceivedMessage(getIntent().getExtras());
	}

	private void resumeUnitySound() {
		// When the device is not showing the lock screen, the flag set in onPause is cleared here;
		// when it is, the flag stays at 1 so the USER_PRESENT receiver handles it after unlock.
		if (!keyGuardMng.inKeyguardRestrictedInputMode()
				   							&& AppHelper.soundResume == 1) {
			AppHelper.soundResume = 0;
		}
		// This registration pairs with the unregisterReceiver call in onPause, so the receiver is
		// active only between resume and pause.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(receiver, filter);
	}

	 @Override protected void onDestroy() {
		 // Both receivers registered in onCreate are removed, and the wake lock and billing helper
		 // are released before the framework teardown.
		 unregisterReceiver(mBroadcastReceiver);
		 unregisterReceiver(mBroadcastAudioReceiver);
		 ReleaseWakeLock();
		 disposeBilling();
		 super.onDestroy();
	}

	 @Override protected void onResume() {
		 super.onResume();

		 setSchemeParameterToPlayerPrefs();								// URLスキーマの引数を受け取ったら保存する
		 HttpHelper.runDailyPresentChecker();
		 // Reacquires the wake lock only if onPause released one that was held.
		 if (isKeepWakeLock) {
			 isKeepWakeLock = false;
			 AcquireWakeLock();
		 }

		 try {
			 // Errors from resuming the Unity player are logged so the rest of onResume still
			 // runs.
			 mUnityPlayer.resume();
		} catch (Exception e) {
			Util.dLog(TAG, "onCreate");
			e.printStackTrace();
		}

		resumeUnitySound();											// Homeボタンからの戻りに対応

		/**
		 * com.x0.strai.frep のバージョン24以上にPROTECTCLASSを通知する
		 */
		try {
			// The lookup throws NameNotFoundException when the package is not installed, and the
			// catch below absorbs it; the broadcast goes out only for versionCode 24 or newer.
			PackageInfo info = getPackageManager().getPackageInfo("com.x0.strai.frep", PackageManager.GET_META_DATA);
			if (info.versionCode >= 24) {
				sendBroadcast(new Intent("com.x0.strai.frep.action.PROTECTCLASS"));
			}
		} catch (Exception e) {
			// 未インストールの場合は無視する
		}

		// mGameHelper is assigned near the end of onCreate, so it is checked for null before use.
		if (mGameHelper != null) {
			mGameHelper.onResume();
		}
	 }

	/**
	 * URLスキーマのQueryで指定されたkey, valueを保存する
	 * 保存を許可されたキーのみ対象とする
	 */
	private void setSchemeParameterToPlayerPrefs() {

		// Runs from both onCreate and onResume; only VIEW intents that carry data are considered.
		if (!Intent.ACTION_VIEW.equals(getIntent().getAction())) return;

		Uri uri = getIntent().getData();
		if (uri == null) return;
		Util.dLog(TAG, "url=" + uri.toString());

		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (!scheme.equals(SCHEME)) return;
		// The host must end with HOST, so publisher.example and subdomains such as
		// a.publisher.example pass.
		if (host == null || !host.endsWith(HOST)) return;


		String k = uri.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_KEY);
		String v = uri.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_VALUE);
		if (k != null && !k.isEmpty() && v != null && !v.isEmpty() && SCHEME_ALLOWED_PREFS_KEY_LIST.contains(k)) {
			savePlayerPrefs(k, v);
		}
	}

	protected tw.ralvaza.config.Config getConfig() {
		// Reads the Config held by the Application object rather than the config field built in
		// onCreate.
		return ((ColoplApplication)getApplication()).getConfig();
	}

	private void savePlayerPrefs(String k, String v) {
		Util.dLog(TAG, "savePlayerPrefs Key:" + k + " Value:" + v);
		try {
			Context context = this.getApplicationContext();
			// Writes to the shared preferences file named after the package; apply() saves
			// asynchronously, and any exception is only printed.
			SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE).edit();
			editor.putString(k, v);
			editor.apply();

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Returns "false" when the key is missing and "" only if no preferences object comes back, so
	 * callers compare against "true".
	 */
	private String loadPlayerPrefs(String k) {
		String ret = "";
		Context context = this.getApplicationContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
		if (sharedPreferences == null) {
			return ret;
		}

		ret = sharedPreferences.getString(k, "false");

		return (ret);
	}

	@Override
	 protected void onPause() {

		 // Undoes the registration made in resumeUnitySound.
		 unregisterReceiver(receiver);
		 // Marks music as paused from native code, so the USER_PRESENT receiver restores it after
		 // unlock unless resumeUnitySound clears the flag first.
		 AppHelper.soundResume = 1;
		 UnityPlayer.UnitySendMessage("SoundManager", "PauseBgmFromNative", "false");
		 // The flag must be set before releasing, because ReleaseWakeLock makes isHeld false and
		 // onResume would then not reacquire.
		 if (mWakeLock.isHeld()) {
			 isKeepWakeLock = true;
			 ReleaseWakeLock();
		 }
		 super.onPause();
		 // The Unity player is paused only while the back key is enabled.
		 if (isEnableBackKey) {
			 mUnityPlayer.pause();
		 }
	 }

	@Override
	 protected void onStart() {
		 super.onStart();

		 try {
			 // Unity is resumed here and again in onResume; failures are only logged.
			 mUnityPlayer.resume();
		} catch (Exception e) {
			Util.dLog(TAG, "onStart");
			e.printStackTrace();
		}

		 mGameHelper.onStart();
	 }

	@Override
	protected void onStop() {
		// onStop releases without setting isKeepWakeLock, so a lock taken after onPause is not
		// reacquired on the next resume.
		ReleaseWakeLock();
		super.onStop();
	}

	@Override
	 public void onConfigurationChanged(Configuration l_newConfig) {
		 super.onConfigurationChanged(l_newConfig);
		 mUnityPlayer.configurationChanged(l_newConfig);
	 }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ACTION_MULTIPLE events, such as repeated keys or a delivered character string, go
		// straight to Unity; all others take normal dispatch, which reaches onKeyDown and onKeyUp.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	 public boolean onKeyDown(int          l_keyCode,
			 KeyEvent      l_event) {
		 if (l_keyCode == KeyEvent.KEYCODE_BACK) {							// スマホのBackキー
			 // With the back key disabled, the event is reported as unhandled without reaching
			 // Unity.
			 return (isEnableBackKey ? mUnityPlayer.onKeyDown(l_keyCode, l_event) : false);

		 } else if (l_keyCode == KeyEvent.KEYCODE_MENU) {					// メニューボタン：長押し判定
			 // The first MENU down stores the time and is not consumed. After a down at 1000 ms, a
			 // repeat at 1300 ms is 300 ms later, above LONG_PRESS_TIME, and is consumed, while a
			 // repeat at 1150 ms only moves timer to 1150.
			 if (timer == 0) {
				 timer = System.currentTimeMillis();
				 return false;
			 }
			 if (System.currentTimeMillis() - timer > StartActivity.LONG_PRESS_TIME) {
				 return true;
			 } else {
				 timer = System.currentTimeMillis();
				 return false;
			 }
		 }
		 return super.onKeyDown(l_keyCode, l_event);
	 }

	@Override
	 public boolean onKeyUp(int l_keyCode, KeyEvent l_event) {
		 if (l_keyCode == KeyEvent.KEYCODE_MENU) {
			 // Releasing MENU resets timer so the next press starts a new long-press measurement.
			 timer = 0;
		 }
		 if (l_keyCode == KeyEvent.KEYCODE_BACK) {							// スマホのBackキー
			 return (isEnableBackKey ? mUnityPlayer.onKeyUp(l_keyCode, l_event) : false);

		 }
		 return super.onKeyUp(l_keyCode, l_event);
	 }

	@Override
	 public boolean onTouchEvent(MotionEvent l_event) {
		 // Touch and generic motion events go to the Unity player, and its return value decides
		 // whether they count as handled.
		 return mUnityPlayer.injectEvent(l_event);
	 }

	@Override
	 public boolean onGenericMotionEvent(MotionEvent l_event) {
		 return mUnityPlayer.injectEvent(l_event);
	 }

	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 // The labels array is indexed by menu id, so it needs an entry for every id in
		 // OPTIONS_MENU_ID.
		 String[] labels = getResources().getStringArray(R.array.OptionsMenuLabels);
		 for (EOptionsMenu elem : EOptionsMenu.values()) {
			 menuID = OPTIONS_MENU_ID.get(elem);
			 menu.add(0, menuID, 0, labels[menuID])
				 .setIcon(OPTIONS_MENU_ICON.get(elem));
		 }

		 return super.onCreateOptionsMenu(menu);
	 }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses menuID from onCreateOptionsMenu; with only QUIT defined this is the QUIT item,
		// retitled by shop mode each time the menu opens.
		MenuItem item = menu.findItem(menuID);
		if (AppHelper.getShopMode()) {
			item.setTitle(getString(R.string.menu_purchased_history));
		} else {
			item.setTitle(getString(R.string.menu_quit_app));
		}
		return(true);
	}

	@Override
	 public boolean onOptionsItemSelected(MenuItem menuItem) {
		 int menuButton = menuItem.getItemId();
		 if (OPTIONS_MENU_VALUE.containsKey(menuButton)) {
			 switch (OPTIONS_MENU_VALUE.get(menuButton)) {
			 case QUIT:
				 // In shop mode the item is titled as purchase history and selecting it does
				 // nothing here, though it still counts as handled.
				 if (!AppHelper.getShopMode()) {
					 AppHelper.PrepareKillProcess();
				 }
				 break;
			 }
			 return true;
		 }
		 return super.onOptionsItemSelected(menuItem);
	 }

	 /**
	  * Writes the static flag, so it changes back-key handling and onPause for every instance.
	  */
	 public void setEnabelBackKey(boolean l_isEnable) {
		 isEnableBackKey = l_isEnable;
	 }

	public boolean isWakeLock() {
		if (mWakeLock != null)
			return mWakeLock.isHeld();
		return false;
	}

	 /* WakeLockを獲得する */
	public boolean AcquireWakeLock() {
		// Acquires only when not already held, so repeated calls do not stack references; returns
		// whether this call acquired it.
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
			return true;
		}
		return false;
	}

	 /* WakeLockを無効化する */
	public boolean ReleaseWakeLock() {
		// Returns true only when this call released a held lock.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			return true;

		}
		return false;
	}

	/**
	 * ProgressBarとテキストの表示・非表示を切り替える
	 * @param enable 表示: true, 非表示: false
	 */
	public void setProgressBar(final boolean enable) {
		// Posted to the handler created with the activity, so the views change on the main thread
		// even when this is called from another thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				TextView  tv = (TextView)findViewById(R.id.textView1);
				ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
				if (tv != null)
					if (enable)
						tv.setVisibility(View.VISIBLE);
					else
						tv.setVisibility(View.GONE);

				if (pb != null)
					if (enable)
						pb.setVisibility(View.VISIBLE);
					else
						pb.setVisibility(View.GONE);
			}
		});
	}

	//----------------------------------------------------------
	// In App Billing制御用
	//----------------------------------------------------------
	private IabHelper	mBillingHelper = null;
	/**
	 * Prepares and posts deposits and keeps the purchases not yet deposited, read back through
	 * getUndepositedPurchase.
	 */
	private ColoplDepositHelper mColoDepositHelper = null;
	/**
	 * Failure counters for consumption and deposit posting, compared with IABV3_API_RETRY_LIMIT
	 * and reset when a run starts and on each success.
	 */
	private int consumptionRetry, depositRetry;
	/**
	 * True while a billing run is in progress; inappbillingStart and restoreInventory return early
	 * when it is set, and finishBillingRunning clears it.
	 */
	private boolean mBillingRunning;
	/**
	 * Verified purchases from the last inventory query, handled by showConsumeDialog.
	 */
	ArrayList<Purchase> mPurchaseList = new ArrayList<Purchase>();
	/**
	 * Verified purchases the deposit helper still reports as undeposited, handled by
	 * showDepositDialog.
	 */
	ArrayList<Purchase> mUndepositedPurchaseList = new ArrayList<Purchase>();
	/**
	 * The spinner shown by showProgressDialog2; null when none is tracked.
	 */
	ProgressDialog mProgressDialog = null;

	private void initBilling() {
		Util.dLog(TAG, "[IABV3] initBilling start");
		Util.dLog(TAG, NetworkHelper.getHost());

		// Deposit用のヘルパーを準備
		mColoDepositHelper = new ColoplDepositHelper(this);

		String base64PublicKey = AppConsts.getAppLicenseKey();

		mBillingHelper = new IabHelper(this, base64PublicKey);
		mBillingHelper.enableDebugLogging(true);
		InAppBillingHelper.init(mBillingHelper, this);

		// Counters and the running flag start cleared.
		consumptionRetry = depositRetry = 0;
		mBillingRunning = false;

		// start setup. Async.
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Util.eLog(TAG, "[IABV3] initBilling problem : " + result);
					return;
				}
			}
		});
	}

	private void disposeBilling() {
		if (mBillingHelper != null) {
			// dispose releases the billing connection, and both references are cleared afterwards.
			mBillingHelper.dispose();
			mBillingHelper = null;
		}
		if (mColoDepositHelper != null) {
			mColoDepositHelper = null;
		}
	}

	public void inappbillingStart() {
		// Ignored while a run is active, so a second request cannot start a parallel purchase
		// flow.
		if (mBillingRunning) {
			return;
		}

		mBillingRunning = true;
		consumptionRetry = 0;
		depositRetry = 0;

		// Starts the async chain; the run ends when a listener or dialog button calls
		// finishBillingRunning.
		checkInventory();
	}

	/**
	 * Runs the same inventory and deposit check as checkInventory, but promotion SKUs are not
	 * skipped, and when nothing is pending the run simply ends. With bError true it shows a
	 * progress dialog and the error or empty-result dialogs; with false it runs silently.
	 */
	public void restoreInventory(final boolean bError) {

		if (mBillingRunning) {
			Util.eLog(TAG, "[IABV3] Billing Process is already running");
			return;
		}

		mBillingRunning =true;
		consumptionRetry = 0;
		depositRetry = 0;

		final IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
			new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					Util.dLog(TAG, "[IABV3] onQueryInventoryFinished");
					// A failed query ends the run, and the error dialog appears only when bError
					// is set.
					if (result.isFailure()) {
						// エラー発生
						if (bError) {
							showSimpleDialog(R.string.payment_check_inventory_error_title, R.string.payment_check_inventory_error_message, R.string.dialog_button_ok);
						}
						finishBillingRunning();
						return;
					}

					mPurchaseList.clear();
					List<Purchase> list = inventory.getAllPurchases();
					boolean hasPurchase = false;
					if (list != null && list.size() > 0) {
						for (Purchase purchase : list) {
							if (verifyDeveloperPayload(purchase)) {
								hasPurchase = true;
								mPurchaseList.add(purchase);
							}
						}
					}

					// The deposit helper's undeposited purchases pass through the same payload
					// check.
					mUndepositedPurchaseList.clear();
					ArrayList<Purchase> undeposited = mColoDepositHelper.getUndepositedPurchase();

					if (undeposited != null && undeposited.size() > 0) {
							for (Purchase purchase : undeposited) {
							if (verifyDeveloperPayload(purchase)) {
								mUndepositedPurchaseList.add(purchase);
							}
						}
					}
					Util.dLog(TAG, "[IABV3] onQueryInventoryFinished inventory check : has=" +hasPurchase + " size=" + mPurchaseList.size());

					// Undeposited purchases come before unconsumed ones; the dialog names only the
					// first item, but confirming handles the whole list.
					if (mUndepositedPurchaseList.size() > 0) {
						String product = AppConsts.getProductNameById(mUndepositedPurchaseList.get(0).getSku(), StartActivity.this);
						showDepositDialog(product);
					} else if (hasPurchase) {
						// The title comes from the inventory's SKU details for the first verified
						// purchase.
						String product = inventory.getSkuDetails(mPurchaseList.get(0).getSku()).getTitle();
						showConsumeDialog(product);
					} else {
						if (bError) {
							// アクティブな課金アイテムなし
							showSimpleDialog(R.string.payment_no_purchased_item_title, R.string.payment_no_purchased_item_message, R.string.dialog_button_ok);
						}
						finishBillingRunning();
					}

					Util.dLog(TAG, "[IABV3] enabling dialog to select action.");
					return;
				}
			};

		// With bError, the progress dialog is shown through the handler and the query starts right
		// after it.
		if (bError) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showProgressDialog2(0,R.string.payment_checking_inventory);
					mBillingHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		} else {
			Util.dLog(TAG, "[IABV3] restoreInventory start querying inventory");
			mBillingHelper.queryInventoryAsync(mGotInventoryListener);
		}
	}


	public void showProgressDialog2 (int resIDTitle, int resIDMessage) {

		// Any earlier dialog is dismissed first, so at most one progress dialog is tracked.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		mProgressDialog = new ProgressDialog(this);

		// Passing 0 for either resource id leaves that part unset, as restoreInventory does for
		// the title.
		if (resIDTitle != 0)
			mProgressDialog.setTitle(resIDTitle);
		if (resIDMessage!=0)
			mProgressDialog.setMessage(getString(resIDMessage));

		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so it stays up until dismissProgressDialog2, which finishBillingRunning
		// calls.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	public boolean dismissProgressDialog2() {
		// Returns false when no dialog is tracked; otherwise dismisses it and clears the
		// reference.
		if (mProgressDialog == null) {
			return false;
		}
		mProgressDialog.dismiss();

		mProgressDialog = null;

		return true;
	}

	public void showDepositDialog(String product) {

		// dialog_message_terms_recovery is a format string that takes the product name.
		String messageDepo = String.format(getString(R.string.dialog_message_terms_recovery), product);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_terms_recovery);
		builder.setMessage(messageDepo);
		// Close, cancel and the terms button all end the billing run; only the positive button
		// carries it on.
		builder.setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialogInterface,int i){
				finishBillingRunning();
			}
		});

		builder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog,int which){
				Uri uri = Uri.parse(getString(R.string.url_terms));
				Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(webIntent);
				finishBillingRunning();
			}
		});

		builder.setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Deposit実行
				for (Purchase p : mUndepositedPurchaseList) {
					// Each deposit is posted separately and captures its own Purchase, so clearing
					// the list right after does not touch the queued posts. Every result goes to
					// mDepositPostListener, which shares one retry counter among them.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mColoDepositHelper.postDepositAsync(p, mDepositPostListener);
						}
					});
				}
				mUndepositedPurchaseList.clear();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				finishBillingRunning();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	public void showConsumeDialog(String product) {
		// Same layout as showDepositDialog, but confirming posts the verified purchases still in
		// the inventory.
		String messageConsume = String.format(getString(R.string.dialog_message_terms_recovery), product);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_terms_recovery);
		builder.setMessage(messageConsume);
		builder.setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialogInterface,int i){
				finishBillingRunning();
			}
		});

		builder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog,int which){
				Uri uri = Uri.parse(getString(R.string.url_terms));
				Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(webIntent);
				finishBillingRunning();
			}
		});

		builder.setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Deposit実行
				for (Purchase p : mPurchaseList) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mColoDepositHelper.postDepositAsync(p, mDepositPostListener);
						}
					});
				}
				mPurchaseList.clear();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				finishBillingRunning();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	public void checkInventory() {
		Util.dLog(TAG, "[IABV3] checkInventory start querying inventory");
		// Results arrive in mGotInventoryListener, which decides which dialog to show.
		mBillingHelper.queryInventoryAsync(mGotInventoryListener);
	}

	/**
	 * Picks the next step of a purchase run: pending undeposited purchases first, then verified
	 * but unconsumed inventory purchases, otherwise the terms dialog that starts a new purchase.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				Util.eLog(TAG, "[IABV3] onQueryInventoryFinished problem : " + result);
				finishBillingRunning();
				return;
			}

			mPurchaseList.clear();
			List<Purchase> list = inventory.getAllPurchases();
			boolean hasPurchase = false;
			if (list != null && list.size() > 0) {
				String promoTag = getResources().getString(R.string.promo_tag);
				for (Purchase purchase : list) {
					// SKUs containing the promo_tag string are skipped, so promotion items are
					// neither deposited nor consumed in this path.
					if (purchase.getSku().indexOf(promoTag) != -1) {
						Log.e(TAG, "Skip Promotion Item");
						continue;
					}
					if (verifyDeveloperPayload(purchase)) {
						hasPurchase = true;
						mPurchaseList.add(purchase);
					}
				}
			}

			mUndepositedPurchaseList.clear();
			ArrayList<Purchase> undeposited = mColoDepositHelper.getUndepositedPurchase();
			if (undeposited != null && undeposited.size() > 0) {
				for (Purchase purchase : undeposited) {
					if (verifyDeveloperPayload(purchase)) {
						mUndepositedPurchaseList.add(purchase);
					}
				}
			}

			if (mUndepositedPurchaseList.size() > 0) {
				String product = AppConsts.getProductNameById(mUndepositedPurchaseList.get(0).getSku(), StartActivity.this);
				showDepositDialog(product);

			} else if (hasPurchase) {
				String product = inventory.getSkuDetails(mPurchaseList.get(0).getSku()).getTitle();
				showConsumeDialog(product);

			} else {
				// The terms message is filled with InAppBillingHelper.productName.
				String gamePurchase = getString(R.string.dialog_message_terms_conditions);
				String messageInvent = String.format(gamePurchase, InAppBillingHelper.productName);

				AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
				builder.setTitle(R.string.dialog_title_terms_conditions);
				builder.setMessage(messageInvent);
				builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finishBillingRunning();
					}
				});
				builder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(getString(R.string.url_terms));
						Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(webIntent);
						finishBillingRunning();
					}
				});
				builder.setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Continuing asks the deposit helper to prepare a deposit for
						// InAppBillingHelper.getProductId(); the run goes on in
						// mDepositPrepareListener.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								mColoDepositHelper.prepareDepositAsync(InAppBillingHelper.getProductId(), mDepositPrepareListener);
							}
						});
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finishBillingRunning();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

				return;
			}
		}
	};

	/**
	 * Last step of a purchase, reached after a deposit post succeeds; consuming the item lets it
	 * be bought again.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				consumptionRetry = 0;
				// On success the retry counter resets, the user sees a toast and a dialog, and
				// Unity gets the deposit JSON stored on the purchase in mDepositPostListener.
				String product = AppConsts.getProductNameById(purchase.getSku(),StartActivity.this);
				String confMessage = null;
				if (product != null) {
					String notifyMessage = getString(R.string.launcher_name);
					confMessage = String.format(notifyMessage, product);
				} else {
					confMessage = getString(R.string.launcher_name);
				}

				Toast.makeText(StartActivity.this, confMessage, Toast.LENGTH_LONG).show();

				UnityPlayer.UnitySendMessage("NativeReceiver","OnCompletePurchase",purchase.getRelutResource());
				new AlertDialog.Builder(StartActivity.this)
						.setTitle(R.string.launcher_name)
						.setMessage(R.string.notification_purchase_title)
						.setPositiveButton(R.string.dialog_button_close,null)
						.create().show();

				finishBillingRunning();
				return;

			} else {
				Util.eLog(TAG, "[IABV3] Consumption failed. consume item " + result);

				// An item that is not owned ends the run with a delayed-purchase message rather
				// than a retry.
				if (result.getResponse() == 8) {		// ITEM_NOT_OWNED
					showSimpleDialog(R.string.network_error, R.string.network_purchase_delay, R.string.ok);
					finishBillingRunning();
					return;
				}
				consumptionRetry++;
				// Other failures retry up to the limit: with a limit of 3, the first two failures
				// queue another consumeAsync and the third shows a network error.
				if (consumptionRetry >= IABV3_API_RETRY_LIMIT || purchase==null) {
					// Give up
					showSimpleDialog(R.string.network_error, R.string.network_error_occurred, R.string.ok);
					finishBillingRunning();
					return;
				}

				Util.eLog(TAG, "[IABV3] Consumption finished. retry " + purchase + "  retry=" + consumptionRetry);
				// retry

				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}

				});
			}
		}
	};

	/**
	 * Gets the result of launchPurchaseFlow, handed over through onActivityResult.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, final Purchase info) {

			if (result.isFailure()) {
				showSimpleDialog(R.string.network_error, R.string.network_purchase_error, R.string.dialog_button_ok);
				finishBillingRunning();
				return;
			}

			// A purchase without a developer payload is treated as failed and not deposited.
			if (!verifyDeveloperPayload(info)) {
				showSimpleDialog(R.string.network_error, R.string.network_purchase_error, R.string.dialog_button_ok);
				finishBillingRunning();
				return;

			} else {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// The purchase is recorded as undeposited before the post, so a later
						// inventory check can find it through getUndepositedPurchase if posting
						// does not succeed.
						mColoDepositHelper.addUndepositedPurchase(info);
						mColoDepositHelper.postDepositAsync(info, mDepositPostListener);
					}
				});
			}
		}
	};

	ColoplDepositHelper.PrepareDepositFinishedListener mDepositPrepareListener = new ColoplDepositHelper.PrepareDepositFinishedListener() {
		@Override
		public void onPrepareDepositFinished(ColoplDepositHelper.PrepareResult result) {
			if (result.getSuccess()) {
				// Opens the purchase screen for the prepared item with request code 10001, passing
				// the payload that verifyDeveloperPayload later requires to be non-empty, and the
				// user id hash.
				mBillingHelper.launchPurchaseFlow(StartActivity.this, result.getItemId(), "inapp", 10001, mPurchaseFinishedListener, result.getPayload(), InAppBillingHelper.userIdHash);
			} else {
				Util.eLog(TAG, "[IABV3] Prepare deposit failed. Show Error.");
				showSimpleDialog(result.getErrorTitle(), result.getErrorMessage(), R.string.ok);
				finishBillingRunning();
			}

		}
	};

	ColoplDepositHelper.PostDepositFinishedListener mDepositPostListener = new ColoplDepositHelper.PostDepositFinishedListener() {
		@Override
		public void onPostDepositFinished(final ColoplDepositHelper.PostDepositResult result) {
			Util.dLog(TAG, "Resultcode:"+result.getStatusCode());
			// A successful post with a valid status stores the returned JSON on the purchase and
			// then consumes it; mConsumeFinishedListener sends that JSON to Unity.
			if (result.getSuccess() && result.isValidStatusCode()) {
				depositRetry = 0;

				new Handler().post(new Runnable() {
					@Override
					public void run() {
						Purchase purchase = result.getPurchase();
						purchase.setRelutResource(result.getJSON());
						mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
				});

				return;

			} else if (result.getSuccess() && result.isAlreadyCancelled()) {
				depositRetry = 0;

				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mBillingHelper.consumeAsync(result.getPurchase(), mConsumeFinishedListener);
					}
				});
				return;
			}
			depositRetry++;
			Util.eLog(TAG, "[IABV3] Post deposit failed. retrying... : " + depositRetry);
			// Any other outcome counts as a failure and is retried while under the limit, unless
			// the result carries no purchase to retry with.
			if (depositRetry >= IABV3_API_RETRY_LIMIT || result.getPurchase() == null) {
				// Give up
				showSimpleDialog(R.string.network_error, R.string.network_error_occurred, R.string.dialog_button_ok);
				finishBillingRunning();
				return;
			}

			// Retry
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					mColoDepositHelper.postDepositAsync(result.getPurchase(), mDepositPostListener);
				}
			});
		}
	};

	/**
	 * タイトル・メッセージ・ボタンのみのダイアログを表示する
	 */
	private void showSimpleDialog(int titleId, int messageId, int button) {
		// The positive button has no listener, so it only closes the dialog; callers end the
		// billing run themselves.
		new AlertDialog.Builder(StartActivity.this)
				.setTitle(titleId)
				.setMessage(messageId)
				.setPositiveButton(button, null)
				.create().show();
	}

	/**
	 * 課金関連処理終了処理
	 */
	private void finishBillingRunning() {
		// Ends a billing run: removes the spinner, tells Unity, and lets the next run start.
		dismissProgressDialog2();
		// An empty payload tells Unity the run ended; on the success path the deposit JSON was
		// sent just before.
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnCompletePurchase", "");
		mBillingRunning = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled result from the affiliate browser commits a pending process kill and returns
		// before billing or game services see it.
		if (requestCode == StartActivity.AFFILIATE_BROWSER_REQUEST_CODE && resultCode == RESULT_CANCELED) { // Referrer App返り値処理
			Util.dLog(TAG, "Referrer browser result");
			AppHelper.ProcessKillCommit();
			return;
		}

		// The billing helper sees the result first, and super runs only when the helper does not
		// claim it; the game helper then sees every result that gets this far.
		if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);

		} else {
			Util.dLog(TAG, "onActivityResult handled by IABUtil.");

		}

		mGameHelper.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	public static boolean verifyDeveloperPayload(Purchase p) {
		if (p == null) {
			return false;
		}

		String payload = p.getDeveloperPayload();
		// Only presence is checked: any non-empty payload passes, and a null purchase or payload
		// fails.
		if (payload != null && !payload.equals("")) {
			return true;
		}
		return false;
	}

	/// Google Game Services
	private GoogleGameHelper		mGameHelper;

	/**
	 * Preference key holding "true" or "false" for whether sign-in has succeeded, read in
	 * onCreate.
	 */
	private final String ALREADY_SIGNIN_KEY = "have_ever_signin_v2";
	/**
	 * Set by signInAndShowAchievement so the achievement list opens once sign-in succeeds.
	 */
	private boolean isShowAchieveOnSignIn = false;

	@Override
	public void onSignInFailed(boolean hasResolution, boolean shouldResolve) {
		// Stored as false so the next onCreate tries silent sign-in again.
		savePlayerPrefs(ALREADY_SIGNIN_KEY, "false");
		// When the failure has a resolution and the helper asks for it, the interactive sign-in
		// intent starts and its result returns through onActivityResult; otherwise Unity is told
		// sign-in failed.
		if (hasResolution && shouldResolve) {
			mGameHelper.startSignInIntent();

		} else {
			UnityPlayer.UnitySendMessage("NativeReceiver","OnCompleteSignInGameService","failure");
		}
	}

	@Override
	public void onSignInSucceeded() {
		savePlayerPrefs(ALREADY_SIGNIN_KEY, "true");
		UnityPlayer.UnitySendMessage("NativeReceiver","OnCompleteSignInGameService","success");
		// A pending request from signInAndShowAchievement is served once and cleared.
		if (isShowAchieveOnSignIn) {
			isShowAchieveOnSignIn = false;
			mGameHelper.showAchievementList();
		}
	}

	@Override
	public void onSignOutResult(boolean success) {
		UnityPlayer.UnitySendMessage("NativeReceiver","OnCompleteSignOutGameService", (success ? "success" : "failed"));
	}

	public void signin() {
		// A plain sign-in cancels any pending request to show achievements.
		isShowAchieveOnSignIn =false;
		mGameHelper.signInSilently();
	}

	public void signout() {
		mGameHelper.signOut();
	}

	public boolean isSignedIn() {
		return mGameHelper.isSignedIn();
	}

	/**
	 * connect and isConnected map onto sign-in and its current state.
	 */
	public void connect() {
		signin();
	}

	public GoogleApiClient getApiClient() {
		return null;
	}

	public String getPlayerId() {
		return mGameHelper.getCurrentPlayerId();
	}

	public boolean isConnected() {
		return isSignedIn();
	}

	public void showAchievementsList() {
		mGameHelper.showAchievementList();
	}

	public void signInAndShowAchievement() {
		// Shows the list at once when signed in; otherwise onSignInSucceeded shows it after
		// sign-in.
		if (isSignedIn()) {
			showAchievementsList();

		} else {
			isShowAchieveOnSignIn =true;
			mGameHelper.signInSilently();
		}
	}

	public void unlockAchievement(String achievementId) {
		mGameHelper.unlockAchievement(achievementId);
	}

	@Override
	public void onAchievementUnlocked(String achievementId, boolean success) {
		// Unity gets JSON such as {"achievementId":"abc","statusCode":1}, with 0 on failure; after
		// a JSON error, whatever was already put is still sent.
		JSONObject json = new JSONObject();

		try {
			json.put("achievementId", achievementId);
			json.put("statusCode", success? 1: 0);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementUpdated", json.toString());
	}

	public void syncUnlockedAchievements(List<String> achievements) {
		// An empty list is answered at once with "{}", the same reply used when syncing fails.
		if (achievements.isEmpty()) {
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementSyncUnlocked", "{}");
			return ;
		}
		mGameHelper.syncUnlockedAchievements(achievements);
	}
	@Override
	public void onUnlockedAchievementSynced(boolean success, String location) {
		if (!success) {
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementSyncUnlocked", "{}");
		} else {
			// On success the location string from the helper is passed on unchanged.
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnAchievementSyncUnlocked", location);
		}
	}

	public SnapshotsClient getSnapshotsClient() {
		return mGameHelper.getSnapshotsClient();
	}

	@Override
	public void onSnapshotSaved(boolean result) {
		// Save results go to AppCoreInfoSaveGames as "ok" or "ng"; load results send the location,
		// or an empty string on failure.
		UnityPlayer.UnitySendMessage("AppCoreInfoSaveGames", "save", result? "ok": "ng");
	}

	@Override
	public void onSnapshotLoaded(boolean result, String location) {
		UnityPlayer.UnitySendMessage("AppCoreInfoSaveGames", "load", (result ? location: ""));
	}

	// headset Recevier

	public AudioManager getAudioManager() {
		return audioManager;

	}

	private void initAudioReceiver() {

		// Each action maps to an OnHeadsetPlug message: "true" when a wired headset reports a
		// state above 0, A2DP starts playing or a Bluetooth headset's audio connects, and "false"
		// only on ACTION_AUDIO_BECOMING_NOISY.
		mBroadcastAudioReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
			@Override
			public void receivedBroadcast(Intent intent) {
				String action = intent.getAction();
				// Null actions are dropped, since a switch on a null String throws
				// NullPointerException.
				if (action == null) {
					return;
				}
				switch (action) {
					case Intent.ACTION_HEADSET_PLUG: 							// 有線接続
						Log.d(TAG, "Intent.ACTION_HEADSET_PLUG");
						// state defaults to -1 when missing, so only an explicit positive state
						// reports a plug-in; unplugging shows up through BECOMING_NOISY.
						int state = intent.getIntExtra("state", -1);
						if (state > 0) {
							UnityPlayer.UnitySendMessage("NativeReceiver","OnHeadsetPlug","true");
						}
						break;
					case AudioManager.ACTION_AUDIO_BECOMING_NOISY: 				// 接続解除時
						Log.d(TAG, "Intent.ACTION_AUDIO_BECOMING_NOISY");
						UnityPlayer.UnitySendMessage("NativeReceiver","OnHeadsetPlug","false");
						break;

					case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED: 			// Bluetooth A2DP
						Log.d(TAG, "BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED");
						int a2dp =intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
						if (a2dp == BluetoothA2dp.STATE_PLAYING){
							UnityPlayer.UnitySendMessage("NativeReceiver","OnHeadsetPlug","true");
						}
						break;

					case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED: 			// Bluetooth Headset
						Log.d(TAG, "BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED");
						int bluetooth =intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
								BluetoothHeadset.STATE_AUDIO_DISCONNECTED);

						if(bluetooth == BluetoothHeadset.STATE_AUDIO_CONNECTED){
							UnityPlayer.UnitySendMessage("NativeReceiver","OnHeadsetPlug","true");
						}
						break;
				}
			}
		});

		// audiomanger config
		registerReceiver(mBroadcastAudioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		// Each registration of the same receiver adds one more action filter.
		registerReceiver(mBroadcastAudioReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		registerReceiver(mBroadcastAudioReceiver, new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED));
		registerReceiver(mBroadcastAudioReceiver, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
	}
}
