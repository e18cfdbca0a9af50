/*
 * Fronts a game-services implementation obtained from the current activity, covering sign-in,
 * player identity, achievements, leaderboards, friends, saved data, UI visibility and the
 * advertising id. With no implementation, every boolean query returns false, string queries return
 * an empty string and the remaining calls do nothing. Callers therefore get a harmless answer
 * whether or not the platform is supported. Asynchronous requests take a callback address that is
 * passed unchanged to the implementation.
 */
package com.evriren.game_center;

import android.content.Intent;

import com.evriren.AMTActivity;

public class GameCenter {

	GameCenter_impl_base mImpl;
	public GameCenter() {
		AMTActivity activity = AMTActivity.get();
		if (activity!=null)
			mImpl = activity.getGameCenterImpl();
		// mImpl can only be set when activity is non-null; start and resume are replayed if the
		// activity has already passed them.
		if (mImpl!=null) {
			if (activity.isStarted())
				mImpl.onStart();
			if (activity.isActivated())
				mImpl.onResume();
		}
	}
	
	public boolean isSupported() {
		if(mImpl==null)
			return false;
		return mImpl.isSupported();
	}

	public boolean login() {
		if(mImpl==null)
			return false;
		return mImpl.login();
	}
	
	public boolean logout() {
		if(mImpl==null)
			return false;
		return mImpl.logout();
	}
	
	public boolean isLoggedIn() {
		if(mImpl==null)
			return false;
		return mImpl.isLoggedIn();
	}

	public String getPlayerName() {
		if(mImpl==null)
			return "";
		return mImpl.getPlayerName();
	}

	public String getPlayerId() {
		if(mImpl==null)
			return "";
		return mImpl.getPlayerId();
	}

	public void setLoggedInStatusCallbackAddress(int callbackAddress) {
		if(mImpl!=null)
			mImpl.setLoggedInStatusCallbackAddress(callbackAddress);
	}
	
	public void onResume() {
		if(mImpl!=null)
			mImpl.onResume();
	}
	
	public void onPause() {
		if(mImpl!=null)
			mImpl.onPause();
	}
	
	public void onStart() {
		if(mImpl!=null)
			mImpl.onStart();
	}
	
	public void onStop() {
		if(mImpl!=null)
			mImpl.onStop();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(mImpl!=null)
			mImpl.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Unlike the other lifecycle hooks, destroy passes the activity through to the implementation.
	 */
	public void onDestroy(AMTActivity activity) {
		if (mImpl!=null)
			mImpl.onDestroy(activity);
	}

	/**
	 * A false result means either that no implementation exists or that the implementation
	 * returned false; the two cases are not told apart.
	 */
	public boolean loadAchievements(int callbackAddress) {
		if(mImpl==null)
			return false;
		return mImpl.loadAchievements(callbackAddress);
	}

	public boolean updateAchievementProgress(final String achievementId, double percentComplete, int callbackAddress) {
		if(mImpl==null)
			return false;
		return mImpl.updateAchievementProgress(achievementId, percentComplete, callbackAddress);
	}

	public boolean showAchievementsUI() {
		if(mImpl==null)
			return false;
		return mImpl.showAchievementsUI();
	}

	public boolean submitScoreToLeaderboard(long score, String leaderboardId) {
		if(mImpl==null)
			return false;
		return mImpl.submitScoreToLeaderboard(score, leaderboardId);
	}

	public boolean showLeaderboardsUI(final String leaderboardId) {
		if(mImpl==null)
			return false;
		return mImpl.showLeaderboardsUI(leaderboardId);
	}

	public boolean requestFriends(int callbackAddress) {
		if(mImpl==null)
			return false;
		return mImpl.requestFriends(callbackAddress);
	}
    
    /**
     * data and file_name reach the implementation unchanged, and it reports completion through
     * callbackAddress.
     */
    public boolean saveData(byte[] data, String file_name, int callbackAddress) {
		if(mImpl==null)
			return false;
    	return mImpl.saveData(data, file_name, callbackAddress);
    }

    public boolean loadData(String name, int callbackAddress) {
		if(mImpl==null)
			return false;
    	return mImpl.loadData(name, callbackAddress);
    }

    public boolean isUIVisible() {
		if(mImpl==null)
			return false;
    	return mImpl.isUIVisible();
    }
    
    /**
     * Callback through which loadAdvertisingId delivers the id.
     */
    public interface AdvertisingIdListener {
    	public void onGotAdvertisingId(String adId);
    }
    /**
     * With no implementation, a non-null listener is answered at once with an empty id, and a null
     * listener is skipped.
     */
    public void loadAdvertisingId(final AdvertisingIdListener listener) {
		if(mImpl!=null)
			mImpl.loadAdvertisingId(listener);
		else if(listener!=null)
			listener.onGotAdvertisingId("");
    }
}
