// Stand-in for Google Play services, which these machines lack: the entry point to the in-memory
// games service (players, achievements, leaderboards, saved games), shared by all clients.
package com.google.android.gms.games;

import com.google.example.games.basegameutils.GameHelper;

public final class Games {
    public static final Players Players = new Players();
    public static final com.google.android.gms.games.achievement.Achievements Achievements =
            new com.google.android.gms.games.achievement.Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final com.google.android.gms.games.snapshot.Snapshots Snapshots =
            new com.google.android.gms.games.snapshot.Snapshots();

    private Games() {}

    /** Test hook: forgets all achievements, scores, saved games, friends and refused sign-ins. */
    public static void resetForTests() {
        com.google.android.gms.games.Players.clear();
        com.google.android.gms.games.Leaderboards.clear();
        com.google.android.gms.games.achievement.Achievements.clearForTests();
        com.google.android.gms.games.snapshot.Snapshots.clearForTests();
        GameHelper.refuseSignInForTests(false);
    }
}
