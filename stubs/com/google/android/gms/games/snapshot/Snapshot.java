/*
 * Stand-in for Play services' com.google.android.gms.games.snapshot.Snapshot: an opened saved
 * game, its metadata and a copy of its contents (see SnapshotsClient).
 */
package com.google.android.gms.games.snapshot;

public class Snapshot {

    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, byte[] data) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
