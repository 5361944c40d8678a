/*
 * Shows a date picker dialog on the UI thread and reports the chosen date back to Unity as a
 * yyyy-MM-dd string, sent as a decide or cancel message to the AppCoreInfoDatePicker object. show
 * builds the dialog and stores it in dialog_g; each button and cancel listener clears dialog_g
 * before sending, and close dismisses whatever dialog is still stored. Only one dialog is tracked,
 * so a second show overwrites the reference to the first.
 */
package net.lorvavo.pyramid.appinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class DatePicker
{
	/**
	 * Set only once the dialog is showing on the UI thread, so close called right after show may
	 * still find it null.
	 */
	public static AlertDialog dialog_g = null;

	private static String getDate(android.widget.DatePicker picker) {
		// Months from the picker count from 0, so year 1995, month 0, day 1 becomes 1995-01-01.
		return String.format("%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
	}

	public static void close() {
		if (dialog_g == null) {
			return;
		}

		dialog_g.dismiss();
		dialog_g = null;
	}

    public static boolean show(final String title, final String decide, final String cancel) {
        try {
            final Activity activity = UnityPlayer.currentActivity;

            // Returning true only means the work was posted; errors raised later on the UI thread
            // are not reported back.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final android.widget.DatePicker picker = new android.widget.DatePicker(activity);

                    AlertDialog dialog =
                    	new AlertDialog.Builder(activity)
                    		.setView(picker)
                    		.setTitle(title)
                    		.setPositiveButton(
                    			decide
                    			,new DialogInterface.OnClickListener() {
                    				@Override
                    				public void onClick(DialogInterface dialog, int which) {
                    					dialog_g = null;
                    					UnityPlayer.UnitySendMessage("AppCoreInfoDatePicker", "decide", getDate(picker));
                    				}
                    			}
                    		)
                    		.setNegativeButton(
                    			cancel
                    			,new DialogInterface.OnClickListener() {
                    				@Override
                    				public void onClick(DialogInterface dialog, int which) {
                    					dialog_g = null;
                    					// Cancelling still sends the date currently shown in the
                    					// picker.
                    					UnityPlayer.UnitySendMessage("AppCoreInfoDatePicker", "cancel", getDate(picker));
                    				}
                    			}
                    		)
                    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    			@Override
                    			public void onCancel(DialogInterface dialog) {
                    				// The back key or a tap outside counts as cancel.
                    				dialog_g = null;
                    				UnityPlayer.UnitySendMessage("AppCoreInfoDatePicker", "cancel", getDate(picker));
                    			}
                    		})
                    		.create();
					dialog.show();

					Calendar cal = Calendar.getInstance();
					GregorianCalendar maxDate = new GregorianCalendar();
					// The latest selectable date is 31 December of last year; month 11 is December
					// because Calendar months count from 0.
					maxDate.set(cal.get(Calendar.YEAR) - 1, 11, 31);
					picker.setMaxDate(maxDate.getTimeInMillis());
					GregorianCalendar minDate = new GregorianCalendar();
					minDate.set(1900, 0, 1);
					picker.setMinDate(minDate.getTimeInMillis());
					// The range is set before init, so the initial 1 January 1995 falls inside it.
					picker.init(1995, 0, 1, null);

					dialog_g = dialog;
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
