/*
 * Part of the games-services stand-in (see Games): saved games, kept by name for each player. An
 * opened snapshot is a copy; commitAndClose stores it with the time of the commit. A snapshot stays
 * open until commitAndClose or discardAndClose, and can't be opened again before that.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Saved games live in static per-player maps for the life of the process, and each call ends at
 * once with a completed task. Open never reports a conflict, unlike the real client, whose saved
 * versions can clash across devices.
 */
public class SnapshotsClient {

	/** The opened snapshot, or a conflict between two versions of it. */
	public static class DataOrConflict<T> {
		private final T data;
		private final SnapshotConflict conflict;

		public DataOrConflict(T data, SnapshotConflict conflict) {
			this.data = data;
			this.conflict = conflict;
		}

		public boolean isConflict() {
			return conflict != null;
		}

		public T getData() {
			return data;
		}

		public SnapshotConflict getConflict() {
			return conflict;
		}
	}

	public static class SnapshotConflict {
		private final String conflictId;
		private final Snapshot snapshot;
		private final Snapshot conflictingSnapshot;

		public SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
			this.conflictId = conflictId;
			this.snapshot = snapshot;
			this.conflictingSnapshot = conflictingSnapshot;
		}

		public String getConflictId() {
			return conflictId;
		}

		public Snapshot getSnapshot() {
			return snapshot;
		}

		public Snapshot getConflictingSnapshot() {
			return conflictingSnapshot;
		}
	}

	private static final Map<String, Map<String, Snapshot>> savedByPlayer = new HashMap<String, Map<String, Snapshot>>();
	private static final Set<String> openByPlayer = new HashSet<String>();

	private final String playerId;

	SnapshotsClient(String playerId) {
		this.playerId = playerId;
	}

	/**
	 * Fails for an unknown name unless createIfNotFound.
	 */
	public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
		synchronized (savedByPlayer) {
			Snapshot saved = saved().get(name);
			if (saved == null && !createIfNotFound) {
				return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Snapshot not found: " + name)));
			}
			if (!openByPlayer.add(playerId + "/" + name)) {
				return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Snapshot already open: " + name)));
			}
			Snapshot opened = saved == null
					? new Snapshot(new SnapshotMetadata(name, 0), new SnapshotContents())
					: copy(saved, saved.getMetadata().getLastModifiedTimestamp());
			return Tasks.forResult(new DataOrConflict<Snapshot>(opened, null));
		}
	}

	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
		synchronized (savedByPlayer) {
			// The metadata change is ignored, unlike the real client, which applies it; only the
			// name and the commit time are stored.
			Snapshot stored = copy(snapshot, System.currentTimeMillis());
			saved().put(stored.getMetadata().getUniqueName(), stored);
			openByPlayer.remove(playerId + "/" + stored.getMetadata().getUniqueName());
			return Tasks.forResult(stored.getMetadata());
		}
	}

	public Task<Void> discardAndClose(Snapshot snapshot) {
		synchronized (savedByPlayer) {
			openByPlayer.remove(playerId + "/" + snapshot.getMetadata().getUniqueName());
			return Tasks.forResult(null);
		}
	}

	/**
	 * Stores the chosen version as it is and opens it.
	 */
	public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
		// Unlike the real client, conflictId is not checked, and the answer is never a new
		// conflict.
		synchronized (savedByPlayer) {
			Snapshot stored = copy(snapshot, snapshot.getMetadata().getLastModifiedTimestamp());
			saved().put(stored.getMetadata().getUniqueName(), stored);
			return Tasks.forResult(new DataOrConflict<Snapshot>(copy(stored, stored.getMetadata().getLastModifiedTimestamp()), null));
		}
	}

	private Map<String, Snapshot> saved() {
		Map<String, Snapshot> saved = savedByPlayer.get(playerId);
		if (saved == null) {
			saved = new HashMap<String, Snapshot>();
			savedByPlayer.put(playerId, saved);
		}
		return saved;
	}

	private static Snapshot copy(Snapshot snapshot, long timestamp) {
		SnapshotContents contents = new SnapshotContents();
		contents.writeBytes(snapshot.getSnapshotContents().readFully());
		return new Snapshot(new SnapshotMetadata(snapshot.getMetadata().getUniqueName(), timestamp), contents);
	}
}
