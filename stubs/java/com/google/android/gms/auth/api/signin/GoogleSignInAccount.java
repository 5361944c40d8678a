/*
 * Part of the games-services stand-in (see GoogleSignIn): a signed-in account. Its player id is
 * made from the account name, so the same account is always the same player.
 */
package com.google.android.gms.auth.api.signin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleSignInAccount {

	private final String playerId;

	GoogleSignInAccount(String email) {
		this.playerId = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
	}

	public String getPlayerId() {
		return playerId;
	}
}
