/*
 * Part of the games-services stand-in (see Games): a change to a saved game's metadata; the app
 * only commits without one.
 */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {

	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();
}
