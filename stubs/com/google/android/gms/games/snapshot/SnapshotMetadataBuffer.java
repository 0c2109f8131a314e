/*
 * Stand-in for Play services' com.google.android.gms.games.snapshot.SnapshotMetadataBuffer: the
 * listed saved games' metadata, until it is released.
 */
package com.google.android.gms.games.snapshot;

import java.util.Iterator;
import java.util.List;

public class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata> {

    private final List<SnapshotMetadata> items;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        this.items = items;
    }

    public void release() {
        items.clear();
    }

    @Override
    public Iterator<SnapshotMetadata> iterator() {
        return items.iterator();
    }
}
