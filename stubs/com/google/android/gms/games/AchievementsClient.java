/*
 * Stand-in for Play services' com.google.android.gms.games.AchievementsClient. It keeps the
 * account's achievements ("steps/<id>": steps so far, "unlocked/<id>": true) and the achievements
 * screen's Intent shows them as its extras.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {

    private final Bundle achievements;

    AchievementsClient(Bundle achievements) {
        this.achievements = achievements;
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS").putExtras(achievements));
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        // Steps never unlock the achievement here, unlike Play Games once the step total is
        // reached.
        achievements.putInt("steps/" + id, achievements.getInt("steps/" + id) + numSteps);
        return Tasks.forResult(achievements.getBoolean("unlocked/" + id));
    }

    public Task<Void> unlockImmediate(String id) {
        achievements.putBoolean("unlocked/" + id, true);
        return Tasks.forResult(null);
    }
}
