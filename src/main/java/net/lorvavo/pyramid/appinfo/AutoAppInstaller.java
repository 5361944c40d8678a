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
   */
  public static void installApk ( String installPath )
  {
    try
    {
      Log.d("DBG", "インストール開始");
      final Activity context = UnityPlayer.currentActivity;
      Intent intent = new Intent ( Intent.ACTION_VIEW );
      intent.setDataAndType(Uri.fromFile(new File(installPath)), "application/vnd.android.package-archive");
      intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
      context.startActivity ( intent );

    }
    catch ( final Exception e )
    {
      e.printStackTrace();
    }
  }

  /**
   * ネットアクセスの利用の可否
   * @return true: 可, false: 不可
   */
  private static boolean haveInternetPermissions()
  {
    Set<String> requiredNetPermissions = new HashSet<String>();
    requiredNetPermissions.add ( "android.permission.INTERNET" );
    requiredNetPermissions.add ( "android.permission.ACCESS_NETWORK_STATE" );

    final Activity context   = UnityPlayer.currentActivity;
    final PackageManager pm = context.getPackageManager();
    final String pn         = context.getPackageName();

    PackageInfo packageInfo = null;
    try
    {
      packageInfo = pm.getPackageInfo( pn, PackageManager.GET_PERMISSIONS );
    }
    catch ( final PackageManager.NameNotFoundException e )
    {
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
   * @param extra ダウンロードするapkのURL
   * @return true: 成功, false: 失敗
   */
  public static boolean run( final String extra )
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
      final String dstPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + context.getPackageName() + ".apk";
      Log.d("DBG", String.format("download url : %s -> %s", extra, dstPath ));
      final File fileStrm = new File(dstPath);
      final AsyncHttpClient client = new AsyncHttpClient();

      context.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          client.get(extra, new FileAsyncHttpResponseHandler(fileStrm)
          {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File response)
            {
              installApk( dstPath );
              UnityPlayer.UnitySendMessage( "AppCoreInfoAutoAppInstaller", "ok", "" );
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
              UnityPlayer.UnitySendMessage("AppCoreInfoAutoAppInstaller", "resv", String.valueOf(bytesWritten));
            }
          });
        }
      });

      return true;
    }
    catch ( final Exception e )
    {
      e.printStackTrace();
      return false;
    }
  }
}
