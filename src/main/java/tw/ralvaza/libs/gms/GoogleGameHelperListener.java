/*
 * Callbacks through which GoogleGameHelper reports sign-in, sign-out and achievement results to
 * its host.
 */
package tw.ralvaza.libs.gms;

public interface GoogleGameHelperListener {
    void onSignInSucceeded();

    void onSignInFailed(boolean isSignInFlowAborted, boolean isUserRecoverableError);

    void onSignOutResult(boolean success);

    void onAchievementUnlocked(String achievementId, boolean isSuccess);

    void onUnlockedAchievementSynced(boolean isSuccess, String achievementIdsJson);
}
