/*
 * Stand-in for Play services' com.google.android.gms.games.snapshot.Snapshots, the older listing
 * API (Games.Snapshots): load lists the saved games, with status 0.
 */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Snapshots {

    PendingResult<LoadSnapshotsResult> load(GoogleApiClient apiClient, boolean forceReload);

    interface LoadSnapshotsResult extends Result {

        SnapshotMetadataBuffer getSnapshots();
    }
}
