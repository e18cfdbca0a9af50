// Stand-in for Google Play services, which these machines lack: keeps saved games in memory, by
// name, and the snapshots opened and not yet closed. It never reports conflicts.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Snapshots {
    /** The last committed snapshot under each name. */
    private static final Map<String, Snapshot> msSaved = new HashMap<>();
    /** Snapshots opened and neither committed nor discarded yet. */
    private static final Set<Snapshot> msOpen = new HashSet<>();

    public static final class OpenSnapshotResult extends Result {
        private final Snapshot mSnapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot) {
            super(status);
            mSnapshot = snapshot;
        }

        /** The opened snapshot; null when the status is not OK. */
        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        /** Always null: the stand-in never reports conflicts. */
        public Snapshot getConflictingSnapshot() {
            return null;
        }

        /** Always null: the stand-in never reports conflicts. */
        public String getConflictId() {
            return null;
        }
    }

    public static final class CommitSnapshotResult extends Result {
        CommitSnapshotResult(Status status) {
            super(status);
        }
    }

    /** Only Games makes the shared instance. */
    public Snapshots() {}

    /** Called by Games.resetForTests. */
    public static synchronized void clearForTests() {
        msSaved.clear();
        msOpen.clear();
    }

    /** Test hook: how many snapshots are open. */
    public static synchronized int openForTests() {
        return msOpen.size();
    }

    /**
     * Opens a copy of the last committed save under the name. A name never committed opens
     * empty when createIfNotFound is set, and fails otherwise.
     */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
        Snapshot snapshot = null;
        int code;

        if (!client.isConnected()) {
            code = GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
        } else {
            synchronized (Snapshots.class) {
                Snapshot saved = msSaved.get(fileName);

                if (saved != null) {
                    snapshot = new Snapshot(fileName, saved.getSnapshotContents().readFully(),
                            saved.getMetadata().getLastModifiedTimestamp());
                } else if (createIfNotFound) {
                    snapshot = new Snapshot(fileName, new byte[0], 0);
                }
                if (snapshot != null) {
                    msOpen.add(snapshot);
                }
            }
            code = snapshot != null ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND;
        }

        return new PendingResult<>(new OpenSnapshotResult(new Status(code), snapshot));
    }

    /** Stores the snapshot's current contents under its name, stamped with the current time. */
    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange metadataChange) {
        if (!client.isConnected()) {
            return new PendingResult<>(new CommitSnapshotResult(new Status(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED)));
        }

        synchronized (Snapshots.class) {
            msSaved.put(snapshot.mName, new Snapshot(snapshot.mName, snapshot.getSnapshotContents().readFully(),
                    System.currentTimeMillis()));
            msOpen.remove(snapshot);
        }

        return new PendingResult<>(new CommitSnapshotResult(new Status(GamesStatusCodes.STATUS_OK)));
    }

    /** Closes the snapshot and drops its changes. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        synchronized (Snapshots.class) {
            msOpen.remove(snapshot);
        }
    }

    /** Nothing ever conflicts here, so this just commits the chosen snapshot and opens it again. */
    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
            Snapshot snapshot) {
        commitAndClose(client, snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
        return open(client, snapshot.mName, true);
    }
}
