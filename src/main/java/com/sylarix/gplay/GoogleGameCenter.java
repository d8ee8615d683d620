/*
 * Connects the engine's game-center interface to Google Play Games Services. create() queues an
 * init event that registers application-wide activity callbacks, and the first EngineActivity
 * created then gets Leaderboards and Achievements helpers, this object as its lifecycle listener,
 * and a silent authentication check. login checks Play Services, signIn authenticates, and
 * requestPlayer fetches the current player, hands fresh clients to the helpers and records
 * playerId. Every score, achievement and token request is checked against that playerId. Results
 * return through GameCenter.callOnRequestFinished as integer codes, and shared state is guarded by
 * synchronizing on this instance.
 */
package com.sylarix.gplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.sylarix.engine.Engine;
import com.sylarix.engine.EngineActivity;
import com.sylarix.engine.GameCenter;
import com.sylarix.engine.GlobalConstants;
import com.sylarix.engine.ImmersiveMode;
import com.sylarix.engine.LifeCycleActivity;
import com.sylarix.engine.NativeThread;
import com.sylarix.gamecenter.R;

/**
 * Serves both as the engine's game-center backend and as a lifecycle listener on the engine
 * activity, so the activity's resume can refresh the player.
 */
public class GoogleGameCenter implements GameCenter.IGameCenter, LifeCycleActivity.ILifecycleCallbacks
{
    /** Main tag for logging. */
    public static final String TAG = "GoogleGameCenter: ";

    /**
     * Consecutive request codes 9002, 9003 and 9004; onActivityResult claims exactly these three.
     */
    private static final int REQUEST_CODE_SHOW_LEADERBOARD = 9002;
    private static final int REQUEST_CODE_SHOW_ACHIEVEMENTS = REQUEST_CODE_SHOW_LEADERBOARD + 1;
    private static final int REQUEST_CODE_SHOW_DIALOG = REQUEST_CODE_SHOW_ACHIEVEMENTS + 1;

    /**
     * Stays null until an EngineActivity is created after the init event has run, and every Play
     * Games client is obtained from it.
     */
    private Activity activity = null;
    private Leaderboards leaderboards = null;
    private Achievements achievements = null;
    /**
     * The empty string means no player is known; request methods compare the caller's userId
     * against it, so after clearState any non-empty userId is rejected.
     */
    private String playerId = "";
    private boolean isVerboseLogEnabled = false;
    /**
     * Set while an interactive or silent sign-in task is pending, and read by the orientation hook
     * in onActivityStarted.
     */
    private boolean isSignInRequest = false;
    private boolean isSignInOnStartRequest = false;

    /**
     * Instances come only from create(), so the lifecycle registration is always queued.
     */
    private GoogleGameCenter()
    {

    }

    /**
     * Returns the instance only when the native thread accepts the init event; if
     * queueInitalizeEvent returns false the caller gets null and no callbacks are registered.
     */
    public static GameCenter.IGameCenter create()
    {
        final GoogleGameCenter gameCenter = new GoogleGameCenter();
        if (NativeThread.getInstance().queueInitalizeEvent(new Runnable()
        {
            public void run()
            {
                GoogleGameCenter.createActivityLifecycleCallbacks(gameCenter);
            }
        }))
        {
            return gameCenter;
        }
        return null;
    }

    /**
     * Of these application-wide callbacks, only the created and started hooks do work; the rest
     * are empty.
     */
    private static void createActivityLifecycleCallbacks(final GoogleGameCenter gameCenter)
    {
        final Application application = Engine.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                // Only engine activities trigger setup; each newly created EngineActivity replaces
                // the helpers and registers this listener again.
                if (activity instanceof EngineActivity)
                {
                    gameCenter.setActivity((EngineActivity)activity);
                }
            }

            public void onActivityStarted(Activity activity)
            {
                // On API 27 and above, while either sign-in flag is set, Play Games activities get
                // their orientation adjusted as they start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
                    (gameCenter.getIsSignInRequest() || gameCenter.getIsSignInOnStartRequest()) &&
                    GameOrientationActivity.IsGPlayActivity(activity))
                {
                    GameOrientationActivity.UpdateOrientationOnStart(activity);
                }
            }

            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Helpers are built before GameCenter.callOnInitializationFinished, so requests made after
     * that notification find them non-null. signInOnStart runs last because it needs activity. The
     * helpers get no clients here; those arrive only in requestPlayerFinished.
     */
    private synchronized void setActivity(EngineActivity activity)
    {
        verboseLog("setActivity");
        this.activity = activity;

        leaderboards = new Leaderboards(activity, this);
        achievements = new Achievements(this.activity, this);

        activity.registerActivityLifecycleCallbacks(this);
        GameCenter.callOnInitializationFinished();

        signInOnStart();
    }

    /**
     * Runs on every resume of the registered activity, so a player change made outside the game
     * reaches the engine through callOnChangeUser.
     */
    public void onActivityResumed(Activity activity)
    {
        refreshPlayer();
    }

    /**
     * Any status other than ConnectionResult.SUCCESS, including one that could be resolved by an
     * update, counts as unavailable.
     */
    public boolean isAvailable()
    {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Engine.getContext())
            == ConnectionResult.SUCCESS;
    }

    public synchronized void enableVerboseLogging(boolean enable)
    {
        isVerboseLogEnabled = enable;
    }

    /**
     * When Play Services is unavailable, result 5 is reported at once, without waiting for any
     * dialog; otherwise control passes to signIn.
     */
    public void login(final long requestId, final boolean silentModeFlag)
    {
        verboseLog("login " + requestId + " " + silentModeFlag);
        final int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(Engine.getContext());
        if (errorCode != ConnectionResult.SUCCESS)
        {
            verboseLog("login not available " + errorCode);
            // In silent mode nothing is shown; otherwise the Play Services error dialog is built
            // and shown on the UI thread.
            if (!silentModeFlag)
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        verboseLog("login show dialog");
                        final Dialog dialog = GoogleApiAvailability.getInstance().
                            getErrorDialog(activity, errorCode, REQUEST_CODE_SHOW_DIALOG);
                        // For updates required, disabled or updating, an AlertDialog gets a Cancel
                        // button whose listener does nothing, so clicking it only dismisses the
                        // dialog; other errors show the dialog unchanged.
                        if (dialog instanceof AlertDialog && (
                            errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                            errorCode == ConnectionResult.SERVICE_DISABLED ||
                            errorCode == ConnectionResult.SERVICE_UPDATING))
                        {
                            ((AlertDialog)dialog).setButton(AlertDialog.BUTTON_NEGATIVE,
                                activity.getText(android.R.string.cancel), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface d, int e) {}
                            });
                        }

                        ImmersiveMode.showDialog(dialog);
                    }
                });
            }

            GameCenter.callOnRequestFinished(requestId, 5, null, null);
            return;
        }

        signIn(requestId, silentModeFlag);
    }

    /**
     * Returns 5, the same code the other unsupported paths report.
     */
    public int logout()
    {
        verboseLog("logout");
        // Logout is not supported
        return 5;
    }

    /**
     * Achievement helpers missing gives 5; a userId that differs from playerId gives 2 with
     * "Changed user id"; only a match delegates to the helper.
     */
    public synchronized void loadAchievements(String userId, long requestId)
    {
        verboseLog("loadAchievements " + userId + " " + requestId);
        if (achievements == null)
        {
            verboseLog("loadAchievements disabled");
            GameCenter.callOnRequestFinished(requestId, 5, null, null);
        }
        else if (!playerId.equals(userId))
        {
            verboseLog("loadAchievements changed user id");
            GameCenter.callOnRequestFinished(requestId, 2,
                "Changed user id", null);
        }
        else
        {
            achievements.loadAchievements(requestId);
        }
    }

    /**
     * Ignored without a helper; the request code lets onActivityResult claim the returned result.
     */
    public synchronized void showAchievements()
    {
        verboseLog("showAchievements");
        if (achievements != null)
        {
            achievements.showAchievements(REQUEST_CODE_SHOW_ACHIEVEMENTS);
        }
    }

    /**
     * Uses the same gate as loadAchievements. For example, with playerId "abc" and userId "xyz"
     * the result is 2 and the helper is never called.
     */
    public synchronized void setAchievementProgress(String userId, long requestId, String id, float progress)
    {
        verboseLog("setAchievementProgress " + userId + " " + requestId + " " + id + " = " + progress);
        if (achievements == null)
        {
            verboseLog("setAchievementProgress disabled");
            GameCenter.callOnRequestFinished(requestId, 5, null, null);
        }
        else if (!playerId.equals(userId))
        {
            verboseLog("setAchievementProgress changed user id");
            GameCenter.callOnRequestFinished(requestId, 2,
                "Changed user id", null);
        }
        else
        {
            achievements.setAchievementProgress(requestId, id, progress);
        }
    }

    /**
     * Every call is answered with 5, regardless of user.
     */
    public void resetAchievements(String userId, long requestId)
    {
        verboseLog("resetAchievements " + userId + " " + requestId);
        // Resetting achievements is not supported
        GameCenter.callOnRequestFinished(requestId, 5, null, null);
    }

    /**
     * Ignored when the helpers have not yet been built.
     */
    public synchronized void showLeaderboard(String category)
    {
        verboseLog("showLeaderboard " + category);
        if (leaderboards != null)
        {
            leaderboards.showLeaderboard(category, REQUEST_CODE_SHOW_LEADERBOARD);
        }
    }

    /**
     * Helpers missing gives 5, a mismatched userId gives 2, and otherwise the score goes to the
     * helper. A player change after the score was queued therefore rejects it instead of posting
     * to another account.
     */
    public synchronized void setLeaderboardScore(String userId, long requestId, String category, long score)
    {
        verboseLog("setLeaderboardScore " + userId + " " + requestId + " " + category + " = " + score);
        if (leaderboards == null)
        {
            verboseLog("setLeaderboardScore disabled");
            GameCenter.callOnRequestFinished(requestId, 5, null, null);
        }
        else if (!playerId.equals(userId))
        {
            verboseLog("setLeaderboardScore changed user id");
            GameCenter.callOnRequestFinished(requestId, 2,
                "Changed user id", null);
        }
        else
        {
            leaderboards.setLeaderboardScore(requestId, category, score);
        }
    }

    /**
     * The OAuth client id is checked before the user, so a missing configuration reports 5 even
     * for the signed-in player. On success, the task's string result is passed as the request
     * result with code 0; on failure, code 3 is returned with the exception text.
     */
    public synchronized void requestToken(String userId, final long requestId)
    {
        verboseLog("requestToken " + userId + " " + requestId);
        String oauthClientId = GlobalConstants.getString("identify_server_oauth_client_id", null);
        if (TextUtils.isEmpty(oauthClientId))
        {
            verboseLog("requestToken empty client id");
            GameCenter.callOnRequestFinished(requestId, 5,
                "Empty client id", null);
        }
        else if (!playerId.equals(userId))
        {
            verboseLog("requestToken changed user id");
            GameCenter.callOnRequestFinished(requestId, 2,
                "Changed user id", null);
        }
        else
        {
            verboseLog("requestToken oauth id: " + oauthClientId);
            GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
            gamesSignInClient.requestServerSideAccess(oauthClientId, false).addOnCompleteListener(
                new OnCompleteListener<String>()
                {
                     public void onComplete(@NonNull Task<String> task)
                     {
                         verboseLog("requestToken complete " + task.isSuccessful());
                         if (task.isSuccessful())
                         {
                             GameCenter.callOnRequestFinished(requestId,
                                 0, null, task.getResult());
                         }
                         else
                         {
                             GameCenter.callOnRequestFinished(requestId, 3,
                                 getExceptionError(task.getException()), null);
                         }
                    }
            });
        }
    }

    /**
     * Silent mode only queries isAuthenticated, while the interactive path calls signIn(). The
     * flag stays true until the task completes, so the orientation hook covers any Play Games
     * screen shown meanwhile.
     */
    private synchronized void signIn(final long requestId, final boolean silentModeFlag)
    {
        verboseLog("signIn " + requestId + " " + silentModeFlag);
        setIsSignInRequest(true);
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        Task<AuthenticationResult> authTask = silentModeFlag ? gamesSignInClient.isAuthenticated() : gamesSignInClient.signIn();
        authTask.addOnCompleteListener(new OnCompleteListener<AuthenticationResult>()
        {
            public void onComplete(@NonNull Task<AuthenticationResult> task)
            {
                // getResult is read only after isSuccessful, so a failed task counts as not
                // authenticated rather than throwing here.
                boolean isAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();
                verboseLog("signIn complete " + isAuthenticated);
                setIsSignInRequest(false);

                if (isAuthenticated)
                {
                    requestPlayer(requestId, silentModeFlag);
                }
                else
                {
                    // Failure clears playerId and the helpers' state, so later requests with the
                    // old userId get result 2 instead of reaching stale clients.
                    clearState();
                    GameCenter.callOnRequestFinished(requestId, 3,
                        null, null);
                }
            }
        });
    }

    /**
     * Reports nothing to the engine, because it has no request id. Success refreshes the player
     * through callOnChangeUser, and failure leaves the current state untouched.
     */
    private void signInOnStart()
    {
        verboseLog("signInOnStart");
        setIsSignInOnStartRequest(true);
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        gamesSignInClient.isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>()
        {
            public void onComplete(@NonNull Task<AuthenticationResult> task)
            {
                boolean isAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();
                verboseLog("signInOnStart complete " + isAuthenticated);
                setIsSignInOnStartRequest(false);

                if (isAuthenticated)
                {
                    refreshPlayer();
                }
            }
        });
    }

    /**
     * Success returns early with code 0 and the user, skipping clearState. Every other outcome,
     * including a null player, clears state and reports requestResult, which starts at 1.
     */
    private synchronized void requestPlayer(final long requestId, final boolean silentModeFlag)
    {
        verboseLog("requestPlayer " + requestId + " " + silentModeFlag);
        PlayersClient playersClient = PlayGames.getPlayersClient(activity);
        playersClient.getCurrentPlayer().addOnCompleteListener(
            new OnCompleteListener<Player>()
        {
            public void onComplete(@NonNull Task<Player> task)
            {
                verboseLog("requestPlayer complete");
                int requestResult = 1;
                String requestError = null;
                try
                {
                    // The typed getResult rethrows an ApiException failure so its status code can
                    // be inspected; other exceptions go to the second catch and keep result 1.
                    Player player = task.getResult(ApiException.class);
                    if (player != null)
                    {
                        requestPlayerFinished(player);
                        GameCenter.callOnRequestFinished(requestId, 0, null, makeUser(player));
                        return;
                    }
                }
                catch (ApiException apiException)
                {
                    final int statusCode = apiException.getStatusCode();
                    // Network errors, interruptions and status 18 are reported as recoverable
                    // (result 4). A cancellation is reported as canceled (result 2). Anything else
                    // keeps the default failure result 1.
                    if (statusCode == CommonStatusCodes.NETWORK_ERROR || statusCode == CommonStatusCodes.INTERRUPTED || statusCode == 18)
                    {
                        requestError = "Get player recoverable error:" + statusCode + " " + apiException.getMessage();
                        requestResult = 4;
                    }
                    else if (statusCode == CommonStatusCodes.CANCELED)
                    {
                        requestError = "Get player canceled:" + statusCode + " " + apiException.getMessage();
                        requestResult = 2;
                    }
                    else
                    {
                        requestError = "Get player failed:" + statusCode + " " + apiException.getMessage();
                    }

                    // Cancellation never shows a dialog, and silent mode never shows one. For
                    // example, NETWORK_ERROR on an interactive login reports 4 and shows a dialog,
                    // while CANCELED reports 2 quietly.
                    if ((requestResult != 2) &&
                        !silentModeFlag)
                    {
                        showErrorDialog(apiException.getMessage(), "Get player ");
                    }
                }
                catch(Exception e)
                {
                    requestError = "Get player failed:" + e.toString();
                }

                clearState();
                GameCenter.callOnRequestFinished(requestId, requestResult, requestError, null);
            }
        });
    }

    /**
     * Shared by requestPlayer and refreshPlayer: gives the helpers clients bound to the current
     * activity, then records the player id that request methods compare against.
     */
    private synchronized void requestPlayerFinished(Player player)
    {
        verboseLog("requestPlayerFinished");
        if (leaderboards != null)
        {
            leaderboards.setClient(PlayGames.getLeaderboardsClient(activity));
        }

        if (achievements != null)
        {
            achievements.setClient(PlayGames.getAchievementsClient(activity));
        }

        setCurrentPlayerId(player);
    }

    /**
     * Resets playerId to the empty string and clears both helpers, where present, so no request
     * passes the userId check until a player is fetched again.
     */
    private synchronized void clearState()
    {
        verboseLog("clearState");
        playerId = "";
        if (achievements != null)
        {
            achievements.clear();
        }

        if (leaderboards != null)
        {
            leaderboards.clear();
        }
    }

    /**
     * The localized template is formatted with the API message. If the lookup or the formatting
     * throws, a plain fallback is used; for example, operation "Get player " and message "x" give
     * "Get player  error: x", with two spaces.
     */
    private synchronized void showErrorDialog(final String message, final String operation)
    {
        verboseLog("showErrorDialog message: " + message + " operation: " + operation);
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                String error = null;
                try
                {
                    error = String.format(Engine.getContext().getString(R.string.gamehelper_sign_in_failed), message);
                }
                catch (Exception exception)
                {
                    error = operation + " error: " + message;
                }

                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(error)
                    .setNeutralButton(android.R.string.ok, null)
                    .create();
                ImmersiveMode.showDialog(alertDialog);
            }
        });
    }

    /**
     * Failed tasks and null players are ignored without clearState, so a previously recorded
     * playerId survives a transient error.
     */
    private synchronized void refreshPlayer()
    {
        verboseLog("refreshPlayer");
        PlayersClient playersClient = PlayGames.getPlayersClient(activity);
        playersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>()
        {
            public void onComplete(@NonNull Task<Player> task)
            {
                verboseLog("refreshPlayer complete " + task.isSuccessful());
                if (task.isSuccessful())
                {
                    Player player = task.getResult();
                    if (player != null)
                    {
                        requestPlayerFinished(player);
                        GameCenter.callOnChangeUser(makeUser(player));
                    }
                }
            }
        });
    }

    /**
     * Returning true claims the result for these three codes only; any other request code is left
     * to other handlers.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_CODE_SHOW_LEADERBOARD:
            case REQUEST_CODE_SHOW_ACHIEVEMENTS:
            case REQUEST_CODE_SHOW_DIALOG:
                return true;
        }
        return false;
    }

    /**
     * The lifecycle and intent callbacks from here on are intentionally empty; resume is the only
     * one this class acts on.
     */
    public void onNewIntent(Intent intent)
    {

    }

    public void onLowMemory()
    {

    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    public void onActivityStarted(Activity activity)
    {

    }

    public void onActivityStopped(Activity activity)
    {

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    public void onActivityPaused(Activity activity)
    {

    }

    public void onActivityDestroyed(Activity activity)
    {

    }

    /**
     * Null from either the player or getPlayerId becomes "", which keeps playerId non-null for the
     * equals checks in the request methods.
     */
    private synchronized void setCurrentPlayerId(Player player)
    {
        playerId = player != null ? player.getPlayerId() : "";
        if (playerId == null)
        {
            playerId = "";
        }

        verboseLog("setCurrentPlayerId " + playerId);
    }

    /**
     * A missing exception yields "", so the failure callback always receives a string.
     */
    private static String getExceptionError(Exception exception)
    {
        return exception != null ? exception.toString() : "";
    }

    /**
     * A null player yields a User with its default field values rather than null.
     */
    private static GameCenter.User makeUser(Player player)
    {
        GameCenter.User user = new GameCenter.User();
        if (player != null)
        {
            user.id = player.getPlayerId();
            user.name = player.getDisplayName();
        }
        return user;
    }

    /**
     * Public so the helpers can log through the same switch; the flag is read under this
     * instance's lock.
     */
    public synchronized void verboseLog(final String message)
    {
        if (isVerboseLogEnabled)
        {
            GameCenter.verboseLog(message);
        }
    }

    /**
     * These accessors synchronize because the flags are written from task callbacks and read from
     * the application's onActivityStarted hook.
     */
    private synchronized boolean getIsSignInRequest()
    {
        return isSignInRequest;
    }

    private synchronized void setIsSignInRequest(boolean state)
    {
        this.isSignInRequest = state;
    }

    private synchronized boolean getIsSignInOnStartRequest()
    {
        return isSignInOnStartRequest;
    }

    private synchronized void setIsSignInOnStartRequest(boolean state)
    {
        this.isSignInOnStartRequest = state;
    }
}
