// Stand-in for Google Play services, which these machines lack: an opened saved game, with its
// name, contents and last-modified time.
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    public static final class Metadata {
        private final long mLastModifiedTimestamp;

        Metadata(long lastModifiedTimestamp) {
            mLastModifiedTimestamp = lastModifiedTimestamp;
        }

        /** Milliseconds since the epoch of the last commit; 0 for a save never committed. */
        public long getLastModifiedTimestamp() {
            return mLastModifiedTimestamp;
        }
    }

    final String mName;
    private final SnapshotContents mContents;
    private final Metadata mMetadata;

    Snapshot(String name, byte[] bytes, long lastModifiedTimestamp) {
        mName = name;
        mContents = new SnapshotContents(bytes);
        mMetadata = new Metadata(lastModifiedTimestamp);
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }
}
