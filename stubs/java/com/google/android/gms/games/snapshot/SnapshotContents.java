// Stand-in for Google Play services, which these machines lack: the bytes of an opened saved game.
// Writes stay here until Snapshots.commitAndClose stores them.
package com.google.android.gms.games.snapshot;

public final class SnapshotContents {
    private byte[] mBytes;

    SnapshotContents(byte[] bytes) {
        mBytes = bytes.clone();
    }

    /** Replaces the contents; false for null. */
    public boolean writeBytes(byte[] content) {
        if (content == null) {
            return false;
        }

        mBytes = content.clone();
        return true;
    }

    public byte[] readFully() {
        return mBytes.clone();
    }
}
