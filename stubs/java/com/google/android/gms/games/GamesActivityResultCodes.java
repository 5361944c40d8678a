/*
 * Part of the games-services stand-in (see Games): the result of a games screen after which the
 * app must sign in again.
 */
package com.google.android.gms.games;

import android.app.Activity;

public final class GamesActivityResultCodes {

	public static final int RESULT_RECONNECT_REQUIRED = Activity.RESULT_FIRST_USER + 10000;
}
