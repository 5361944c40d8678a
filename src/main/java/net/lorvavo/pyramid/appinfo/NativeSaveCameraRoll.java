package net.lorvavo.pyramid.appinfo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NativeSaveCameraRoll {

	/**
	 * Scales the image at path to width size, keeping the aspect ratio. It writes the result as
	 * PNG beside the original with a timestamp and registers it in MediaStore.
	 */
	public static void save(String path, int size)
	{
		//ビットマップ作成
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// decodeFile gives null for a missing or undecodable file, and this line then throws.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		//リサイズ。
		Bitmap result;
		if(width != size)
		{
			try
			{
				// 画像のスケール変更
				Matrix matrix = new Matrix();
				// With width 1080 and size 540, magni is 0.5, so a 1080x1920 image becomes
				// 540x960.
				float magni = size / (float)width;
				matrix.postScale(magni, magni);

				result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
			}
			catch(Exception e)
			{
				Log.e("Error","ImageResizeError",e);
				return;
			}
		}
		else
		{
			// The width already matches, so this is an unscaled copy.
			result = Bitmap.createBitmap(bitmap);
		}


		//時刻取得
		Calendar    cal    = Calendar.getInstance();
		// "shot.png" becomes "shot.<yyyyMMdd_HHmmss>.png". Every ".png" in the path is replaced,
		// and a path without ".png" is written to unchanged.
		SimpleDateFormat sdf    = new SimpleDateFormat("yyyyMMdd_HHmmss");

		//日時付与
		String saveName = path.replace(".png", "." + sdf.format(cal.getTime()) + ".png");

		//ファイル書き込み
		FileOutputStream fos = null;
		try
		{
			File file = new File(saveName);
			fos = new FileOutputStream(file);
			// Quality 100 has no effect for PNG, which is lossless.
			result.compress(Bitmap.CompressFormat.PNG, 100 , fos);
			fos.close();
			registerAndroidDB(saveName);
		}
		catch(Exception e)
		{
			Log.e("Error","FileOutputStream",e);
			try
			{
				if (fos != null) fos.close();
			}
			catch(Exception ce)
			{
			}
		}
	}

	/**
	 * Adds the file to the media database so galleries list it. DATA holds its path.
	 */
	private static void registerAndroidDB(String path)
	{
		Log.d("SaveName", path);
		ContentValues values = new ContentValues();
		ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.DATA, path);
		resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
}
