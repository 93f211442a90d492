/*
 * Stand-in for Play Games' AchievementsClient (no registry serves Play services): records the
 * unlocked achievement ids (process-wide) and gives the stand-in's achievements screen's intent
 * (ACTION_ACHIEVEMENTS).
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AchievementsClient {

    /** Action of the stand-in's achievements screen. */
    public static final String ACTION_ACHIEVEMENTS = "standin.gms.action.ACHIEVEMENTS";

    private static final Set<String> unlocked = Collections.synchronizedSet(new LinkedHashSet<String>());

    AchievementsClient() {
    }

    public void unlock(String id) {
        unlocked.add(id);
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.done(new Intent(ACTION_ACHIEVEMENTS), null);
    }

    /** Test hook: the ids unlocked so far, in order. */
    public static Set<String> getUnlockedIds() {
        synchronized (unlocked) {
            return new LinkedHashSet<String>(unlocked);
        }
    }
}
