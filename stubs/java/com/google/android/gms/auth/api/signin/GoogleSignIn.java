/*
 * Stand-in for Google Sign-In (part of the games-services stand-in; the real service can't be had).
 * The signed-in account lives in memory. The sign-in intent names the device's account; its data
 * coming back with the result signs that account in, and no data is a cancelled sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

	static final String ACTION_SIGN_IN = "stub.gms.auth.SIGN_IN";
	static final String EXTRA_ACCOUNT = "account";
	static final String DEVICE_ACCOUNT = "player@example.com";

	private static GoogleSignInAccount signedIn;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}

	public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
		return signedIn;
	}

	public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String account = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
		if (account == null) {
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Sign-in cancelled")));
		}
		signedIn = new GoogleSignInAccount(account);
		return Tasks.forResult(signedIn);
	}

	static synchronized void signOut() {
		signedIn = null;
	}
}
