/*
 * Part of the games-services stand-in (see Games): loaded achievements.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Release only empties this buffer's own copied list, where the real buffer frees the data held
 * for it.
 */
public class AchievementBuffer implements Iterable<Achievement> {

	private final List<Achievement> achievements;

	public AchievementBuffer(List<Achievement> achievements) {
		this.achievements = new ArrayList<Achievement>(achievements);
	}

	@Override
	public Iterator<Achievement> iterator() {
		return achievements.iterator();
	}

	public void release() {
		achievements.clear();
	}
}
