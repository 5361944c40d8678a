/*
 * Asks Google Play services whether they are available and maps the answer to a small set of
 * codes; the class is loaded by reflection, so its absence is caught as an exception. The
 * constants mirror the service's result codes. Codes with no mapping and any failure give -1.
 */
package net.lorvavo.pyramid.appinfo;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public final class GooglePlayServiceCheck
{
	static final int SUCCESS                       =  0;
	static final int SERVICE_MISSING               =  1;
	static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	static final int SERVICE_DISABLED              =  3;
	static final int SIGN_IN_REQUIRED              =  4;
	static final int INVALID_ACCOUNT               =  5;
	static final int RESOLUTION_REQUIRED           =  6;
	static final int NETWORK_ERROR                 =  7;
	static final int INTERNAL_ERROR                =  8;
	static final int SERVICE_INVALID               =  9;
	static final int DEVELOPER_ERROR               = 10;
	static final int LICENSE_CHECK_FAILED          = 11;
	static final int CANCELED                      = 13;
	static final int TIMEOUT                       = 14;
	static final int INTERRUPTED                   = 15;
	static final int API_UNAVAILABLE               = 16;
	static final int SIGN_IN_FAILED                = 17;
	static final int SERVICE_UPDATING              = 18;

	public static int check()
	{
		int result = -1;
		try {
			// If the class is absent, ClassNotFoundException is caught and the result stays -1.
			Class<?> availabilityClass = Class.forName("com.google.android.gms.common.GoogleApiAvailability");
			Method getInstance = availabilityClass.getMethod("getInstance");
			Object availability = getInstance.invoke(null);
			Method isAvailable = availabilityClass.getMethod("isGooglePlayServicesAvailable", new Class[] { Context.class });
			int code = (Integer) isAvailable.invoke(availability, UnityPlayer.currentActivity);

			// Code 9 is returned as 4 and code 18 as 5.
			if (code == SERVICE_INVALID) {
				result = SIGN_IN_REQUIRED;
			} else if (code == SERVICE_UPDATING) {
				result = INVALID_ACCOUNT;
			} else {
				// Codes 0 to 3 pass through unchanged; any other code, such as 7, leaves -1.
				switch(code)
				{
				case SUCCESS:
					result = SUCCESS;
					break;
				case SERVICE_MISSING:
					result = SERVICE_MISSING;
					break;
				case SERVICE_VERSION_UPDATE_REQUIRED:
					result = SERVICE_VERSION_UPDATE_REQUIRED;
					break;
				case SERVICE_DISABLED:
					result = SERVICE_DISABLED;
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}
}
