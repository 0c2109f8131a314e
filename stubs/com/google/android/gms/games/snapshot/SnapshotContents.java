/*
 * Stand-in for Play services' com.google.android.gms.games.snapshot.SnapshotContents: the bytes
 * of an opened saved game.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {

    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }
}
