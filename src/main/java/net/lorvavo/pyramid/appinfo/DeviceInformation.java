/*
 * Reads battery, memory and display figures for the current Unity activity as plain static queries
 * that share no state. Each public method catches its own errors and returns a fixed fallback: a
 * packed full-battery value, null for the size arrays, or 60 for the refresh rate.
 * getSafeAreaPlugin builds on getRealSize, so a null from that method makes the safe area null
 * too.
 */
package net.lorvavo.pyramid.appinfo;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public final class DeviceInformation
{
	public static int getBatteryStatus() {
		// The result packs the charge type in bits 8 and up and the percentage in the low byte;
		// the default 0x0364 is type 3 with 100 percent, returned when the battery intent cannot
		// be read.
		int  retval = 0x0364;
        try {
            Intent intent = UnityPlayer.currentActivity.getApplicationContext().registerReceiver(
            	null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int   scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // With level 45 and scale 200, integer division gives 22; a scale of 0 throws and the
            // default is returned.
            int percent = level * 100 / scale;
            int  status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            int type = 0;
            // Types are 0 unknown, 1 discharging or not charging, 2 charging and 3 full; any
            // status not listed, such as the -1 default, keeps 0.
            switch (status)
            {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                type = 0;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                type = 1;
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                type = 2;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                type = 3;
                break;
            }
            // Charging at 57 percent gives (2 << 8) | 57 = 569.
            retval = (type << 8) | percent;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Sums the total PSS of this process alone, since the array holds only its own pid.
     */
    private static long getUsedMemorySize() {
        ActivityManager manager =
            (ActivityManager)UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE
        );

        long size = 0;
        int[] pids = new int[1];
        pids[0] = android.os.Process.myPid();
        
        for (Debug.MemoryInfo info : manager.getProcessMemoryInfo(pids))
        {
        	size += info.getTotalPss();
        }
        return size;
    }

	@SuppressLint("NewApi")
	public static int[] getDisplaySize()
	{
        try
        {
	        Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
	        Point point = new Point();
	        // getSize gives the area available to the app, which can be smaller than the full
	        // screen that getRealSize reports.
	        display.getSize(point);
	        return new int[]{point.x, point.y};
        }
        catch (Exception e)
        {
			e.printStackTrace();
        }

		return null;
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	public static int[] getRealSize() {
        try
        {
	        Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
	        Point size = new Point(0, 0);
	        // API 17 and up read the real size directly, API 13 to 16 call the raw size getters by
	        // reflection, and older versions fall through to null.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            display.getRealSize(size);
	            Log.e("TAG","display w:" + size.x);
	            Log.e("TAG","display h:" + size.y);
	            return new int[]{size.x, size.y};
	        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	            try {
	                Method mGetRawW = Display.class.getMethod("getRawWidth");
	                Method mGetRawH = Display.class.getMethod("getRawHeight");

	                int realWidth =  (Integer) mGetRawW.invoke(display);
	                int realHeight = (Integer) mGetRawH.invoke(display);
	                size.set(realWidth, realHeight);
	                return new int[]{realWidth, realHeight};
	            } catch (Exception e) {
					e.printStackTrace();
				}
	        }
        } catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@SuppressLint("NewApi")
	public static int[] getSafeAreaPlugin()
	{
		// Display cutouts exist only from API 28, so below that the result is null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return null;
		}

		try
		{
			int[] realSize = getRealSize();
			Rect safeArea = new Rect(0, 0, realSize[0], realSize[1]);
            
            DisplayCutout cutout = 
            		UnityPlayer.currentActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();

            int left;
            int top;
            int width;
            int height;

            if (cutout == null) {
	            left = safeArea.left;
	            top  = safeArea.top;
	            width  = safeArea.width();
	            height = safeArea.height();
            } else {
	            // Each edge moves in by its safe inset: a 1080x2340 screen with a top inset of 90
	            // and no others gives {0, 90, 1080, 2250}.
	            left = safeArea.left + cutout.getSafeInsetLeft();
	            top  = safeArea.top + cutout.getSafeInsetTop();
	            width  = safeArea.width()  - (cutout.getSafeInsetLeft() + cutout.getSafeInsetRight());
	            height = safeArea.height() - (cutout.getSafeInsetTop() + cutout.getSafeInsetBottom());
			}

            // The array holds left, top, width and height in pixels, not right and bottom.
            return new int[] { left, top, width, height };
		}
		catch (Exception e)
        {
			e.printStackTrace();
        }

		return null;
	}

	public static float getDisplayRefreshRate()
	{
		// 60 is returned if the display cannot be queried.
		float refreshRate = 60;
        try {
        	Context appContext = UnityPlayer.currentActivity.getApplication().getApplicationContext();
			refreshRate = ((WindowManager)appContext.getSystemService(
        		Context.WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
        }
        catch (Exception e) {
			e.printStackTrace();
        }
        return refreshRate;
	}
}
