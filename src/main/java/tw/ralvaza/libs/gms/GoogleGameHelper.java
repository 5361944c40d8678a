/*
 * Wraps Google Sign-In and the Play Games achievements, snapshots and players clients in one
 * object tied to an Activity, and reports outcomes through a GoogleGameHelperListener. Sign-in can
 * come from a cached account at construction, from silent sign-in, or from the interactive intent,
 * whose result must be passed into onActivityResult. Each of these successes runs onConnected,
 * which builds the Games clients and fetches the player id asynchronously. A completed sign-out or
 * a failed sign-in runs onDisconnected, which drops those clients and the id. Achievement and
 * snapshot calls first check the cached Google account, then the matching client, and stop early
 * when either is missing.
 */
package tw.ralvaza.libs.gms;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.ralvaza.aga.R;

public class GoogleGameHelper {
    private static final String TAG = "GoogleSignInHelpler";

    // 本機 Intent
    private static final int REQUEST_CODE_SHOW_INTENT = 1000;
    // RC response code in the login intent.
    private static final int REQUEST_CODE_SIGNIN = 1001;

    private Activity mActivity = null;
    private GoogleSignInClient mGoogleSignInClient = null;
    /**
     * Set only by onConnected and cleared by onDisconnected; the achievement methods treat null as
     * not connected.
     */
    private AchievementsClient mAchievementsClient = null;
    private SnapshotsClient mSnapshotsClient = null;
    /**
     * Set by onConnected and used there only to request the player id; onDisconnected leaves it
     * set.
     */
    private PlayersClient mPlayersClient = null;

    /**
     * Filled asynchronously after onConnected, so it stays null until that lookup succeeds;
     * onDisconnected clears it.
     */
    private String mCurrentPlayerId = null;

    private GoogleGameHelperListener mListener = null;
    /**
     * True from the start of signInSilently until its completion callback runs; onResume reads it
     * to restart an attempt whose callback never ran.
     */
    private boolean isSignInSilentlyRunning;

    /**
     * Builds the sign-in client for game sign-in plus the Drive app-folder scope, which saved-game
     * snapshots need. With isSilentSignIn, a cached account connects the Games clients at once,
     * and no listener callback fires. Without it, the clients stay null until a later sign-in,
     * even while isSignedIn reports true.
     */
    public GoogleGameHelper(Activity activity, GoogleGameHelperListener listener, boolean isSilentSignIn) {
        mActivity = activity;
        mListener = listener;
        isSignInSilentlyRunning = false;
        try {
            mGoogleSignInClient = GoogleSignIn.getClient(mActivity,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build());
            if (isSilentSignIn) {
                // Check for existing Google Sign In account, if the user is already signed in
                // the GoogleSignInAccount will be non-null.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
                if (account != null) {
                    onConnected(account);
                }
            }
        } catch (Exception exception) {
            // Any exception is printed and swallowed, so construction itself never throws.
            exception.printStackTrace();
        }
    }

    /**
     * Reads the account that GoogleSignIn last stored for the app, not this helper's clients. It
     * can therefore return true while the Games clients are still null.
     */
    public boolean isSignedIn() {
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (signedInAccount != null) {
            Log.d(TAG, "isSignedIn(): ok");
            return true;
        } else {
            Log.d(TAG, "isSignedIn(): ng");
            return false;
        }
    }

    /**
     * Opens the interactive sign-in screen; the outcome arrives only when the activity forwards
     * its result to onActivityResult with REQUEST_CODE_SIGNIN.
     */
    public void startSignInIntent() {
        Log.d(TAG, "startSignInIntent()");
        mActivity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGNIN);
    }

    /**
     * Tries sign-in without UI. On success it connects the clients and calls onSignInSucceeded. On
     * failure it clears them and calls onSignInFailed, where isUserRecoverableError is true only
     * for the SIGN_IN_REQUIRED or INTERNAL_ERROR status.
     */
    public void signInSilently() {
        Log.d(TAG, "signInSilently()");
        isSignInSilentlyRunning = true;
        // The listener is bound to mActivity, so it is removed if the activity stops before the
        // task completes; the running flag then stays true for onResume.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(
                mActivity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        isSignInSilentlyRunning = false;
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInSilently(): success");
                            // onConnected runs before the listener is told, so the clients already
                            // exist when onSignInSucceeded handlers use them.
                            onConnected(task.getResult());
                            if (mListener != null) {
                                mListener.onSignInSucceeded();
                            }
                        } else {
                            boolean isUserRecoverableError = false;
                            Exception exception = task.getException();
                            if (exception instanceof ApiException) {
                                ApiException apiException = (ApiException) exception;
                                // Any other status, or an exception that is not an ApiException,
                                // leaves the error marked not recoverable.
                                switch (apiException.getStatusCode()) {
                                    case CommonStatusCodes.SIGN_IN_REQUIRED:
                                    case CommonStatusCodes.INTERNAL_ERROR:
                                        isUserRecoverableError = true;
                                        break;
                                }
                            }
                            Log.d(TAG, "sgignInSilently(): failure", task.getException());
                            onDisconnected();

                            if (mListener != null) {
                                mListener.onSignInFailed(true, isUserRecoverableError);
                            }
                        }
                    }
                });
    }

    /**
     * When no account is cached, success is reported at once and the client is not touched.
     */
    public void signOut() {
        Log.d(TAG, "signOut()");

        if (!isSignedIn()) {
            Log.w(TAG, "signOut() called, but was not signed in!");
            if (mListener != null) {
                // 沒有成功登入, 那就是成登出!
                mListener.onSignOutResult(true);
            }
            return;
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(mActivity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        boolean successful = task.isSuccessful();
                        Log.d(TAG, "signOut(): " + (successful ? "success" : "failed"));

                        // Checked again only for the log; this value does not change what is
                        // reported.
                        boolean isSigned = isSignedIn();
                        Log.d(TAG, "isSigned status: " + (isSigned ? "success" : "failed"));

                        // Clients are dropped whether or not sign-out succeeded; the listener gets
                        // the task's own success flag.
                        onDisconnected();

                        if (mListener != null) {
                            mListener.onSignOutResult(successful);
                        }
                    }
                });
    }

    /**
     * Returns null when no account is cached, and also right after sign-in until the id lookup
     * started in onConnected has completed.
     */
    public String getCurrentPlayerId() {
        if (!isSignedIn()) {
            Log.e(TAG, "can't get current player id, please signin first.");
            return null;
        }

        return mCurrentPlayerId;
    }

    /**
     * Creates the achievements, snapshots and players clients for the account, replacing any
     * earlier ones, and starts an asynchronous player-id lookup. A failed lookup leaves
     * mCurrentPlayerId unchanged. Exceptions are printed and swallowed.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        try {
            mAchievementsClient = Games.getAchievementsClient(mActivity, googleSignInAccount);
            mSnapshotsClient = Games.getSnapshotsClient(mActivity, googleSignInAccount);
            mPlayersClient = Games.getPlayersClient(mActivity, googleSignInAccount);
            mPlayersClient.getCurrentPlayerId().addOnCompleteListener(mActivity, new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (task.isSuccessful()) {
                        mCurrentPlayerId = task.getResult();
                    }
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Must be called from the hosting activity's onActivityResult with the same arguments; request
     * codes other than the two here are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE_SIGNIN == requestCode) { // 登入回傳
            Task<GoogleSignInAccount> task = GoogleSignIn
                    .getSignedInAccountFromIntent(data);
            Log.d(GoogleGameHelper.TAG, "onActivityResult: " + requestCode);
            try {
                // getResult(ApiException.class) rethrows a failed sign-in as ApiException, which
                // sends control to the catch instead of onConnected.
                onConnected(task.getResult(ApiException.class));
                if (mListener != null) {
                    mListener.onSignInSucceeded();
                }
            } catch (ApiException apiException) {
                String message = apiException.getMessage();
                // Falls back to a localized string when the exception carries no message.
                if (message == null || message.isEmpty()) {
                    message = mActivity.getString(R.string.signin_other_error);
                }
                handleException(apiException, message);
                if (mListener != null) {
                    // The interactive flow always reports the error as not recoverable, unlike
                    // signInSilently.
                    mListener.onSignInFailed(true, false);
                }
                onDisconnected();
            }
        } else if (requestCode == REQUEST_CODE_SHOW_INTENT) { // achievement list
            // The existing comment reads this result as the player choosing to sign out from the
            // Games screen, so the helper signs out to match.
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                // user wants to sign out
                Log.d(GoogleGameHelper.TAG, "Disconnection from Play Services called from activity with code: " + requestCode);
                signOut();
            }
        }
    }

    /**
     * After this, the achievement and snapshot methods return early until the next onConnected.
     */
    private void onDisconnected() {
        Log.d(TAG, "onDisconnected()");

        mAchievementsClient = null;
        mSnapshotsClient = null;
        mCurrentPlayerId = null;
    }

    /**
     * Logs the exception at error level.
     */
    private void handleException(Exception exception, String details) {
        int status = 0;
        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;
            status = apiException.getStatusCode();
        }
        Log.e(TAG, "handleException: ", exception);
    }


    /**
     * The screen is started under REQUEST_CODE_SHOW_INTENT, so its result reaches
     * onActivityResult; a failure to get the intent is only logged.
     */
    public void showAchievementList() {
        if (!isSignedIn()) {
            Log.e(TAG, "can't show achievement list, please signin first.");
            return;
        }
        if (mAchievementsClient == null) {
            Log.e(TAG, "showAchievementList. mAchievementsClient is null.");
            return;
        }
        mAchievementsClient.getAchievementsIntent().addOnCompleteListener(
                new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(@NonNull Task<Intent> task) {
                        if (task.isSuccessful()) {
                            mActivity.startActivityForResult(task.getResult(), REQUEST_CODE_SHOW_INTENT);
                        } else {
                            Exception ex = task.getException();
                            handleException(ex, mActivity.getString(R.string.achievements_exception));
                        }
                    }
                });
    }

    /**
     * unlockImmediate writes the unlock to the server instead of queueing it. The listener then
     * gets the id and the task's success. Nothing is reported when the early checks fail.
     */
    public void unlockAchievement(final String achievementId) {
        if (!isSignedIn()) {
            Log.e(TAG, "can't unlock, please signin first.");
            return;
        }
        if (mAchievementsClient == null) {
            Log.e(TAG, "unlockAchievement. mAchievementsClient is null.");
            return;
        }
        mAchievementsClient.unlockImmediate(achievementId).addOnCompleteListener(
                mActivity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (mListener != null) {
                            mListener.onAchievementUnlocked(achievementId, task.isSuccessful());
                        }
                    }
                });
    }

    /**
     * Loads achievement states (forceReload is false, so cached data may be used) and unlocks each
     * predefined id that is not already unlocked, then reports those ids as JSON. Example:
     * predefined [a, b, c] with only b unlocked calls unlock for a and c and reports
     * {"achievementIds":["a","c"]}. If all are unlocked, the array is empty.
     */
    public void syncUnlockedAchievements(final List<String> predefinedAchievementIds) {
        if (!isSignedIn()) {
            Log.e(TAG, "can't unlock, please signin first.");
            return;
        }
        if (mAchievementsClient == null) {
            Log.e(TAG, "syncAchievements. mAchievementsClient is null.");
            return;
        }
        mAchievementsClient.load(false).addOnCompleteListener(
                mActivity,
                new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                        if (task.isSuccessful()) {
                            // all unlocked achievements
                            List<String> currentUnlockedAchievementIds = new ArrayList<>();
                            // The ids are copied into the list before release, so they stay usable
                            // after the buffer is freed.
                            AchievementBuffer buffer = task.getResult().get();
                            for (Achievement achievement : buffer) {
                                String id = achievement.getAchievementId();
                                if (achievement.getState() == Achievement.STATE_UNLOCKED) {
                                    currentUnlockedAchievementIds.add(id);
                                }
                            }

                            buffer.release();

                            // unlock not recorded achievements
                            JSONArray unlockedIds = new JSONArray();
                            for (String id : predefinedAchievementIds) {
                                // contains is a linear scan; a duplicated predefined id is
                                // unlocked and reported once per occurrence.
                                if (!currentUnlockedAchievementIds.contains(id)) {
                                    // unlock gives no result here, so the reported ids are the
                                    // ones requested, not confirmed.
                                    mAchievementsClient.unlock(id);
                                    unlockedIds.put(id);
                                }
                            }

                            // report the newly unlocked ids to the listener
                            JSONObject params = new JSONObject();
                            // put cannot fail with this fixed key and a JSONArray value; the catch
                            // only satisfies the checked exception.
                            try {
                                params.put("achievementIds", unlockedIds);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (mListener != null) {
                                mListener.onUnlockedAchievementSynced(true, params.toString());
                            }
                        } else {
                            if (mListener != null) {
                                // A failed load unlocks nothing and reports false with null JSON.
                                mListener.onUnlockedAchievementSynced(false, null);
                            }
                        }
                    }
                });
    }

    /**
     * Returns null until onConnected has run, and again after onDisconnected.
     */
    public SnapshotsClient getSnapshotsClient() {
        return mSnapshotsClient;
    }

    /**
     * Returns true only when the load was started. The contents arrive through the listener set
     * with SaveGames.setListener.
     */
    public boolean loadSnapShot(String snapShotName) {
        if (!isSignedIn()) {
            Log.e(TAG, "can't unlock, please signin first.");
            return false;
        }
        if (mSnapshotsClient == null) {
            Log.e(TAG, "loadSnapShot. mSnapshotsClient is null.");
            return false;
        }
        return SaveGames.load(mSnapshotsClient, snapShotName);
    }

    /**
     * Follows the same contract as loadSnapShot: true means the background save was started, and
     * the outcome goes to the SaveGames listener.
     */
    public boolean saveSnapShot(String snapShotName, String data) {
        if (!isSignedIn()) {
            Log.e(TAG, "can't unlock, please signin first.");
            return false;
        }
        if (mSnapshotsClient == null) {
            Log.e(TAG, "loadSnapShot. mSnapshotsClient is null.");
            return false;
        }
        return SaveGames.save(mSnapshotsClient, snapShotName, data);
    }

    public void onStart() {

    }

    public void onResume() {
        // Restarts silent sign-in when an earlier attempt never reached its callback, for example
        // because the activity stopped in between.
        Log.d(TAG, "isSignInSilentlyRunning: " + (isSignInSilentlyRunning ? "true" : "false"));
        if (isSignInSilentlyRunning) {
            signInSilently();
        }
    }
}
