/*
 * Stand-in for Play services' com.google.android.gms.games.snapshot.SnapshotMetadata: a saved
 * game's name, the change last committed to it (null until then), when and on which device.
 */
package com.google.android.gms.games.snapshot;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SnapshotMetadata implements Parcelable {

    private final String uniqueName;
    private final SnapshotMetadataChange change;
    private final long lastModifiedTimestamp = System.currentTimeMillis();

    public SnapshotMetadata(String uniqueName, SnapshotMetadataChange change) {
        this.uniqueName = uniqueName;
        this.change = change;
    }

    /**
     * Derived from the unique name, not assigned by the server.
     */
    public String getSnapshotId() {
        return UUID.nameUUIDFromBytes(uniqueName.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * This device's model, even for a save committed elsewhere.
     */
    public String getDeviceName() {
        return Build.MODEL;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uniqueName);
        out.writeLong(lastModifiedTimestamp);
    }
}
