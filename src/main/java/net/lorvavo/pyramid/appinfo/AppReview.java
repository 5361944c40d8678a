/*
 * Decides when to ask the user to review the app and remembers the answer in private
 * SharedPreferences. initialize() records the first-seen time and increments a launch counter;
 * openReviewDialogIfMeetsConditions compares those, or the time "later" was last chosen, against
 * thresholds from the caller, then either shows a three-button dialog on the UI thread or reports
 * at once. Every outcome reaches the Unity object "AppCoreInfoAppReview" as an AgreeState ordinal
 * through onClickDialogButton, so the enum's order is part of both the stored and the sent format.
 * Accepting opens the app's store listing, trying the market scheme before the web URL.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

/**
 * アプリレビュー
 */
public final class AppReview
{
    /**
     * All four keys live in one preference file, and removeSharedPreferencesData clears exactly
     * these four.
     */
    private static final String PREF_FILE_NAME = "urgeappreview_pref_file";
    private static final String PREF_INSTALL_DATE = "urgeappreview_install_date";
    private static final String PREF_LAUNCH_TIMES = "urgeappreview_launch_time";
    private static final String PREF_REMIND_INTERVAL = "urgeappreview_remind_interval";
    private static final String PREF_AGREE_STATE = "urgeappreview_agree_state";
    private static final String GOOGLE_PLAY_STORE_WEB = "http://play.google.com/store/apps/details?id=";
    private static final String GOOGLE_PLAY_STORE_APP = "market://details?id=";

    /**
     * 未読み込み状態では、適当に遠い未来の日時を設定しておく
     */
    private static long INSTALL_DEFAULT_DATE_TIME = 32503647600000L;

    /**
     * @brief レビューダイアログの振る舞い
     */
    private enum AgreeState
    {
        /**
         * Ordinals follow declaration order (None 0 up to Finish 5). Only None, Later, Accept and
         * Denial are ever stored, while ConditionMisMach and Finish are only sent to Unity, so
         * reordering changes both meanings.
         */
        None,                       // 何も操作していない（ダイアログを操作したことがないし、戻るボタンも押下したことがない）
        Later,                      // 「次回」押下
        Accept,                     // 「OK」ボタンを押下
        Denial,                     // 「拒否」ボタンを押下
        ConditionMisMach,           // 表示条件を満たしていなかった（ダイアログは表示されていないが「後で」を振る舞いを期待するのでこれを入れてる）
        Finish,                     // 次回時、このダイアログを表示しなくなった（ダイアログの振る舞いは何度やっても同じなので表示しなくなる）
    }

    /**
     * Only the answer is reset; the install time and launch count stay, so the next check goes
     * back to the install and launch thresholds.
     */
    public static void resetAgreeState() { writeAgreeState(UnityPlayer.currentActivity.getApplicationContext(), AgreeState.None ); }

    /**
     * Each call counts one launch, so it should run once per launch; the install time is written
     * only the first time, or when the stored time is later than now.
     */
    public static void initialize()
    {
        final Activity activity = UnityPlayer.currentActivity;
        writeInstallDate( activity.getApplicationContext() );
        writeLaunchTime ( activity.getApplicationContext() );
    }

    /**
     * Returns the raw stored ordinal, 0 (None) when nothing has been saved.
     */
    public static int getAgreeState()
    {
      return readAgreeStateInt(UnityPlayer.currentActivity);
    }

    /**
     * After this, the install time reads back as the default until initialize() runs again.
     */
    public static void clearLocalData()
    {
        removeSharedPreferencesData(UnityPlayer.currentActivity.getApplicationContext());
    }

    public static boolean openReviewDialogIfMeetsConditions(
            final int    installDate,
            final int    launchTime,
            final int    nextRemindInterval,
            final String appId,
            final String title,
            final String message,
            final String positiveLabel,
            final String negativeLabel,
            final String neutralLabel )
    {
        final Activity activity = UnityPlayer.currentActivity;
        try
        {
            int nAgreeState = readAgreeStateInt(activity.getApplicationContext());
            // Only Accept (2) or Denial (3) can be stored above Later (1); Unity receives Finish
            // (5) and no thresholds are checked.
            if ( nAgreeState > AgreeState.Later.ordinal() )
            {
                // 過去に「OK」か「拒否」を押下しているので今回は表示しない
                onClickDialogButton ( AgreeState.Finish.ordinal() );
                return true;
            }

            Context appContext = activity.getApplicationContext();
            // Milliseconds since the epoch, the same base as the stored install and remind times.
            final long now = new Date().getTime();
            // Example: state None with installDate 3 and launchTime 5 shows the dialog once at
            // least 3 days have passed since the stored install time and the counter is at least
            // 5. State Later checks only the days since the last "later", and the launch count is
            // ignored.
            boolean isShowDialog =
                 (( AgreeState.None.ordinal() == nAgreeState ) && isOverInstallDate(appContext, now, installDate) && isOverLaunchTime (appContext, launchTime))
              || (( AgreeState.Later.ordinal() == nAgreeState ) && isOverRemindIntervalDate(appContext, now, nextRemindInterval));

            if (isShowDialog)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getReviewDialog( activity, appId, title,  message,  positiveLabel,  negativeLabel,  neutralLabel ).show();
                    }
                });
            }
            else
            {
                // Unity is told synchronously with ordinal 4, while a shown dialog reports only
                // when the user answers it.
                onClickDialogButton ( AgreeState.ConditionMisMach.ordinal() );
            }

            // True means the decision was made, not that the dialog appeared; the user's choice
            // arrives later as a Unity message.
            return true;
        }
        catch ( final Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows the dialog whatever the stored state is, though its buttons still write a new state.
     */
    public static boolean openReviewDialog(
        final String appId,
        final String title,
        final String message,
        final String positiveLabel,
        final String negativeLabel,
        final String neutralLabel )
    {
        final Activity activity = UnityPlayer.currentActivity;

        try
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    getReviewDialog( activity, appId, title,  message,  positiveLabel,  negativeLabel,  neutralLabel ).show();
                }
            });

            return true;
        }
        catch ( final Exception e )
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * レビューダイアログを生成する
     * @param activity Activity
     * @param appId アプリID
     * @param title ダイアログタイトル
     * @param message ダイアログメッセージ
     * @param positiveLabel 評価する
     * @param negativeLabel 評価しない
     * @param neutralLabel 次の機会に
     */
    private static Dialog getReviewDialog(
        final Activity activity,
        final String appId,
        String title,
        final String message,
        final String positiveLabel,
        final String negativeLabel,
        final String neutralLabel )
    {
        final AlertDialog.Builder builder = getDialogBuilder( activity );
        // An empty title leaves the dialog without a title bar text.
        if ( !title.isEmpty() )
        {
            builder.setTitle( title );
        }
        builder.setMessage( message );
        // Not cancelable, so tapping outside does nothing and Back reaches the key listener below,
        // making each way out pass through a handler that reports to Unity.
        builder.setCancelable( false );
        builder.setPositiveButton( positiveLabel, new DialogInterface.OnClickListener()
        {
            public void onClick( final DialogInterface dialog, final int which )
            {
                // The state is saved before the store is opened, so it persists even if neither
                // store link can be opened.
                writeAgreeState( activity.getApplicationContext(), AgreeState.Accept);
                onClickDialogButton( AgreeState.Accept.ordinal() );
                openGooglePlayStore( activity, appId );
            }
        } );
        builder.setNegativeButton( negativeLabel, new DialogInterface.OnClickListener()
        {
            public void onClick( final DialogInterface dialog, final int which )
            {
                writeAgreeState( activity.getApplicationContext(), AgreeState.Denial);
                onClickDialogButton( AgreeState.Denial.ordinal() );
            }
        } );
        builder.setNeutralButton( neutralLabel, new DialogInterface.OnClickListener()
        {
            public void onClick( final DialogInterface dialog, final int which )
            {
                // The "later" path also restarts the remind timer.
                onClickLaterButton( activity );
            }
        } );
        builder.setOnKeyListener( new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey( final DialogInterface dialog, final int keyCode, final KeyEvent event )
            {
                // Other keys return false, so the dialog handles them as it normally would.
                if ( KeyEvent.KEYCODE_BACK != keyCode )
                {
                    return false;
                }
                // A non-cancelable dialog does not close on Back by itself, so it is dismissed
                // here after being recorded as Later.
                onClickLaterButton( activity );
                dialog.dismiss();
                return true;
            }
        } );
        return builder.create();
    }

    /**
     * GooglePlayStoreを開く
     * @param activity
     * @param appId
     */
    private static void openGooglePlayStore(final Activity activity, final String appId )
    {
        try
        {
            // If no app handles the market scheme, startActivity throws and the web URL is tried;
            // if both fail, only a stack trace is printed, and Unity has already been told Accept.
            activity.startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_APP + appId)));
        }
        catch ( final Exception e )
        {
            try
            {
                activity.startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_WEB + appId)));
            }
            catch ( final Exception e2 )
            {
                e2.printStackTrace();
            }
        }
    }

    /**
     * インストール後の経過日数が指定日数以上か
     * @param c Context
     * @param now 現在日時
     * @param targetDate 指定日数
     * @return true:指定日数以上 false:指定日数以下
     */
    private static boolean isOverInstallDate(Context c, final long now, final int targetDate )
    {
        // Before initialize() has stored anything, the default install time lies in the future, so
        // the difference is negative and this check fails for any non-negative day count.
        return isOverDateTime( now, readInstallDate(c), targetDate );
    }

    /**
     * 起動回数が指定回数以上か
     * @param c Context
     * @param targetLaunchTime 指定回数
     * @return true:指定回数以上 false:指定回数未満
     */
    private static boolean isOverLaunchTime(Context c, final int targetLaunchTime )
    {
    	// Example: a counter of 5 against a target of 5 passes.
    	return readLaunchTime(c) >= targetLaunchTime;
    }

    /**
     * 「あとで」押下後の経過日数が指定日数以上か
     * @param c Context
     * @param now 現在日時
     * @param targetDate 指定日数
     * @return true:指定日数以上 false:指定日数以下
     */
    private static boolean isOverRemindIntervalDate(Context c, final long now, final int targetDate )
    {
        // The Later state is only written together with the remind time in onClickLaterButton, so
        // the default of 0 is not normally read here.
        return isOverDateTime( now, readRemindInterval(c), targetDate );
    }

    /**
     * ダイアログビルダー取得
     * @param activity Activity
     * @return AlertDialog.Builder
     */
    private static AlertDialog.Builder getDialogBuilder( final Activity activity )
    {
        // Theme id 0 makes the builder use the activity's default alert dialog theme.
        return new AlertDialog.Builder( activity, 0 );
    }

    /**
     * ダイアログボタン押下
     * @param buttonID AgreeStateの序数
     */
    private static void onClickDialogButton( final int buttonID )
    {
        // The ordinal is sent as a decimal string, e.g. "2" for Accept.
        UnityPlayer.UnitySendMessage( "AppCoreInfoAppReview", "onClickDialogButton", String.valueOf( buttonID ) );
    }

    /**
     * 評価ダイアログ後でクリック
     * @param activity
     */
    private static void onClickLaterButton ( final Activity activity )
    {
        // The remind time is written before the state, and each "later" restarts the interval from
        // now.
        writeRemindInterval( activity.getApplicationContext() );
        writeAgreeState( activity.getApplicationContext(), AgreeState.Later );
        onClickDialogButton( AgreeState.Later.ordinal() );
    }

    /**
     * プリファレンスファイルの取得
     * @param context Context
     * @return SharedPreferences
     */
    public static SharedPreferences getSharedPreferences( final Context context )
    {
        return context.getSharedPreferences( PREF_FILE_NAME, Context.MODE_PRIVATE );
    }

    /**
     * プリファレンスファイルの編集
     * @param context Context
     * @return SharedPreferences.Editor
     */
    public static SharedPreferences.Editor getSharedPreferencesEditor( final Context context )
    {
        return getSharedPreferences( context ).edit();
    }

	/**
	 * プリファレンスファイルの内容をクリア
	 * @param context Context
	 */
	public static void removeSharedPreferencesData( final Context context )
	{
	    final SharedPreferences.Editor editor = getSharedPreferencesEditor( context );
	    editor.remove(PREF_INSTALL_DATE);
	    editor.remove(PREF_LAUNCH_TIMES);
	    editor.remove(PREF_REMIND_INTERVAL);
	    editor.remove(PREF_AGREE_STATE);
	    // apply() saves in the background, and later reads in this process see the new values at
	    // once.
	    editor.apply();
	}

    /**
     * インストール日数の書き込み
     * @param context Context
     */
    private static void writeInstallDate( final Context context )
    {
        final long now = new Date().getTime();
        final long installDate = readInstallDate( context );
        // An unset date reads as the future default, which is greater than now, so the first call
        // stores now; a stored time later than the clock is also replaced.
        if ( 0 == installDate || installDate > now )
        {
            final SharedPreferences.Editor editor = getSharedPreferencesEditor( context );
            editor.putLong( PREF_INSTALL_DATE, now );
            editor.apply();
        }
    }

    /**
     * 起動回数の書き込み
     * @param context Context
     */
    private static void writeLaunchTime( final Context context )
    {
        final int launchTimes = readLaunchTime( context );
        final SharedPreferences.Editor editor = getSharedPreferencesEditor( context );
        // Example: on the first run the stored 0 becomes 1.
        editor.putInt( PREF_LAUNCH_TIMES, launchTimes + 1 );
        editor.apply();
    }

    /**
     * 「あとで」を押下した日時の書き込み
     * @param context Context
     */
    private static void writeRemindInterval( final Context context )
    {
        final SharedPreferences.Editor editor = getSharedPreferencesEditor( context );
        editor.putLong( PREF_REMIND_INTERVAL, new Date().getTime() );
        editor.apply();
    }

    /**
     * 評価ダイアログ同意状態の書き込み
     * @param context Context
     */
    private static void writeAgreeState( final Context context, final AgreeState agreeState )
    {
        final SharedPreferences.Editor editor = getSharedPreferencesEditor( context );
        editor.putInt( PREF_AGREE_STATE, agreeState.ordinal() );
        editor.apply();
    }

    /**
     * インストール日数の読み込み
     * @param context Context
     */
    private static long readInstallDate( final Context context )
    {
        return getSharedPreferences( context ).getLong( PREF_INSTALL_DATE, INSTALL_DEFAULT_DATE_TIME );
    }

    /**
     * 起動回数の読み込み
     * @param context Context
     */
    private static int readLaunchTime( final Context context )
    {
        return getSharedPreferences( context ).getInt( PREF_LAUNCH_TIMES, 0 );
    }

    /**
     * 「あとで」を押下した日時の読み込み
     * @param context Context
     */
    private static long readRemindInterval( final Context context )
    {
        return getSharedPreferences( context ).getLong( PREF_REMIND_INTERVAL, 0 );
    }

    /**
     * 評価ダイアログ同意状態の読み込み(int)
     * @param context Context
     */
    private static int readAgreeStateInt( final Context context )
    {
        // Falls back to 0, which is None.
        return getSharedPreferences( context ).getInt( PREF_AGREE_STATE, 0 );
    }



    /**
     * 評価ダイアログ同意状態の読み込み
     * @param context Context
     */
    private static AgreeState readAgreeState( final Context context )
    {
        // Throws ArrayIndexOutOfBoundsException if the stored int lies outside 0 to 5.
        return AgreeState.values()[ readAgreeStateInt( context ) ];
    }

    /**
     * 日時を比較して指定日数以上か
     * @param now 現在の日時
     * @param targetTime 比較対象の日時
     * @param targetDate 比較対象の日数
     * @return true:指定日数以上 false:指定日数以下
     */
    private static boolean isOverDateTime( final long now, final long targetTime, final int targetDate )
    {
        // The 1000L literal keeps the product in long, so large day counts do not overflow int.
        // Example: targetDate 3 needs a gap of 259,200,000 ms. A targetTime after now gives a
        // negative gap, which fails any non-negative target.
        return ( now - targetTime ) >= ( 1000L * 60 * 60 * 24 * targetDate );
    }
}
