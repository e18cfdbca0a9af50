// Stand-in for Google Play services, which these machines lack: the signed-in stand-in player and
// an in-memory friends list that tests fill.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class Players {
    private static final Player CURRENT_PLAYER = new Player("stand_in_player", "Stand-in Player");
    private static final List<Player> msFriends = new ArrayList<>();

    public static final class PlayerBuffer {
        private final List<Player> mPlayers;

        PlayerBuffer(List<Player> players) {
            mPlayers = players;
        }

        public int getCount() {
            return mPlayers.size();
        }

        public Player get(int index) {
            return mPlayers.get(index);
        }
    }

    public static final class LoadPlayersResult extends Result {
        private final PlayerBuffer mPlayers;

        LoadPlayersResult(Status status, PlayerBuffer players) {
            super(status);
            mPlayers = players;
        }

        public PlayerBuffer getPlayers() {
            return mPlayers;
        }

        /** Empties the buffer. */
        public void release() {
            mPlayers.mPlayers.clear();
        }
    }

    Players() {}

    /** Test hook: adds a friend, returned by loadInvitablePlayers in the order added. */
    public static synchronized void addFriendForTests(String playerId, String displayName) {
        msFriends.add(new Player(playerId, displayName));
    }

    static synchronized void clear() {
        msFriends.clear();
    }

    /** The stand-in player while the client is connected, null otherwise. */
    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.isConnected() ? CURRENT_PLAYER : null;
    }

    /** The first pageSize friends; none, with a non-OK status, when the client is disconnected. */
    public PendingResult<LoadPlayersResult> loadInvitablePlayers(GoogleApiClient client, int pageSize,
            boolean forceReload) {
        List<Player> players = new ArrayList<>();
        int code = GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;

        if (client.isConnected()) {
            synchronized (Players.class) {
                players.addAll(msFriends.subList(0, Math.max(0, Math.min(pageSize, msFriends.size()))));
            }
            code = GamesStatusCodes.STATUS_OK;
        }

        return new PendingResult<>(new LoadPlayersResult(new Status(code), new PlayerBuffer(players)));
    }
}
