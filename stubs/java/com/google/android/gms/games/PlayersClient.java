/*
 * Part of the games-services stand-in (see Games).
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The id is made from the account name, not fetched from Play Games services.
 */
public class PlayersClient {

	private final String playerId;

	PlayersClient(String playerId) {
		this.playerId = playerId;
	}

	public Task<String> getCurrentPlayerId() {
		return Tasks.forResult(playerId);
	}
}
