/*
 * Part of the games-services stand-in (see Games): the achievements each player has unlocked.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlocks live in memory per player for the life of the process, and load lists only unlocked
 * achievements and ignores forceReload, unlike the real client, which keeps them on Play Games
 * servers and also returns locked ones.
 */
public class AchievementsClient {

	public static final String ACTION_SHOW_ACHIEVEMENTS = "stub.gms.games.SHOW_ACHIEVEMENTS";

	private static final Map<String, Set<String>> unlockedByPlayer = new HashMap<String, Set<String>>();

	private final String playerId;

	AchievementsClient(String playerId) {
		this.playerId = playerId;
	}

	public Task<Intent> getAchievementsIntent() {
		return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
	}

	public void unlock(String id) {
		synchronized (unlockedByPlayer) {
			unlocked().add(id);
		}
	}

	public Task<Void> unlockImmediate(String id) {
		unlock(id);
		return Tasks.forResult(null);
	}

	/**
	 * Every achievement the player has unlocked, in the order unlocked.
	 */
	public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
		List<Achievement> achievements = new ArrayList<Achievement>();
		synchronized (unlockedByPlayer) {
			for (String id : unlocked()) {
				achievements.add(new Achievement(id, Achievement.STATE_UNLOCKED));
			}
		}
		return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(achievements)));
	}

	private Set<String> unlocked() {
		Set<String> unlocked = unlockedByPlayer.get(playerId);
		if (unlocked == null) {
			unlocked = new LinkedHashSet<String>();
			unlockedByPlayer.put(playerId, unlocked);
		}
		return unlocked;
	}
}
