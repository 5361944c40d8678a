/*
 * Saves and loads Play Games snapshots by name, storing string contents as UTF-8 bytes, and
 * reports outcomes through one static SaveGameListener shared by every call. save opens or creates
 * the snapshot on an AsyncTask thread and blocks on each step. load chains asynchronous callbacks
 * and does not create a missing snapshot. Both pass the open result through
 * processOpenDataOrConflict, which keeps the newer copy and repeats when resolving produces
 * another conflict. The boolean each public method returns only says whether the work was started.
 */
package tw.ralvaza.libs.gms;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class SaveGames {

    public interface SaveGameListener {
        void onSnapshotSaved(boolean isSaved);

        void onSnapshotLoaded(boolean isLoaded, String base64Contents);
    }

    public static final String TAG = "PydSaveGames";
    /**
     * Bounds how many times a conflicting resolution result is resolved again;
     * processOpenDataOrConflict shows the exact count.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;

    /**
     * Static, so the latest setListener call receives the results of every save and load,
     * including ones started earlier; while it is null, results are dropped.
     */
    private static SaveGameListener saveGameListener = null;

    public static void setListener(SaveGameListener listener) {
        saveGameListener = listener;
    }

    /**
     * The save result is reported through SaveGameListener only.
     *
     * @return true if the save task was started, false otherwise
     */
    public static boolean save(SnapshotsClient snapshotsClient, final String snapshotName,
                               String base64Contents) {
        try {
            // load decodes with the same charset, so the text round-trips. An encoding failure
            // lands in the outer catch, and save returns false.
            final byte[] data = base64Contents.getBytes("UTF-8");
            // AsyncTask moves the blocking Tasks.await calls off the main thread, where
            // Tasks.await would throw.
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Open the saved game using its name, creating it if not found.
                    SnapshotsClient.DataOrConflict<Snapshot> resolveOpenDataOrConflict = null;
                    try {
                        // createIfNotFound is true, so the first save under a name creates the
                        // snapshot.
                        resolveOpenDataOrConflict = Tasks.await(
                                snapshotsClient.open(snapshotName, true));
                    } catch (Exception exception) {
                        Log.w(TAG, "Could not open Snapshot for update.");
                        return false;
                    }
                    Snapshot snapshot = null;
                    try {
                        // Conflicts are resolved before writing, so the bytes go into the
                        // surviving snapshot; if resolution gives up, await throws and the save
                        // reports false.
                        snapshot = Tasks.await(
                                processOpenDataOrConflict(snapshotsClient, resolveOpenDataOrConflict, 0));
                        if (snapshot == null) {
                            return false;
                        }
                        snapshot.getSnapshotContents().writeBytes(data);
                    } catch (Exception exception) {
                        Log.w(TAG, "Failed to resolveConflict .");
                        return false;
                    }
                    try {
                        // EMPTY_CHANGE commits the new bytes and leaves the snapshot's metadata as
                        // it was.
                        Tasks.await(snapshotsClient.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE));
                    } catch (Exception exception) {
                        Log.w(TAG, "Failed to commit Snapshot.");
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean saveState) {
                    if (saveState) {
                        if (saveGameListener != null) {
                            saveGameListener.onSnapshotSaved(true);
                        }
                    } else {
                        if (saveGameListener != null) {
                            saveGameListener.onSnapshotSaved(false);
                        }
                    }
                }
            };
            task.execute();
            // true only means the task was queued.
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Decodes the snapshot's bytes as UTF-8 and reports them as loaded. A null snapshot is
     * reported as success with zero-length contents. A read or decode failure is reported as false
     * with null.
     */
    static void onLoad(Snapshot snapshot) {
        byte[] byteArray = new byte[0];
        try {
            if (snapshot != null) {
                byteArray = snapshot.getSnapshotContents().readFully();
            }
            String base64Contents = new String(byteArray, "UTF-8");
            if (saveGameListener != null) {
                saveGameListener.onSnapshotLoaded(true, base64Contents);
            }
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (saveGameListener != null) {
            saveGameListener.onSnapshotLoaded(false, null);
        }
    }

    // Opens the snapshot without creating it; the result is reported through SaveGameListener.
    public static boolean load(final SnapshotsClient snapshotsClient, String snapshotName) {
        try {
            // createIfNotFound is false, so a missing name fails the open task and is reported as
            // false with null. These listeners are not bound to an activity and run on the main
            // thread.
            snapshotsClient.open(snapshotName, false).addOnCompleteListener(
                    new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                        @Override
                        public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                            if (task.isSuccessful()) {
                                processOpenDataOrConflict(snapshotsClient, task.getResult(), 0).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Snapshot> task) {
                                        if (task.isSuccessful()) {
                                            onLoad(task.getResult());
                                            // Only read, so it is discarded to release the opened snapshot.
                                            if (task.getResult() != null) {
                                                // onLoad has already read the contents by this
                                                // point, so closing here does not affect what was
                                                // reported.
                                                snapshotsClient.discardAndClose(task.getResult());
                                            }
                                        } else {
                                            if (saveGameListener != null) {
                                                saveGameListener.onSnapshotLoaded(false, null);
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (saveGameListener != null) {
                                    saveGameListener.onSnapshotLoaded(false, null);
                                }
                            }
                        }
                    });
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Conflict Resolution: keeps the most recently modified snapshot and retries
     * until no conflict remains or MAX_SNAPSHOT_RESOLVE_RETRIES is reached.
     */
    static Task<Snapshot> processOpenDataOrConflict(
            final SnapshotsClient snapshotClient,
            SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict,
            final int retryCount) {
        // Without a conflict, the data is wrapped in an already-completed task, so callers handle
        // a single Task type either way.
        if (!dataOrConflict.isConflict()) {
            TaskCompletionSource<Snapshot> taskCompletionSource = new TaskCompletionSource<>();
            taskCompletionSource.setResult(dataOrConflict.getData());
            return taskCompletionSource.getTask();
        }
        Log.i(TAG, "Open resulted in a conflict! : " + retryCount);
        SnapshotsClient.SnapshotConflict snapshotConflict = dataOrConflict.getConflict();
        final Snapshot snapshot = snapshotConflict.getSnapshot();
        Snapshot conflictSnapshot = snapshotConflict.getConflictingSnapshot();

        // keep the most recently modified snapshot
        Snapshot resolvedSnapshot = snapshot;
        // Only a strictly later timestamp wins, so equal timestamps keep the first snapshot.
        // Example: 100 against 200 keeps the conflicting snapshot.
        if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
            resolvedSnapshot = conflictSnapshot;
        }

        return snapshotClient
                .resolveConflict(
                        snapshotConflict.getConflictId(), resolvedSnapshot)
                .continueWithTask(
                        new Continuation<SnapshotsClient.DataOrConflict<Snapshot>,
                                Task<Snapshot>>() {
                            @Override
                            public Task<Snapshot> then(
                                    @NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                    throws Exception {
                                // Trace: the first call has retryCount 0, and each conflicting
                                // result recurses with one more. The call at 10 still resolves,
                                // then throws here whatever that resolution returned, so at most
                                // 11 resolveConflict calls run. task.getResult() also throws if
                                // resolveConflict failed. Either way the returned task fails, and
                                // save and load report that as false.
                                if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                    return processOpenDataOrConflict(
                                            snapshotClient, task.getResult(), retryCount + 1);
                                }
                                throw new Exception("Could not resolve snapshot conflicts");
                            }
                        });
    }
}
