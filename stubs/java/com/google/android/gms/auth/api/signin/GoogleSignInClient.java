/*
 * Part of the games-services stand-in (see GoogleSignIn): silent sign-in succeeds only while an
 * account is signed in, which takes a sign-in through the intent first.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

	GoogleSignInClient() {
	}

	public Intent getSignInIntent() {
		return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_ACCOUNT, GoogleSignIn.DEVICE_ACCOUNT);
	}

	public Task<GoogleSignInAccount> silentSignIn() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
		if (account == null) {
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign-in required")));
		}
		return Tasks.forResult(account);
	}

	public Task<Void> signOut() {
		GoogleSignIn.signOut();
		return Tasks.forResult(null);
	}
}
