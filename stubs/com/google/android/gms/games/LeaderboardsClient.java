/*
 * Stand-in for Play services' com.google.android.gms.games.LeaderboardsClient. It keeps the
 * account's best score per leaderboard id, and the leaderboard screens' Intents show them as their
 * extras (one leaderboard's screen also names it in "leaderboardId").
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {

    private final Bundle scores;

    LeaderboardsClient(Bundle scores) {
        this.scores = scores;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").putExtras(scores));
    }

    public Task<Intent> getLeaderboardIntent(String id) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("leaderboardId", id).putExtras(scores));
    }

    public void submitScore(String id, long score) {
        // A higher score always wins here; a Play Games leaderboard may rank lower scores as
        // better.
        if (!scores.containsKey(id) || score > scores.getLong(id)) scores.putLong(id, score);
    }
}
