/*
 * Checks that SaveGames.processOpenDataOrConflict settles a snapshot conflict by keeping the
 * snapshot with the later modified time, whichever side of the conflict it is on. The test signs
 * in through the GoogleSignIn intent to get an account, and the @After method signs out so each
 * test starts signed out. resolve wraps the two snapshots in a DataOrConflict that carries only a
 * conflict, runs the main looper so the returned task can finish, then reads back the kept
 * contents as text.
 */
package tw.ralvaza.libs.gms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveGamesTest {

	@After
	public void signOut() {
		GoogleSignIn.getClient(null, null).signOut();
	}

	@Test
	public void conflictKeepsTheNewerSnapshotEitherWay() throws Exception {
		GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(
				GoogleSignIn.getClient(null, null).getSignInIntent()).getResult();
		SnapshotsClient client = Games.getSnapshotsClient(null, account);
		Snapshot older = snapshot(100, "old");
		Snapshot newer = snapshot(200, "new");
		// Modified times 100 and 200 give "new" in both orders, so the result does not depend on
		// which snapshot was opened.
		assertEquals("new", resolve(client, older, newer));
		assertEquals("new", resolve(client, newer, older));
	}

	private static String resolve(SnapshotsClient client, Snapshot opened, Snapshot conflicting) {
		Task<Snapshot> task = SaveGames.processOpenDataOrConflict(client, new SnapshotsClient.DataOrConflict<Snapshot>(
				null, new SnapshotsClient.SnapshotConflict("conflict", opened, conflicting)), 0);
		// The task's work is queued on the main looper, so getResult is only ready after idling
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		return new String(task.getResult().getSnapshotContents().readFully());
	}

	private static Snapshot snapshot(long modified, String data) {
		SnapshotContents contents = new SnapshotContents();
		contents.writeBytes(data.getBytes());
		return new Snapshot(new SnapshotMetadata("slot", modified), contents);
	}
}
