/*
 * Stand-in for Play services' com.google.android.gms.games.Games (play-services-games): the games
 * scopes and the clients for a signed-in account. Achievements and leaderboards are kept per
 * account in memory; saved games are kept by SnapshotsClient.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.HashMap;
import java.util.Map;

public final class Games {

    public static final Scope SCOPE_GAMES = new Scope(Scopes.GAMES);
    public static final Scope SCOPE_GAMES_LITE = new Scope(Scopes.GAMES_LITE);
    /**
     * Both arguments are ignored; each load lists every saved game SnapshotsClient holds.
     */
    public static final Snapshots Snapshots = (apiClient, forceReload) -> SnapshotsClient.load();

    private static final Map<String, Bundle> records = new HashMap<>();

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(record(account, "achievements"));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(record(account, "leaderboards"));
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(activity);
    }

    /**
     * Kept only in memory per account id, so they are lost when the process ends.
     */
    private static Bundle record(GoogleSignInAccount account, String kind) {
        return records.computeIfAbsent(account.getId() + "/" + kind, key -> new Bundle());
    }
}
