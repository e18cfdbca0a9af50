// Stand-in for Google Play services, which these machines lack: a metadata change for a commit.
// The stand-in keeps no metadata beyond the commit time, so only the empty change exists.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {}
}
