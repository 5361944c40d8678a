/*
 * Shows a single-button alert on the Unity activity's UI thread and keeps it in dialog_g so
 * close() can dismiss it. Pressing the button or cancelling clears dialog_g and sends "resv" to
 * the Unity object "AppCoreInfoAlert", so the script side learns the alert ended either way.
 * show() returns true once the work is queued, before the dialog exists.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public final class Alert
{
	/**
	 * Set only when the queued runnable runs, so close() called straight after show() from another
	 * thread may still find it null.
	 */
	public static AlertDialog dialog_g = null;

	/**
	 * アラートを閉じる
	 */
	public static void close()
	{
		if (dialog_g == null)
		{
			return;
		}
		
		// dismiss() does not trigger the cancel listener, so closing from code sends no "resv"
		// message.
		dialog_g.dismiss();
		dialog_g = null;
	}

	/**
	 * アラートを表示する
	 */
	public static boolean show(final String title, final String msg, final String button)
	{
		try
		{
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					dialog_g = new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(button, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								dialog_g = null;
								UnityPlayer.UnitySendMessage("AppCoreInfoAlert", "resv", "");
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
								// The back key or a tap outside counts as OK.
								dialog_g = null;
								UnityPlayer.UnitySendMessage("AppCoreInfoAlert", "resv", "");
							}
						})
						.show();
				}
			});
			
			
			return true;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

}
