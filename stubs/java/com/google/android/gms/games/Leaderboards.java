// Stand-in for Google Play services, which these machines lack: keeps the best (highest) score
// submitted to each leaderboard in memory and gives intents for the leaderboard screens.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class Leaderboards {
    private static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    private static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";
    private static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    private static final Map<String, Long> msBestScores = new HashMap<>();

    Leaderboards() {}

    /** Test hook: the best score submitted to the leaderboard, or null if none was. */
    public static synchronized Long getBestScoreForTests(String leaderboardId) {
        return msBestScores.get(leaderboardId);
    }

    static synchronized void clear() {
        msBestScores.clear();
    }

    /** Ignored while the client is disconnected. */
    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (!client.isConnected()) {
            return;
        }

        synchronized (Leaderboards.class) {
            Long best = msBestScores.get(leaderboardId);

            if (best == null || score > best) {
                msBestScores.put(leaderboardId, score);
            }
        }
    }

    /** Null while the client is disconnected. */
    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        if (!client.isConnected()) {
            return null;
        }

        return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    /** Null while the client is disconnected. */
    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return client.isConnected() ? new Intent(ACTION_SHOW_ALL_LEADERBOARDS) : null;
    }
}
