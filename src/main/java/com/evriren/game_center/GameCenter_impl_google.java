/*
 * Connects the game engine to Google Play Games for sign-in, achievements, leaderboards, invitable
 * players, saved games stored as snapshots, and the advertising id. The constructor decides
 * support once, from the manifest app id and Play Services availability. Most public calls then
 * check that flag, build the GameHelper and its GoogleApiClient on first use through checkHelper,
 * and require a signed-in player. Results arrive on Play Games callbacks or AsyncTask threads and
 * go back through AMTRoot static methods via runInGameThread, tagged with an int callback address
 * the game supplied, where 0 means no callback. updateAchievementProgress depends on
 * loadAchievements having run at least once, because it reads step totals from the achievements
 * that call loaded.
 */
package com.evriren.game_center;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;

import java.util.ArrayList;

/**
 * Implements both the engine-facing GameCenter_impl_base contract and
 * GameHelper.GameHelperListener, so the same object is passed to mHelper.setup and receives the
 * sign-in outcomes.
 */
public class GameCenter_impl_google implements GameCenter_impl_base, GameHelper.GameHelperListener {
    static final String TAG = "GameCenter";
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches them to clear
     * mUIVisible, and any other code is only forwarded to the helper.
     */
    static final int REQUEST_ACHIEVEMENTS = 12015;
    static final int REQUEST_LEADERBOARDS = 12016;
    
    /**
     * Set true only by onSignInSucceeded and false by onSignInFailed, which logout and a
     * reconnect-required activity result also go through.
     */
    boolean mIsLoggedIn = false;
    /**
     * Fixed in the constructor; while false, the sign-in, achievement, leaderboard, friends and
     * save calls return false without touching the helper.
     */
    boolean mIsSupported = false;
    String mPlayerName = "";
    String mPlayerId = "";
    
    /**
     * Engine-side callback handles, where 0 means none. The two request-scoped ones also act as
     * busy flags: while one is non-zero, a second loadAchievements or requestFriends is refused.
     */
    int mLoggedInStatusCallbackAddress = 0;
    int mGetFriendsCompleteCallbackAddress = 0;
    int mLoadAchievementsCompleteCallbackAddress = 0;
    
    /**
     * Both stay null until checkHelper succeeds; mClient is the helper's API client and is the one
     * every Games.* call uses.
     */
    GameHelper mHelper;
    GoogleApiClient mClient;
    
    /**
     * Retries left for the current achievement load; loadAchievements resets it to 3 on each new
     * request.
     */
    int mLoadAchievementsAttemptsCount = 0;
    /**
     * Frozen copies from the last successful load, read by updateAchievementProgress for step
     * totals; stays null until the first loadAchievements call.
     */
    ArrayList<Achievement> mLoadedAchievements = null;
    /**
     * True from the launch of the achievements or leaderboards screen until its result reaches
     * onActivityResult, and blocks opening a second screen in the meantime.
     */
    boolean mUIVisible = false;
    
    /**
     * Support needs an app id in the manifest meta-data and a SUCCESS status from Google Play
     * Services. A missing package is caught and leaves appId null, so the result is unsupported
     * rather than an exception.
     */
    public GameCenter_impl_google() {
        AMTActivity activity = AMTActivity.get();
        
    	boolean found = false;
		String appId = null;
    	
		try {
			ApplicationInfo ai;
			PackageManager pm = activity.getApplicationContext().getPackageManager();
			ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle =  ai.metaData;
			appId = aBundle.getString("com.google.android.gms.games.APP_ID");
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		// A null app id and an empty app id both count as absent.
		if(appId != null && !appId.equals("")) {
			found = true;
		}
		
		if(!found) {
			mIsSupported = false;
		} else {
	        // Do we have support for Game Center on this device?
	        int checkCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
	        
	        mIsSupported = (checkCode == ConnectionResult.SUCCESS);
	        
	        if (!mIsSupported) {
	        	// Not supported anyway...
	            AMTActivity.log(TAG, "Game Center is not supported! Status is " + checkCode);
	        }
		}
    }

    
	
	@Override
	public boolean isSupported() {
		return mIsSupported;
	} // isSupported
	
	/**
	 * Starts a user-initiated sign-in and returns true; the outcome comes later through
	 * onSignInSucceeded or onSignInFailed. Returns false when unsupported, when the helper cannot
	 * be built, or when the player is already logged in.
	 */
	@Override
    public boolean login() {
        if (!mIsSupported) {
            AMTActivity.log(TAG, "Fail to login to Game Center, because it is not supported!");

            // Even when unsupported, a registered status callback is still told logged out and not
            // cancelled, so the game gets an answer instead of waiting.
            AMTActivity activity = AMTActivity.get();
            
            if (activity != null && mLoggedInStatusCallbackAddress != 0) {
                final int callbackAddress = mLoggedInStatusCallbackAddress;

                activity.runInGameThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is looked up again when the runnable runs, because it may
                        // be gone by then.
                        if (AMTActivity.get() != null) {
                            AMTRoot.onGameCenterLoggedInStatusChanged(false, false, callbackAddress);
                        }
                    }
                });
            }

            return false;
        }

        if(!checkHelper()) {
        	return false;
        }
        
        // A second login while signed in is refused, without starting another sign-in flow.
        if (mIsLoggedIn) {
            return false;
        }

        mHelper.beginUserInitiatedSignIn();
        
        return true;
    }

    @Override
    public boolean logout() {
        // If we are not logged in or not supported, return
        if (!mIsLoggedIn || !mIsSupported) {
            return false;
        }

        if(!checkHelper()) {
        	return false;
        }
        
        // Disconnect from the client, and set the relevant variables
        mClient.disconnect();
        // Asks the helper not to connect on its next start, then reuses onSignInFailed to clear
        // the player fields and tell the game it is logged out.
        mHelper.setConnectOnStart(false);
        onSignInFailed();
        
        return true;
    }

    @Override
    public boolean isLoggedIn() {
    	
        return mIsLoggedIn;
    }

    @Override
    public String getPlayerName() {
        return mPlayerName;
    }

    @Override
    public String getPlayerId() {
        return mPlayerId;
    }

    @Override
    public void setLoggedInStatusCallbackAddress(int address) {
        mLoggedInStatusCallbackAddress = address;
    }

    @Override
    public void onStart() {
    	// Lifecycle calls reach the helper only once it exists; before the first checkHelper call,
    	// onStart and onStop do nothing.
    	if(mHelper != null) {
    		mHelper.onStart(AMTActivity.get());
    	}
    	
    }

    @Override
    public void onStop() {
    	if(mHelper != null) {
    		mHelper.onStop();
    	}
    }

    /**
     * No work on pause or resume; only onStart and onStop are forwarded to the helper.
     */
    @Override
    public void onPause() {} 
    
    @Override
    public void onResume() {}
    
    /**
     * Called by the helper after setup(this). Reads the current player from mClient once for each
     * field, then reports logged in with cancelled set to false.
     */
    @Override
	public void onSignInSucceeded() {
        mIsLoggedIn = true;
        mPlayerName = Games.Players.getCurrentPlayer(mClient).getDisplayName();
        mPlayerId = Games.Players.getCurrentPlayer(mClient).getPlayerId();
        onLoggedInStatusChanged(mIsLoggedIn, false, mLoggedInStatusCallbackAddress);

	}



	/**
	 * Also called directly from logout and onActivityResult. The cancelled flag comes from the
	 * helper's amt_isSignInCancelled and is false when no helper exists.
	 */
	@Override
	public void onSignInFailed() {
        // We were disconnected from the client
        mIsLoggedIn = false;
        mPlayerName = "";
        mPlayerId = "";
        

        boolean cancelled = false;
        if(mHelper != null) {
        	cancelled = mHelper.amt_isSignInCancelled();
        }
        
        onLoggedInStatusChanged(mIsLoggedIn, cancelled, mLoggedInStatusCallbackAddress);
	}
    
    /**
     * Handles only the two request codes this class starts. RESULT_RECONNECT_REQUIRED marks the
     * player logged out, drops the connection and turns off connect-on-start. Every result,
     * including these two, is then passed to the helper, which needs the results of its own
     * sign-in flow.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == REQUEST_ACHIEVEMENTS || requestCode == REQUEST_LEADERBOARDS) {
            mUIVisible = false;

            if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                // Some reconnection is required 
                
                onSignInFailed();
                if(mClient != null) {
                	mClient.disconnect();
                }

                if(mHelper != null) {
                	mHelper.setConnectOnStart(false);
                }
                
            }
        }

        if(mHelper != null) {
	        mHelper.onActivityResult(requestCode, responseCode, intent);
    	}
    }
    
    /**
     * Skipped when no callback is registered or the service is unsupported; otherwise the values
     * are captured as finals and delivered through runInGameThread.
     */
    protected void onLoggedInStatusChanged(final boolean loggedIn, final boolean cancelled, final int callbackAddress) {
        if (callbackAddress == 0 || !mIsSupported) {
            return;
        }
        
        AMTActivity activity = AMTActivity.get();
        
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    if (AMTActivity.get() != null) {
                        AMTRoot.onGameCenterLoggedInStatusChanged(loggedIn, cancelled, callbackAddress);
                    }
                }
            });
        }
    }
    
    /**
     * Starts an asynchronous load and returns true; the results are handled by
     * onLoadAchievementsResult. A request is refused while an earlier load is still pending, which
     * shows as a non-zero mLoadAchievementsCompleteCallbackAddress.
     */
    @Override
    public boolean loadAchievements(int callbackAddress) {
        if (!mIsSupported) {
            return false;
        }
        
        if(!checkHelper()) {
        	return false;
        }
        
        if (!mIsLoggedIn) {
            AMTActivity.log(TAG, "Fail to load achievements, because player is not logged in!");
            return false;
        }
        
        AMTActivity activity = AMTActivity.get();
        
        if (activity == null || mLoadAchievementsCompleteCallbackAddress != 0 || mClient == null) {
            AMTActivity.log(TAG, "Fail to load achievements, because state is invalid!");
            return false;
        }

        mLoadAchievementsCompleteCallbackAddress = callbackAddress;
        // Allows up to 3 retries on network errors, so one call makes at most 4 load requests.
        mLoadAchievementsAttemptsCount = 3;
        
        if (mLoadedAchievements == null) {
            mLoadedAchievements = new ArrayList<Achievement>();
        }
        
        // Cleared here and not on each retry. Retries return before anything is added, so the list
        // only holds items from the final successful result.
        mLoadedAchievements.clear();
        
        startLoadingAchievements();
        
        return true;
    }
    
    protected void startLoadingAchievements() {
        // Loads without forcing a server reload. The callback forwards to
        // onLoadAchievementsResult, which may call this method again to retry.
        Games.Achievements.load(mClient, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
            @Override
            public void onResult(Achievements.LoadAchievementsResult result) {
                GameCenter_impl_google.this.onLoadAchievementsResult(result);
            }
        });
    }
    
    protected void onLoadAchievementsResult(final Achievements.LoadAchievementsResult result) {
        // A result that arrives with no request pending is released and dropped.
        if (mLoadAchievementsCompleteCallbackAddress == 0) {
            AMTActivity.log(TAG, "Achievements WTF?");
            result.release();
            return;
        }

        int i;
        final int statusCode = result.getStatus().getStatusCode();

        // Retry on timeout (15) or failed network operation (6) while attempts remain
        if ((statusCode == 15 || statusCode == 6) && mLoadAchievementsAttemptsCount > 0) {
            AMTActivity.log(TAG, "Achievements loading has network problem, network error with code " + statusCode + ". Try to retry to load.");
            // Example: three network failures take attempts from 3 to 2, 1 and 0; a fourth failure
            // falls through and is reported as a failure with its status code.
            --mLoadAchievementsAttemptsCount;
            
            startLoadingAchievements();
            
            result.release();
            return;
        }

        int count;
        // Any status other than STATUS_OK, including a network error after the retries run out,
        // leaves count at 0, so the game receives empty arrays and success false.
        boolean success = GamesStatusCodes.STATUS_OK == statusCode;

        count = 0;
        if (success) {
            count = result.getAchievements().getCount();
        }
        
        final String ids[] = new String[count];
        final String names[] = new String[count];
        final String descs[] = new String[count];
        final double percents[] = new double[count];
        final boolean hidden[] = new boolean[count];
        final boolean completed[] = new boolean[count];
        
        // Fill achievements arrays
        if(success) {
            AchievementBuffer buffer = result.getAchievements();
            
            for (i = 0; i < count; ++i) {
                Achievement a = buffer.get(i);
                
                // Compute percent complete
                double percentComplete = 0;
                // Only incremental achievements with a positive step total get a fraction; for
                // example, 3 of 4 steps gives 0.75. Standard achievements stay at 0 and show their
                // progress through completed instead.
                if (a.getType() == Achievement.TYPE_INCREMENTAL && a.getTotalSteps() > 0) {
                    percentComplete = a.getCurrentSteps() / (double)a.getTotalSteps();
                }
                
                // Clamped into the range 0 to 100 before it is stored.
                if (percentComplete > 100) {
                    percentComplete = 100;
                }
                
                if (percentComplete < 0) {
                    percentComplete = 0;
                }
                
                ids[i] = a.getAchievementId();
                names[i] = a.getName();
                descs[i] = a.getDescription();
                percents[i] = percentComplete;
                // hidden and completed read the same state field, so a revealed but still locked
                // achievement has both set to false.
                hidden[i] = a.getState() == Achievement.STATE_HIDDEN;
                completed[i] = a.getState() == Achievement.STATE_UNLOCKED;
                
                // A frozen copy stays readable after the result is released below.
                mLoadedAchievements.add(a.freeze());
            }
        } else {
            AMTActivity.log(TAG, "Fail to load achievements, error with code " + statusCode);
        }
        
        // Call the callback in the game
        AMTActivity activity = AMTActivity.get();
        
        if (activity != null) {
            // Captured before the field is reset below, so the runnable still delivers to this
            // request's address.
            final int callbackAddress = mLoadAchievementsCompleteCallbackAddress;
            
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onGameCenterLoadAchievementsComplete(success, ids, names, descs, percents, completed, hidden, callbackAddress);
                }
            });
        }

        // Reset the flag and release the buffer
        mLoadAchievementsCompleteCallbackAddress = 0;

        // Released only after every item has been copied into the arrays. The pending address was
        // cleared just before, which frees loadAchievements for a new request.
        result.release();
    }
    
    @Override
    public boolean updateAchievementProgress(String achievementId, double percentComplete, final int completeCallbackAddress) {
        if (!mIsSupported) {
            return false;
        }
        
        if(!checkHelper()) {
        	return false;
        }

        if (!mIsLoggedIn) {
            AMTActivity.log(TAG, "Fail to update achievement progress, because player is not logged in!");
            return false;
        }
        
        AMTActivity activity = AMTActivity.get();
        
        if (activity == null || mClient == null || mLoadedAchievements == null) {
            AMTActivity.log(TAG, "Fail to update achievement progress, because state is invalid!");
            return false;
        }

        if(mClient == null || !mClient.isConnected()) {
            AMTActivity.log(TAG, "Fail to update achievement progress, because client is not ready!");
            return false;
        }
        
        PendingResult<Achievements.UpdateAchievementResult> pendingResult = null;
        
        if (percentComplete >= 100) {
            pendingResult = Games.Achievements.unlockImmediate(mClient, achievementId);
        } else {
            int totalSteps = 0;
            
            // Linear search by id; a null id, or an id that is not found, leaves totalSteps at 0.
            for (int i = 0; i < mLoadedAchievements.size(); ++i) {
                Achievement a = mLoadedAchievements.get(i);
                
                if (achievementId != null && achievementId.equals(a.getAchievementId())) {
                    totalSteps = a.getTotalSteps();
                    break;
                }
            }

            if (percentComplete > 100) {
                percentComplete = 100;
            }
            
            if (percentComplete < 0) {
                percentComplete = 0;
            }
            
            // The cast truncates toward zero: 0.5 with 10 total steps sets 5 steps, and 0.25 with
            // 10 sets 2. With totalSteps 0 the request sets 0 steps.
            int increment = (int)(percentComplete * totalSteps);
            pendingResult = Games.Achievements.setStepsImmediate(mClient, achievementId, increment);
        }
        
        if (pendingResult != null) {
            pendingResult.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                @Override
                public void onResult(Achievements.UpdateAchievementResult result) {
                    onUpdateAchievementResult(result, completeCallbackAddress);
                }
            });
        }
        
        return true;
    }
    
    /**
     * Reports success only for STATUS_OK and passes on the id from the result, not the one
     * requested. Nothing is delivered if the activity is gone.
     */
    protected void onUpdateAchievementResult(final Achievements.UpdateAchievementResult result, final int completeCallbackAddress) {
        AMTActivity activity = AMTActivity.get();
        
        if (activity != null) {
            final int statusCode = result.getStatus().getStatusCode();
            final boolean success = statusCode == GamesStatusCodes.STATUS_OK;
            final String updatedAchievementId = result.getAchievementId();
            
            if (!success) {
                AMTActivity.log(TAG, "Fail to update achievement with id '" + updatedAchievementId + "'! Status code is " + statusCode);
            }
            
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onGameCenterAchievementUpdated(success, updatedAchievementId, completeCallbackAddress);
                }
            });
        }
    }
    
    @Override
    public boolean showAchievementsUI() {
        if (!mIsSupported) {
            return false;
        }
        
        if (mUIVisible) {
            AMTActivity.log(TAG, "Fail to show achievements UI, because some UI is already shown!");
            return false;
        }
        
        if(!checkHelper()) {
        	return false;
        }
        
        if (!mIsLoggedIn) {
            AMTActivity.log(TAG, "Fail to show achievements UI, because player is not logged in!");
            return false;
        }
        
        AMTActivity activity = AMTActivity.get();
        
        if (activity == null || mClient == null) {
            AMTActivity.log(TAG, "Fail to show achievements UI, because state is invalid!");
            return false;
        }
        
        Intent achievementIntent = null;
        
        try {
            achievementIntent = Games.Achievements.getAchievementsIntent(mClient);
            
            if (achievementIntent == null) {
                AMTActivity.log(TAG, "Games.Achievements.getAchievementsIntent() returned null, WTF!?");
                return false;
            }
        } catch (Exception e) {
            AMTActivity.log(TAG, "Games.Achievements.getAchievementsIntent() raise exception: " + e.getLocalizedMessage());
            return false;
        }
        
        try {
            activity.startActivityForResult(achievementIntent, REQUEST_ACHIEVEMENTS);
        } catch (Exception e) {
            AMTActivity.log(TAG, "Games.Achievements startActivityForResult failed with exception: " + e.getLocalizedMessage());
            return false;
        }

        mUIVisible = true;
        
        return true;
    }
    
    @Override
    public boolean submitScoreToLeaderboard(long score, String leaderboardId) {
        if (!mIsSupported) {
            return false;
        }
        
        if(!checkHelper()) {
        	return false;
        }
        
        if (!mIsLoggedIn) {
            AMTActivity.log(TAG, "Fail to submit score to leaderboard, because player is not logged in!");
            return false;
        }
        
        if (mClient == null) {
            AMTActivity.log(TAG, "Fail submit score to leaderboard, because state is invalid!");
            return false;
        }
        
        if (leaderboardId == null || leaderboardId.length() == 0) {
            AMTActivity.log(TAG, "Fail submit score to leaderboard, because leaderboardId is invalid!");
            return false;
        }
        
        if (score <= 0) {
            AMTActivity.log(TAG, "Fail submit score to leaderboard, because score is invalid: " + score);
            return false;
        }
        
        Games.Leaderboards.submitScore(mClient, leaderboardId, score);
        
        return true;
    }
    
    @Override
    public boolean showLeaderboardsUI(String leaderboardId) {
        if (!mIsSupported) {
            return false;
        }
        
        if (mUIVisible) {
            AMTActivity.log(TAG, "Fail to show leaderboards UI, because some UI is already shown!");
            return false;
        }
        
        if(!checkHelper()) {
        	return false;
        }
        
        if (!mIsLoggedIn) {
            AMTActivity.log(TAG, "Fail to show leaderboards UI, because player is not logged in!");
            return false;
        }
        
        AMTActivity activity = AMTActivity.get();
        
        if (activity == null || mClient == null) {
            AMTActivity.log(TAG, "Fail to show leaderboards UI, because state is invalid!");
            return false;
        }
        
        Intent leaderboardIntent = null;
        
        // A null or empty id opens the list of all leaderboards; any other id opens that one
        // leaderboard's screen.
        if (leaderboardId != null && leaderboardId.length() > 0) {
            leaderboardIntent = Games.Leaderboards.getLeaderboardIntent(mClient, leaderboardId);
        } else {
            leaderboardIntent = Games.Leaderboards.getAllLeaderboardsIntent(mClient);
        }
        
        if (leaderboardIntent == null) {
            AMTActivity.log(TAG, "Games.Leaderboards.getLeaderboard(s)Intent() returned null, WTF!?");
            return false;
        }

        // Set before the launch and cleared when onActivityResult receives REQUEST_LEADERBOARDS.
        mUIVisible = true;
        
        activity.startActivityForResult(leaderboardIntent, REQUEST_LEADERBOARDS);
        
        return true;
    }
    
    @Override
    public boolean requestFriends(final int callbackAddress) {
        if (!mIsSupported) {
            return false;
        }

        if(!checkHelper()) {
        	return false;
        }
        
        AMTActivity activity = AMTActivity.get();
        
        if (activity == null || !mIsLoggedIn || mGetFriendsCompleteCallbackAddress != 0 || mClient == null) {
            return false;
        }

        mGetFriendsCompleteCallbackAddress = callbackAddress;
        
        // The load is issued from the UI thread through runOnUiThread; its callback builds the
        // string and hands it on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Games.Players.loadInvitablePlayers(mClient, 10, false).setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
                    @Override
                    public void onResult(Players.LoadPlayersResult result) {
                        String players = "";
                        
                        for (int i = 0; i < result.getPlayers().getCount(); ++i) {
                            Player p = result.getPlayers().get(i);
                            
                            if (players.length() > 0) {
                                players += "|";
                            }
                            
                            players += p.getPlayerId();
                        }
                        
                        // Released only after all ids have been copied into the string.
                        result.release();
                        
                        final String resultStr = players;
                        // The address is read and cleared before the result is posted, which lets
                        // the next requestFriends start even before the game has received this
                        // result.
                        final int completeCallbackAddress = mGetFriendsCompleteCallbackAddress;
                        
                        mGetFriendsCompleteCallbackAddress = 0;
                        
                        AMTActivity activity = AMTActivity.get();
                        
                        if (activity != null) {
                            activity.runInGameThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (AMTActivity.get() != null) {
                                        AMTRoot.onGameCenterGetFriendsComplete(resultStr, completeCallbackAddress);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        
        return true;
    }
    
    @Override
    public boolean saveData(final byte[] data, final String saveName, final int callbackAddress) {
        if (!mIsSupported) {
            return false;
        }
        
        if(!checkHelper()) {
        	return false;
        }
        
        if (!mIsLoggedIn) {
            AMTActivity.log(TAG, "Fail to save data, because player is not logged in!");
            return false;
        }

        if (saveName == null || saveName.length() == 0) {
            AMTActivity.log(TAG, "Fail to save data, because save name is invalid!");
            return false;
        }

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                boolean status = false;
                
                Snapshot snapshot = null;
                
                try {
                    // With the create flag set to true, a name that has not been saved before
                    // opens as a new snapshot. Conflicts are resolved in
                    // processSnapshotOpenResult.
                    Snapshots.OpenSnapshotResult snapshotResult = Games.Snapshots.open(mClient, saveName, true).await();
                    snapshot = processSnapshotOpenResult(snapshotResult, 0);
                } catch (Exception e) {
                    AMTActivity.log(TAG, "Error while opening Snapshot '" + saveName + "' for save:" + e.getLocalizedMessage());
                }
                
                if (snapshot != null) {
                    try {
                        SnapshotContents snapshot_contents = snapshot.getSnapshotContents();
                        
                        if (snapshot_contents.writeBytes(data)) {
                            // EMPTY_CHANGE commits the data without changing the snapshot's
                            // description or other metadata.
                            Snapshots.CommitSnapshotResult commitSnapshotResult = Games.Snapshots.commitAndClose(mClient, snapshot, SnapshotMetadataChange.EMPTY_CHANGE).await();
                            if(commitSnapshotResult.getStatus().isSuccess())
                            	status = true;
                            else
                            	AMTActivity.log(TAG, "Fail to commiting Snapshot '" + saveName + "': " + commitSnapshotResult.getStatus().getStatusCode());
                        } else {
                            AMTActivity.log(TAG, "Fail to writing bytes to Snapshot '" + saveName + "'");
                        }
                    } catch (Exception e) {
                        AMTActivity.log(TAG, "Error while saving Snapshot '" + saveName + "': '" + e.getLocalizedMessage() + "'");
                    }
                } else {
                    AMTActivity.log(TAG, "Fail to save game snapshot '" + saveName + "'");
                }
                
                return status;
            }
            
            @Override
            protected void onPostExecute(final Boolean status) {
                AMTActivity activity = AMTActivity.get();
                
                if (activity == null) {
                    return;
                }
                
                activity.runInGameThread(new Runnable() {
                    @Override
                    public void run() {
                        AMTRoot.onGameCenterSaveGameFinished(status, saveName, callbackAddress);
                    }
                });
            }
        }.execute();

        return true;
    }
    
    @Override
    public boolean loadData(final String saveName, final int callbackAddress) {
        if (!mIsSupported) {
            return false;
        }
        
        if(!checkHelper()) {
        	return false;
        }
        
        if (!mIsLoggedIn) {
            AMTActivity.log(TAG, "Fail to load data, because player is not logged in!");
            return false;
        }

        if (saveName == null || saveName.length() == 0) {
            AMTActivity.log(TAG, "Fail to load data, because save name is invalid!");
            return false;
        }

        new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Void... arg0) {
                byte[] data = null;
                
                Snapshot snapshot = null;
                
                try {
                    // Uses the same create flag as saveData, so an unknown name opens as a new
                    // snapshot instead of failing here.
                    Snapshots.OpenSnapshotResult snapshotResult = Games.Snapshots.open(mClient, saveName, true).await();                    
                    snapshot = processSnapshotOpenResult(snapshotResult, 0); 
                } catch (Exception e) {
                    AMTActivity.log(TAG, "Error while opening Snapshot '" + saveName + "' for load:" + e.getLocalizedMessage());
                }
                
                if (snapshot != null) {
                    try {
                        SnapshotContents snapshot_contents = snapshot.getSnapshotContents();
                        data = snapshot_contents.readFully();
                        // Nothing was changed, so the snapshot is closed without a commit.
                        Games.Snapshots.discardAndClose(mClient, snapshot);
                        
                        // A null read is logged but is still delivered to the game as null data.
                        if (data == null) {
                            AMTActivity.log(TAG, "Error while reading Snapshot '" + saveName + "' data");
                        } 
                    } catch (Exception e) {
                        AMTActivity.log(TAG, "Error while reading Snapshot '" + saveName + "':" + e.getLocalizedMessage());
                    }
                } else {
                    AMTActivity.log(TAG, "Fail to load game snapshot '" + saveName + "'");
                }
                
                return data;
            }
            
            @Override
            protected void onPostExecute(final byte[] data) {
                AMTActivity activity = AMTActivity.get();
                
                if(activity == null) {
                    return;
                }
                
                activity.runInGameThread(new Runnable() {
                    @Override
                    public void run() {
                        AMTRoot.onGameCenterLoadGameFinished(data, saveName, callbackAddress);
                    }
                });
            }
        }.execute();
        
        return true;
    }
	
	// helpers
	
	Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {
	    // Turns an open result into a usable snapshot, or null. retryCount counts the calls in one
	    // chain: starting from 0, the first call raises it to 1, and recursion stops once it
	    // reaches MAX_SNAPSHOT_RESOLVE_RETRIES. So at most 3 resolveConflict requests are made,
	    // and after the third one null is returned.
	    Snapshot resolvedSnapshot = null;
	    
	    if(result == null) {
	    	return null;
	    }
	    
	    retryCount++;
	    
	    int status = result.getStatus().getStatusCode();
	    AMTActivity.log(TAG, "Save Result status: " + status);
	    
	    
	    if (status == GamesStatusCodes.STATUS_OK) {
	        return result.getSnapshot();
	    } else if (status == 4002) {
	        // For status 4002 the snapshot in the result is used as it is, with no further checks.
	        resolvedSnapshot = result.getSnapshot();
	        
	    } else if (status == 4004) {
	        Snapshot snapshot = result.getSnapshot();
	        Snapshot conflictSnapshot = result.getConflictingSnapshot();
	        
	        // Resolve between conflicts by selecting the newest of the conflicting snapshots.
	        resolvedSnapshot = snapshot;
	        
	        // Keeps the result's own snapshot unless the conflicting one has a strictly later
	        // modification time; equal timestamps keep the original.
	        if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
	            resolvedSnapshot = conflictSnapshot;
	        }
	        
	        AMTActivity.log(TAG, "Resolving conflict with id " + result.getConflictId());
	        // Blocks until the resolution answers, which is why this method is called only from
	        // the doInBackground methods of saveData and loadData.
	        Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(mClient, result.getConflictId(), resolvedSnapshot).await();
	        
	        if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
	            // Recursively attempt again
	            resolvedSnapshot = processSnapshotOpenResult(resolveResult, retryCount);
	        }
	        else {
	            AMTActivity.log(TAG, "Could not resolve snapshot conflicts");
	            resolvedSnapshot = null;
	        }
	    }
	    else {
	        // Handle other errors
	        AMTActivity.log(TAG, "Fail to open snapshot: " + status);
	        resolvedSnapshot = null;
	    }
	    
	    return resolvedSnapshot;	    
	}
	
	/**
	 * Bounds the recursion depth of processSnapshotOpenResult.
	 */
	static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;
	
	
	/**
	 * Builds the helper the first time any feature needs it, and must run before mClient is used.
	 * If construction throws, the error is logged and false is returned, and a later call tries
	 * again while mHelper is still null.
	 */
	protected boolean checkHelper() {
    	if(mHelper != null) {
    		return true;
    	}
    	
    	AMTActivity activity = AMTActivity.get();
    	
    	if(activity == null) {
    		return false;
    	}
    	
		
    	int flag = GameHelper.CLIENT_GAMES;
    	
    	if(activity.allowGCSavedGames()) {
    		// CLIENT_SNAPSHOT is OR-ed into the games client flag only when the activity allows
    		// saved games, so saveData and loadData can use Snapshots.
    		flag |= GameHelper.CLIENT_SNAPSHOT;
    	}
    	
    	try {
    		mHelper = new GameHelper(activity, flag);
    		
    		if(AMTActivity.isDebug()) {
    			mHelper.enableDebugLog(true);
    		}
    		
    		mHelper.setup(this);
            mClient = mHelper.getApiClient();    		
    	} catch (Exception e) {
    		AMTActivity.log(TAG, "Fail to create GMS Helper, exception is " + e.getLocalizedMessage());
    		return false;
    	}
    	
    	if(mHelper == null) {
    		return false;
    	}
    	
    	return true;
    }
	
	
    @Override
    public boolean isUIVisible() {
        return mUIVisible;
    } 
    
    @Override
    public void loadAdvertisingId(final GameCenter.AdvertisingIdListener listener) {
    	final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
    		@Override
    		protected String doInBackground(Void... arg0) {
				try {
					// Runs off the UI thread, where AdvertisingIdClient must be called. Any
					// exception, including one from a null activity, turns into an empty string.
					return AdvertisingIdClient.getAdvertisingIdInfo(AMTActivity.get().getApplicationContext()).getId();
				} catch (Exception e) {
					AMTActivity.log(TAG, "Fail to get advertising id: " + e.toString());
					return "";
				}
    		}
    		
    		@Override
    		protected void onPostExecute(String result) {
    			if (listener != null) {
    				listener.onGotAdvertisingId(result);
    			}
    		}
    		
    		@Override
    		protected void onCancelled() {
    			if (listener != null) {
    				listener.onGotAdvertisingId("");
    			}
    		}
    		
    		@Override
			protected void onProgressUpdate(Void... values) {}
    	};
    	
    	task.execute();
    	
    	// The no-argument Handler binds to the calling thread's Looper, so the caller must be on a
    	// thread that has one, such as the UI thread.
    	Handler handler = new Handler();
    	
    	// Give up on the advertising id lookup after 3 seconds
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only a task that is still running is cancelled. AsyncTask then calls onCancelled
				// instead of onPostExecute, so the listener gets an empty string.
				if(task.getStatus() == AsyncTask.Status.RUNNING) {
					task.cancel(true);
				}
			}    		
    	}, 3000);
    	
    }


	@Override
	public void onDestroy(AMTActivity activity) {
	}
        
}
