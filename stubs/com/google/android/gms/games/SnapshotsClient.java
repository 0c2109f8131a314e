/*
 * Stand-in for Play services' com.google.android.gms.games.SnapshotsClient: saved games kept by
 * name in memory. open creates a missing one (empty) and gives a copy to write, or fails while the
 * device has no network; commitAndClose stores it and discardAndClose drops it. The picker
 * screen's Intent lists the saved games' metadata in its extra "snapshots" (at most the number
 * asked for); the picked one comes back under EXTRA_SNAPSHOT_METADATA.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SnapshotsClient {

    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    /**
     * Saved games are kept per process, not per account, so every signed-in account sees the same
     * ones.
     */
    private static final Map<String, SnapshotMetadata> saved = new LinkedHashMap<>();
    private static final Map<String, byte[]> contents = new LinkedHashMap<>();

    private final Activity activity;

    SnapshotsClient(Activity activity) {
        this.activity = activity;
    }

    public static class DataOrConflict<T> {

        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    /**
     * createIfNotFound is ignored: a missing saved game is always created empty, where Play
     * services fails the open when it is false; and no conflict is ever reported.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) return Tasks.forException(new IOException("network error: not connected"));
        if (!saved.containsKey(name)) {
            saved.put(name, new SnapshotMetadata(name, null));
            contents.put(name, new byte[0]);
        }
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(saved.get(name), contents.get(name).clone())));
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        return open(name, createIfNotFound);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        try {
            contents.put(name, snapshot.getSnapshotContents().readFully());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        saved.put(name, new SnapshotMetadata(name, change));
        return Tasks.forResult(saved.get(name));
    }

    /**
     * Nothing is undone or kept here: the open copy is simply dropped.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    /**
     * allowAddButton and allowDelete are ignored; the Intent only lists metadata.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        ArrayList<SnapshotMetadata> shown = new ArrayList<>(saved.values());
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title)
                .putParcelableArrayListExtra("snapshots", new ArrayList<>(shown.subList(0, Math.min(maxSnapshots, shown.size())))));
    }

    public GoogleApiClient asGoogleApiClient() {
        return new GoogleApiClient();
    }

    static PendingResult<Snapshots.LoadSnapshotsResult> load() {
        SnapshotMetadataBuffer buffer = new SnapshotMetadataBuffer(new ArrayList<>(saved.values()));
        return new PendingResult<>(new Snapshots.LoadSnapshotsResult() {
            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }

            @Override
            public SnapshotMetadataBuffer getSnapshots() {
                return buffer;
            }
        });
    }
}
