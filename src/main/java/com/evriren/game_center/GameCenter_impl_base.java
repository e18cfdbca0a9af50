/*
 * Declares what a game services backend offers GameCenter: sign-in state queries, forwarded
 * Android lifecycle events, and requests for achievements, leaderboards, friends and cloud saves.
 * Requests that take an int address answer later through that address. loadAdvertisingId reports
 * through a GameCenter.AdvertisingIdListener instead. onDestroy is handed the activity being torn
 * down.
 */
package com.evriren.game_center;

import android.content.Intent;

import com.evriren.AMTActivity;

/**
 * A game services backend driven by GameCenter; results reach the game through AMTRoot
 * callbacks keyed by the callback addresses passed in.
 */
public interface GameCenter_impl_base {
    public boolean isSupported();
    public boolean login();
    public boolean logout();
    public boolean isLoggedIn();
    public String getPlayerName();
    public String getPlayerId();
    /**
     * Unlike the per-request addresses below, this one is set separately from any single request.
     */
    public void setLoggedInStatusCallbackAddress(int address);

    // android lifecycle
    public void onStart();
    public void onStop();
    public void onResume();
    public void onPause();
    public void onActivityResult(int requestCode, int responseCode, Intent intent);
    public void onDestroy(AMTActivity activity);

    public boolean loadAchievements(int callbackAddress);
    public boolean updateAchievementProgress(String achievementId, double percentComplete, int completeCallbackAddress);
    public boolean showAchievementsUI();
    public boolean submitScoreToLeaderboard(long score, String leaderboardId);
    public boolean showLeaderboardsUI(String leaderboardId);
    public boolean requestFriends(int callbackAddress);
    public boolean saveData(byte[] data, String saveName, int callbackAddress);
    /**
     * Takes the same saveName as saveData, with its own callback address for the loaded data.
     */
    public boolean loadData(String saveName, int callbackAddress);
    public boolean isUIVisible();

    public void loadAdvertisingId(GameCenter.AdvertisingIdListener listener);
}
