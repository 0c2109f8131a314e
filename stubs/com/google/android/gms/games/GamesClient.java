/*
 * Stand-in for Play services' com.google.android.gms.games.GamesClient: the view that games
 * popups would be shown on.
 */
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {

    GamesClient() {
    }

    /**
     * The view is ignored.
     */
    public Task<Void> setViewForPopups(View view) {
        return Tasks.forResult(null);
    }
}
