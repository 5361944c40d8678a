/*
 * Downloads an APK from a URL into the public Downloads directory as "<package name>.apk" and
 * opens the system installer on it, but only if its signing certificates equal those of the
 * running app. run() checks the manifest network permissions and mounted external storage, starts
 * the asynchronous download on the UI thread and returns at once. Progress and outcome go to the
 * Unity object "AppCoreInfoAutoAppInstaller": "resv" with the bytes written, then "ok" or "ng".
 * installApk can also be called directly with any path.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 自動アプリインストーラー
 */
public final class AutoAppInstaller
{
  /**
   * apkイメージをインストールする
   * @param installPath インストールするファイルパス
   * @return true: インストーラーを開いた, false: 署名がこのアプリと違う、または開けなかった
   */
  public static boolean installApk ( String installPath )
  {
    try
    {
      Log.d("DBG", "インストール開始");
      final Activity context = UnityPlayer.currentActivity;
      // ダウンロード後に置き換えられたapkを渡さないよう、このアプリと同じ署名か確かめる
      final PackageManager pm = context.getPackageManager();
      // A file that cannot be parsed as a package gives null. Arrays.equals compares the
      // certificates in order, so the archive's signature array must match the installed app's
      // element by element.
      final PackageInfo apk = pm.getPackageArchiveInfo( installPath, PackageManager.GET_SIGNATURES );
      if ( null == apk || !Arrays.equals( apk.signatures, pm.getPackageInfo( context.getPackageName(), PackageManager.GET_SIGNATURES ).signatures ) )
      {
        Log.d("DBG", "署名不一致");
        return false;
      }
      Intent intent = new Intent ( Intent.ACTION_VIEW );
      intent.setDataAndType(Uri.fromFile(new File(installPath)), "application/vnd.android.package-archive");
      intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
      // True means the installer screen was opened, not that installation finished.
      context.startActivity ( intent );
      return true;
    }
    catch ( final Exception e )
    {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * ネットアクセスの利用の可否
   * @return true: 可, false: 不可
   */
  private static boolean haveInternetPermissions()
  {
    // Each permission the manifest requests is removed from this set, so an empty set means both
    // were declared; e.g. declaring only INTERNET leaves ACCESS_NETWORK_STATE and gives false.
    // Only declarations are checked.
    Set<String> requiredNetPermissions = new HashSet<String>();
    requiredNetPermissions.add ( "android.permission.INTERNET" );
    requiredNetPermissions.add ( "android.permission.ACCESS_NETWORK_STATE" );

    final Activity context   = UnityPlayer.currentActivity;
    final PackageManager pm = context.getPackageManager();
    final String packageName = context.getPackageName();

    PackageInfo packageInfo = null;
    try
    {
      packageInfo = pm.getPackageInfo( packageName, PackageManager.GET_PERMISSIONS );
    }
    catch ( final PackageManager.NameNotFoundException e )
    {
      // packageInfo stays null here, which leads to false.
      e.printStackTrace();
    }

    if ( null != packageInfo && null != packageInfo.requestedPermissions )
    {
      for ( String requestedPermission : packageInfo.requestedPermissions )
      {
        requiredNetPermissions.remove( requestedPermission );
      }
      if ( 0 == requiredNetPermissions.size() )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * 自動アプリインストーラーを実行する
   * @param url ダウンロードするapkのURL
   * @return true: 成功, false: 失敗
   */
  public static boolean run( final String url )
  {
    try
    {
      // ネットアクセスの可否の確認
      if ( !haveInternetPermissions() )
      {
        Log.d("DBG", "ネットアクセス利用不可");
        return false;
      }

      // 外部ストレージ使用可能か
      if ( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
      {
        Log.d("DBG", "外部ストレージを使用不可");
        return false;
      }


      final Activity context = UnityPlayer.currentActivity;
      // The target path depends only on the package name, so every download goes to the same file.
      final String dstPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + context.getPackageName() + ".apk";
      Log.d("DBG", String.format("download url : %s -> %s", url, dstPath ));
      final File dstFile = new File(dstPath);
      final AsyncHttpClient client = new AsyncHttpClient();

      // The request is started on the main thread so the library delivers its callbacks through
      // that thread's looper.
      context.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          client.get(url, new FileAsyncHttpResponseHandler(dstFile)
          {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File response)
            {
              // installApk runs only after the whole file has been received, and a signature
              // mismatch reports "ng" even though the download succeeded.
              UnityPlayer.UnitySendMessage( "AppCoreInfoAutoAppInstaller", installApk( dstPath ) ? "ok" : "ng", "" );
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse)
            {
              Log.d("DBG", "retrieving informations failed");
              Log.d("DBG", throwable.toString());
              UnityPlayer.UnitySendMessage("AppCoreInfoAutoAppInstaller", "ng", "");
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize)
            {
              // Only bytesWritten is sent, as a decimal string; totalSize is not passed on.
              UnityPlayer.UnitySendMessage("AppCoreInfoAutoAppInstaller", "resv", String.valueOf(bytesWritten));
            }
          });
        }
      });

      // True means the download was started; the result arrives later through the Unity messages.
      return true;
    }
    catch ( final Exception e )
    {
      e.printStackTrace();
      return false;
    }
  }
}
